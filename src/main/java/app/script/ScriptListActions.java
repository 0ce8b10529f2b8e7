/*
 * Actions the script list screen sends to its presenter: attach, add, import, edit details,
 * delete, and multi-level undo and redo, plus those it inherits.
 */
package app.script;

public interface ScriptListActions extends ListPresenter {

    void attach(ScriptListView screen);

    void onScriptDetailsEditedImported(int scriptId);

    void onScriptAdd();

    void onUndo(int count);

    void onRedo(int count);

    void onScriptDetailsEdit(int scriptId);

    void onScriptImport();

    void onScriptsDelete(int[] positions);

    void onScriptDetailsEdited();

    void importScript(String path, String fileName);

    void onScriptAdded();
}
