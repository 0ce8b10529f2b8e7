/*
 * Base for list screens whose ListPresenter drives a RecyclerView with multi-selection through the
 * ListView2 interface. Most view calls from the presenter are deferred through postToDecorView. A
 * contextual ActionMode, started and finished by setSelectionEnabled, represents selection mode.
 * Its menu comes from the subclass's getMenuResId, its clicks go to onActionItemSelected, and
 * ending it clears the presenter's selection. Subclasses map selection keys to row positions with
 * getRowPosition, and the selection tracker's state is saved and restored along with the activity
 * state.
 */
package com.fentavex.fentavex3;

import androidx.recyclerview.selection.Selection;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import app.script.ListPresenter;
import app.script.ListView2;
import app.script.FentavexUtil;

import java.util.Iterator;
import java.util.Objects;

public abstract class MultiSelectActivity extends BaseActivity implements ListView2 {
	MyRecyclerView recyclerView;
	ListPresenter controller;
	/**
	 * The single highlighted row, kept apart from the tracker's multi-selection; null means no
	 * row.
	 */
	Integer selectedRow;

	/**
	 * Non-null only while selection mode is showing; onDestroyActionMode resets it.
	 */
	ActionMode actionMode;

	abstract int getRowPosition(Long iid);

	@Override
	public void clearSelection() {
		postToDecorView(() -> {
			recyclerView.selectionTracker.clearSelection();
			// The presenter is told after the tracker is emptied so it sees the cleared state.
			controller.onSelectionChanged();
		});
	}

	@Override
	public void setTitleText(String text) {
		postToDecorView(() -> {
			// Null text is ignored. Any other text requires an active action mode.
			if (text != null) {
				FentavexUtil.instance.require(actionMode != null, "setSelectedRowsTitle mActionMode is null");
				actionMode.setTitle(text);
				actionMode.invalidate();
			}
		});
	}

	@Override
	public int[] getSelectedIndexes() {
		Selection<Long> trackerSelection = recyclerView.selectionTracker.getSelection();
		Iterator<Long> it = trackerSelection.iterator();
		int ii = 0;
		// The array is sized from the selection, and its order follows the selection iterator.
		int[] indexes = new int[trackerSelection.size()];
		while (it.hasNext()) {
			indexes[ii++] = getRowPosition(it.next());
		}
		return indexes;
	}

	@Override
	public void setSelectionEnabled(boolean enable) {
		postToDecorView(() -> {
			// The guards prevent starting a second mode or finishing an absent one. Finishing
			// triggers onDestroyActionMode, which nulls the field.
			if (enable && actionMode == null) {
				actionMode = startSupportActionMode(actionModeCallback);
			} else if (!enable && actionMode != null) {
				actionMode.finish();
			}
		});
	}

	@Override
	public void setSingleSelection(final Integer row) {
		postToDecorView(() -> {
			// Acts only when the row changes. For example, 3 to 3 or null to null does nothing,
			// while 3 to 5 redraws rows 3 and 5.
			if ((selectedRow != null || row != null) && (selectedRow == null || !selectedRow.equals(row))) {
				final Integer lastRow = selectedRow;
				FentavexUtil.instance.writeTrace("row:" + row);
				selectedRow = row;
				// Row redraws are skipped while multi-selection is active.
				if (!recyclerView.isSelectionActive()) {
					recyclerView.post(() -> {
						if (lastRow != null)
							Objects.requireNonNull(recyclerView.getAdapter()).notifyItemChanged(lastRow);
						if (selectedRow != null)
							Objects.requireNonNull(recyclerView.getAdapter()).notifyItemChanged(selectedRow);
					});
				}
			}
		});
	}

	@Override
	public void scrollTo(int position, int offset) {
		postToDecorView(() -> {
			// -1 means there is no position to scroll to.
			if (position == -1) return;
			recyclerView.layoutManager.scrollToPositionWithOffset(position, offset);
		});
	}

	void setController(ListPresenter controller) {
		this.controller = controller;
	}

	@Override
	public void selectItem(int position) {
		// Places the row a quarter of the list height below the top, for example 200px for an
		// 800px-tall list.
		scrollTo(position, recyclerView.getHeight() / 4);
	}

	abstract int getMenuResId();

	abstract boolean onActionItemSelected(int itemId);

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// The tracker's selection is restored before the base class restores the rest of the
		// state.
		recyclerView.selectionTracker.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		recyclerView.selectionTracker.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Clearing first prevents duplicate items, because onPrepareActionMode rebuilds the
			// menu through this method.
			menu.clear();
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(getMenuResId(), menu);
			updateExportMenuTitles(menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu follows the selection count (single or multiple).
			return onCreateActionMode(mode, menu);
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Nulling the field first lets a later setSelectionEnabled(true) start a fresh mode.
			actionMode = null;
			controller.clearSelection();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return onActionItemSelected(item.getItemId());
		}
	};
}
