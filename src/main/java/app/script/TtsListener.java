/*
 * Declares presenter callbacks for a character list: undo and redo by levels, adding, deleting and
 * toggling rows, and attaching a view.
 */
package app.script;

public interface TtsListener extends ListPresenter {
    public void onUndo(int levels);
    public void onRedo(int levels);
    public void onChrsDelete(int[] positions);
    public void attach(ChrListView view, int scriptId, EditMode editMode);
    public void onAddClick();
    public void onRecToggle(int position);
    public void onSelfToggle(int position);

    public String addChr(String name);
}
