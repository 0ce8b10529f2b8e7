/*
 * Receives the loaded script, locks the presenter, and drops the message if the view has detached.
 * It then stores the script before loadCharacter reads it, fills the view and hides the waiting
 * message.
 */
package app.script;

class ScriptLoadListener extends MessageQueue.MessageHandler {

    final ChrEditPresenter presenter;
    final int chrIndex;

    ScriptLoadListener(ChrEditPresenter presenter, int chrIndex) {
        this.presenter = presenter;
        this.chrIndex = chrIndex;
    }

    @Override
    public void handleMessage(MessageQueue.Message msg) {
        synchronized (presenter) {
            if (presenter.view == null) return;
            presenter.script = (UIScript)msg.obj;
            presenter.loadCharacter(chrIndex);
            presenter.updateView();
            presenter.hideWaiting();
        }
    }
}
