package app.script;

/**
 * Screen-level calls a presenter makes: dialogs, prompts, choices, orientation and undo/redo
 * button state.
 */
public interface ScreenView {
    void showDialog(String message, boolean hasError);
    void showMessage(String message);
    void showTitle(String title);
    void refresh();
    void showPrompt(int seconds, String err);
    void showChoices(int choicesToShow, String message, ScriptCallback callback);
    void finish();
    void showError(String error, String message);
    void showProOffer();
    void setOrientation(ScreenOrientation orientation);
    void setButtons(boolean undoEnabled, boolean redoEnabled);
}
