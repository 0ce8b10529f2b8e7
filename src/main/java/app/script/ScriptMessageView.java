/*
 * A screen view that can show a text message, short or long.
 */
package app.script;

public interface ScriptMessageView extends ScreenView {
    void showMessage(String text, boolean isLong);
}
