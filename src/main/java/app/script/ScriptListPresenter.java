/*
 * Drives the script list screen from UIScript's static script list and its shared undo history.
 * Attaching binds the view and clears the selection, then rebuilds the rows on a new thread. Undo,
 * redo, delete and import also run on new threads, show a waiting message and then rebuild the
 * list. Rows are built by position from listScripts, and an activated row is looked up by position
 * in the cached scripts list, so that list must match the order shown on screen. Many paths check
 * view for null first, because it can be detached while these threads are still running.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ScriptListPresenter extends BaseListPresenter implements ScriptListActions {

    public static ScriptListPresenter instance;

    final ScriptListView getListView() {
        return (ScriptListView) view;
    }

    void initialize() {

    }

    /**
     * A newly attached view starts with nothing selected.
     */
    void initSelection() {
        // An empty array rather than null, so selection code can read its length.
        lastSelection = new int[0];
        hasSelectionItems = false;
    }

    @Override
    void moveItems(final int from, final int to, final int count) {
        UIScript.moveScripts(from, to, count);
    }

    @Override
    public UndoStack getUndoStack() {
        // The history is static and shared, so every attached view sees the same undo and redo
        // levels.
        return UIScript.history;
    }

    @Override
    public void attach(ScriptListView view) {
        super.bindView(view, UIScript.history);
        initSelection();
        updateListEnabled();
        // The rows are built off the calling thread. Until buildItems fills scripts,
        // updateListEnabled keeps the list disabled.
        new Thread(() -> {
            refreshList();
            initialize();
        }).start();
    }

    void onItemInserted(int pos) {
        if (view != null) {
            getListView().insertItem(pos, buildItem(pos));
            // Updating the row just inserted also refreshes the buttons.
            onItemUpdated(pos);
        }
    }

    void onItemUpdated(int pos) {
        if (view != null) {
            getListView().updateItem(pos, buildItem(pos));
            updateButtons();
        }
    }

    @Override
    public void onUndo(final int count) {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleUndo Entered");
        // Asking for more levels than exist fails this check before anything is undone.
        FentavexUtil.instance
                .require(count <= UIScript.history.undoCount(),
                        "ScriptListPresenter.handleUndo Requested levels: " + count +
                                " greater than size:" + UIScript.history.undoCount());
        // For a single level, the message names the top undo entry; for more, it shows the count.
        // For example, count 3 uses the multiple-level text with 3.
        showWaiting(count ==
                1 ? ResourceProvider.instance.getString(R.string.undoRedo_waiting_undo_single, undoStack.getUndo(0).describe()) :
                ResourceProvider.instance.getString(R.string.undoRedo_waiting_undo_multiple, count));
        // updateListEnabled comes last, after hideWaiting, because it enables the list only while
        // waitingMessage is null.
        Runnable work = () -> {
            UIScript.history.undo(count);
            refreshList();
            hideWaiting();
            updateListEnabled();
        };
        Thread thread = new Thread(work, "BaseListPresenter.handleUndo");
        thread.start();
    }

    @Override
    public void onRedo(final int count) {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleRedo Entered");
        FentavexUtil.instance
                .require(count <= UIScript.history.redoCount(),
                        "ScriptListPresenter.handleRedo Requested levels: " + count +
                                " greater than size:" + UIScript.history.redoCount());
        // The same message choice as undo, taken from the top redo entry.
        showWaiting(count ==
                1 ? ResourceProvider.instance.getString(R.string.undoRedo_waiting_redo_single, undoStack.getRedo(0).describe()) :
                ResourceProvider.instance.getString(R.string.undoRedo_waiting_redo_multiple, count));
        Runnable work = () -> {
            UIScript.history.redo(count);
            refreshList();
            hideWaiting();
            updateListEnabled();
        };
        Thread thread = new Thread(work, "BaseListPresenter.handleRedo");
        thread.start();
    }

    void refreshList() {
        if (view != null) {
            getListView().setItems(buildItems());
            updateListEnabled();
            updateButtons();
        }
    }

    /**
     * Enables the list once it has been built and no waiting message is set
     */
    public void updateListEnabled() {
        // The view may already have been detached
        if (view == null)
            return;


        // The list stays disabled until rows have been built at least once and while a waiting
        // message is shown.
        boolean enabled = scripts != null && waitingMessage == null;
        getListView().setListEnabled(enabled);
    }

    @Override
    public void onScriptDetailsEdit(int scriptId) {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleScriptDetailsEdit Entered");
        getListView().editScript(scriptId);
    }

    /**
     * The count is passed both to choose the plural form and as the format argument. For example,
     * 1 and 5 lines pick different forms.
     */
    ScriptListItem buildItem(int pos) {
        final UIScript.ScriptInfo info = UIScript.listScripts().get(pos);
        int lineCount = info.lineCount;
        return new ScriptListItem(info.scriptId, info.name, ResourceProvider.instance
                .getPlural(R.plurals.script_list_line_cnt, lineCount, lineCount));
    }

    ArrayList<ScriptListItem> buildItems() {
        final ArrayList<UIScript.ScriptInfo> scriptInfos = UIScript.listScripts();
        // Filled before it replaces the field, so a tap meanwhile reads the previous full list.
        ArrayList<ScriptListItem> items = new ArrayList<>();
        for (int pos = 0; pos < scriptInfos.size(); pos++) {
            items.add(buildItem(pos));
        }
        scripts = items;
        // Returns the same list that is now stored in the field.
        return scripts;
    }

    /**
     * Stays null until the first buildItems call; updateListEnabled and onItemActivated both rely
     * on it.
     */
    private ArrayList<ScriptListItem> scripts;

    @Override
    public void onItemActivated(int pos) {
        FentavexUtil.instance
                .writeTrace("ScriptListPresenter.handleItemActivated Entered. pos:" + pos);
        FentavexUtil.instance.require(getListView() != null, "handleItemActivated with getView() null");
        final ScriptListItem item = scripts.get(pos);
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "Script:" + item.name);
        getListView().openScript(item.scriptId);
    }

    @Override
    public void onScriptImport() {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleScriptImport Entered");
        getListView().openImportDialog();
    }

    @Override
    public void onScriptsDelete(int[] positions) {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleScriptsDelete Entered");
        // An empty selection returns at once, so no waiting message is shown.
        if (positions.length == 0)
            return;
        showWaiting(ResourceProvider.instance.getString(R.string.script_list_waiting_deleting, positions.length));
        Runnable work = () -> {
            // Every script id is read from its position before deleteScripts runs, because
            // removing scripts shifts the positions of the ones after them.
            Arrays.sort(positions);
            for (int pos : positions) {
                int scriptId = UIScript.listScripts().get(pos).scriptId;
                ChrPrefs.instance.deleteScript(scriptId);
            }
            UIScript.deleteScripts(positions);

            hideWaiting();
            refreshList();
        };
        Thread thread = new Thread(work, "ScriptListPresenter.handleScriptsDelete");
        thread.start();
    }

    @Override
    public void onScriptDetailsEdited() {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleScriptDetailsEdited Entered");
        refreshList();
    }

    @Override
    public void importScript(String path, String fileName) {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleScriptImport Entered");
        Runnable work =
                () -> ScriptImporter.importScript(path, fileName, new ScriptImportCallback(this));
        Thread thread = new Thread(work, "ScriptListPresenter.handleScriptImport");
        thread.start();
        updateListEnabled();
    }

    @Override
    public void onScriptAdded() {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleScriptAdded Entered");
        final ArrayList<UIScript.ScriptInfo> infos = UIScript.listScripts();
        // The new script is assumed to be last, as ScriptEditPresenter creates it at the end. The
        // details screen gets the script id, not the position.
        int pos = UIScript.listScripts().size() - 1;
        onItemInserted(pos);
        selectItem(pos);
        // The details screen opens in Add mode using the script id, not the row position.
        getListView().openScriptDetails(infos.get(pos).scriptId, EditMode.Add);
    }

    @Override
    public void onScriptDetailsEditedImported(int scriptId) {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleScriptDetailsEditedImported Entered");
        // A script that was just imported opens its details in Choose mode.
        getListView().openScriptDetails(scriptId, EditMode.Choose);
    }

    @Override
    public void onScriptAdd() {
        FentavexUtil.instance.writeTrace("ScriptListPresenter.handleScriptAdd Entered");
        getListView().openNewScript();
    }

}
