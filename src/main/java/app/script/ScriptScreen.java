/*
 * openCharacter binds the presenter to one character of one script. Each setter reports a single
 * field change, and onExitRequested answers with a boolean.
 */
package app.script;

/**
 * Actions the character edit screen sends to its presenter.
 */
public interface ScriptScreen extends ScriptPresenter {

    void setHidden(boolean hidden);

    void setName(String name);

    void onProClick();

    void onPlayClick();

    void onVoiceChanged(SpeechSynthesizer.Voice2 voice);

    boolean onExitRequested();

    void openCharacter(ScriptLineView view, int scriptId, int chrId);

    void setPitch(int pitch);

    void onVoiceClick();

    void setSpeed(int speed);

    void setColor(int color);

    void setEnabled(boolean enabled);
}
