/*
 * Calls the script list presenter makes on its screen: replacing, inserting or updating rows by
 * position, enabling the list, and opening script, details, new-script and import dialogs.
 */
package app.script;

import java.util.ArrayList;

public interface ScriptListView extends ListView2 {
    void editScript(int scriptId);

    void editImportedScript(int scriptId);

    void setListEnabled(boolean enabled);

    void openNewScript();

    void setItems(ArrayList<ScriptListItem> scripts);

    void openScriptDetails(final int scriptId, final EditMode editMode);

    void insertItem(int pos, ScriptListItem item);

    void openScript(int scriptId);

    void updateItem(int pos, ScriptListItem item);

    void openImportDialog();
}
