package app.script;

/**
 * Screen-level contract for showing and scrolling script lines.
 */
public interface ScriptScreen extends ScriptPresenter {

    void setBusy(boolean isbusy);

    void showSubtitle(String title);

    void clearView();

    void reload();

    void setVoice(SpeechSynthesizer.Voice2 voice);

    boolean isPlaying();

    void setLine(ScriptLineView view, int lineNo, int yOffset);

    void setScrollTop(int lineNoVis);

    void clearPlayback();

    void setCurrentIndex(int newLine);

    void setSelection(int index);

    void setEnabled(boolean enabled);
}
