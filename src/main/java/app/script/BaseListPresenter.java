/*
 * Keeps list-screen state for a presenter bound to a ListView2 and an UndoStack; bindView must run
 * first, since updateButtons reads the undo stack without a null check. Selection changes from the
 * view arrive in onSelectionChanged, which ignores repeats and then updates the selection flag,
 * the single-selection anchor and the count title. Moves go through onItemsMoved, which lets the
 * subclass reorder its data and then refreshes the selection and the undo/redo buttons, in that
 * order.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.Arrays;

public abstract class BaseListPresenter extends BasePresenter implements ListPresenter {
    private ListView2 getListView() {
        return (ListView2) view;
    }

    UndoStack undoStack;
    boolean hasSelectionItems = false;
    int[] lastSelection = new int[0];

    void updateButtons() {
        if (view != null) {
            view.setButtons(undoStack.undoCount() > 0, undoStack.redoCount() > 0);
        }
    }

    @Override
    public void clearSelection() {
        FentavexUtil.instance.writeTrace("BaseListPresenter.handleSelectionModeCancelled");
        if (getListView() == null) {
            return;
        }
        getListView().clearSelection();
    }

    /**
     * A run like {3,4,5} is contiguous and {3,5} is not. A single index counts as contiguous and
     * an empty array does not, so callers may read sel[0] only after a true result. Expects sorted
     * input.
     */
    boolean isContiguous(int[] sel) {
        if (sel.length == 0) {
            return false;
        }
        if (sel.length == 1) {
            return true;
        }
        for (int i = 0; i < sel.length - 1; ++i) {
            if (sel[i + 1] != sel[i] + 1) {
                return false;
            }
        }
        return true;
    }

    void selectItem(int pos) {
        if (view != null) {
            getListView().selectItem(pos);
        }
    }

    public void bindView(ListView2 list, UndoStack undoStack) {
        super.attachView(list);
        view = list;
        this.undoStack = undoStack;
    }

    @Override
    public boolean hasSelection() {
        return this.hasSelectionItems;
    }

    @Override
    public void onSelectionChanged() {
        if (getListView() == null) {
            return;
        }
        int[] sel = getListView().getSelectedIndexes();
        if (Arrays.equals(sel, this.lastSelection)) {
            return;
        }
        this.lastSelection = sel;
        this.hasSelectionItems = sel.length > 0;
        getListView().setSelectionEnabled(hasSelectionItems);
        // Sorting in place also sorts lastSelection, which is the same array object.
        Arrays.sort(sel);
        if (isContiguous(sel)) {
            // For a contiguous run the first index is the anchor, e.g. {3,4,5} gives 3.
            getListView().setSingleSelection(sel[0]);
        } else {
            getListView().setSingleSelection(null);
        }
        if (sel.length == 0) {
            getListView().setTitleText(null);
        } else {
            getListView().setTitleText(
                    ResourceProvider.instance.getString3(R.string.selected_item_count, sel.length));
        }
    }

    abstract void moveItems(int posFrom, int posTo, int count);

    @Override
    public void onItemsMoved(int posFrom, int posTo, int count) {
        FentavexUtil.instance.writeTrace("BaseListPresenter.handleItemsMoved posFrom:" + posFrom + " posTo:" + posTo + " cnt:" + count);
        moveItems(posFrom, posTo, count);
        onSelectionChanged();
        updateButtons();
    }
}
