/*
 * Lets the presenter fill in a character's name, color, voice, pitch, speed and read-only flags.
 * It also reports errors and opens a voice picker.
 */
package app.script;

/**
 * View of the character edit screen.
 */
public interface ScriptLineView extends ScreenView {
    void showError(String message);

    void setCharacterData(String name, int color, boolean colorReadOnly, boolean self,
              boolean nameReadOnly, boolean proMode,
              SpeechSynthesizer.Voice2 voice, int pitch, int speed, boolean showRec
    );

    void showVoicePicker(SpeechSynthesizer.Voice2 voice);
}
