/*
 * A presenter that attaches a ScriptMessageView for showing messages.
 */
package app.script;

public interface TrackListener extends ScriptPresenter {
    void attachView(ScriptMessageView view);
}
