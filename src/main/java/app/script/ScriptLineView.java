package app.script;

/**
 * View for a single script line and its speaker.
 */
public interface ScriptLineView extends ScreenView {
    void setSpeaker(String speakerName);

    void bind(String text, int lineId, boolean hasRecording, boolean isPlayable,
              boolean isReadMode, boolean showAsHidden,
              SpeechSynthesizer.Voice2 voice, int index, int yOffset, boolean isSelected
    );

    void setVoice(SpeechSynthesizer.Voice2 voice);
}
