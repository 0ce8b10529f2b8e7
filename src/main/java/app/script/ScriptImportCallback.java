package app.script;

import com.fentavex.fentavex3free.R;

/**
 * Import callbacks, invoked from the thread that runs the import.
 */
class ScriptImportCallback implements ScriptImporter.ImportCallback {

    final ScriptListPresenter presenter;

    @Override
    public void onImportProgress(final String statusMsg) {
        // Check if the task was interrupted while we were waiting
        if (Thread.currentThread().isInterrupted())
            return;

        presenter.showWaiting(statusMsg, true);
    }

    @Override
    public void onImportDone(final String loadErrorMessage, boolean formatError,
                             int newScriptId){
        // Presenter has been detached so don't bother with anything further
        if (presenter.view == null)
            return;
        presenter.hideWaiting();

        if (loadErrorMessage.equals("")) {
            // Load successful
            // UI - update the list
            presenter.refreshList();
            presenter.getListView().editImportedScript(newScriptId);
        } else {
            // Script didn't load - show the error
            presenter.showMessage(R.string.menu_new_script, loadErrorMessage);
        }
    }

    ScriptImportCallback(final ScriptListPresenter presenter) {
        this.presenter = presenter;
    }
}
