/*
 * Presenter side of a list screen, covering activation, selection, reordering and undo access.
 */
package app.script;

public interface ListPresenter extends ScriptPresenter {
    void onItemActivated(int pos);
    void clearSelection();
    UndoStack getUndoStack();
    boolean hasSelection();
    void onSelectionChanged();
    void onItemsMoved(int posFrom, int posTo, int count);
}
