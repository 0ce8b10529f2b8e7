/*
 * Common screen operations a presenter calls on its view: waiting and message display, alerts,
 * file sharing, orientation, undo/redo button state and closing.
 */
package app.script;

public interface ScreenView {
    void showWaiting(String message, boolean showText);
    void showMessage(String message);
    void showWaiting(String message);
    void hideWaiting();
    void showAlert(int title, String message);
    void showAlert(int title, String message, ScriptCallback onOk);
    void finish();
    void shareFile(String dir, String fileName);
    void showProOffer();
    void setOrientation(ScreenOrientation orientation);
    void setButtons(boolean undoEnabled, boolean redoEnabled);
}
