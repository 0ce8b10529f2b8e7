/*
 * Finishes opening a script once its UIScript arrives as msg.obj: it binds the presenter to it,
 * syncs the shared player, restores the saved scroll and line state, and hides the waiting
 * indicator. It does nothing when the presenter's view is gone.
 */
package app.script;

class LoadCallback extends MessageQueue.MessageHandler {
    final LinePlayPresenter presenter;

    LoadCallback(LinePlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void handleMessage(MessageQueue.Message msg) {
        if (presenter.view == null) {
            return;
        }

        presenter.view.setOrientation(presenter.isBigButtonMode() ? ScreenOrientation.portrait : ScreenOrientation.unspecified);
        presenter.script = (UIScript) msg.obj;

        presenter.bindView(presenter.view(), presenter.script.undoHistory);

        // Skipped for the same object, because setUiScript cancels the current line run.
        if (presenter.player.getUiScript() != presenter.script) {
            presenter.player.setUiScript(presenter.script);
        }

        ChrPrefs.SavedState savedState = ChrPrefs.instance.getSavedState(presenter.scriptId);
        presenter.manualScroll = savedState.manualScroll;
        presenter.refreshLines();

        presenter.player.setListener(state -> presenter.onPlayerStateChanged(state));
        presenter.onPlayerStateChanged(presenter.player.getState());

        // Clamps a saved line past the end, e.g. saved 12 with 10 lines gives 9.
        int newPos = Math.min(savedState.lineNo, presenter.script.info.lineCount - 1);

        // -100 when the script has no lines
        presenter.setCurrentLine(presenter.script.info.lineCount == 0 ? -100 : newPos);
        presenter.view().scrollTo(savedState.scrollPosition, savedState.scrollOffset);
        presenter.hideWaiting();
    }
}
