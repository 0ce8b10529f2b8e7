/*
 * Shows a script's characters as a list that ends in one extra footer row, and sends taps,
 * toggles, drags, deletions, undo/redo and additions to the shared presenter from
 * ChrListPresenter.instance. The presenter is attached in onResume with the script id and edit
 * mode read from the launching intent, and detached in onPause. The ChrListView callbacks
 * (showItems, updateItem, showInstruction, showAddDialog, selectLine) change the adapter or open
 * other screens; the list updates are posted through postToDecorView. A selection predicate keeps
 * the footer unselectable and blocks selection changes while the swipe action renderer is
 * interacting. Drags reorder the adapter's list in place, and the finished move is reported
 * through onItemMoved.
 */
package com.fentavex.fentavex3;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MenuHelper;
import app.core.ResourceResolver;
import app.script.ChrListPresenter;
import app.script.ChrListView;
import app.script.ChrRecord;
import app.script.EditMode;
import app.script.ResourceProvider;
import app.script.FentavexUtil;
import app.script.TtsListener;
import app.script.UndoStack;
import app.view.binding.ChrListBinding;
import app.view.binding.ChrListItemBinding;
import app.view.binding.ListFooterBtnNewBinding;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Responsible for showing list of characters on a fentavex
 */
public class ChrListActivity
        extends MultiSelectActivity
        implements
        ChrListView, MyRecyclerView.ItemMoveListener, MyRecyclerView.SelectionTouchListener  {

    /**
     * Set in onCreate from the shared presenter instance and also handed to the base class as its
     * controller; each user action on this screen is forwarded to it.
     */
    TtsListener presenter;
    ChrListBinding binding;
    private ChrAdapter adapter;
    /**
     * Written only inside showInstruction's posted runnable and read by bindItem, so rows bound
     * before the first showInstruction call keep the rec checkbox hidden, since the default is
     * false.
     */
    private boolean recColumnVisible;


    /**
     * Registered on the selection tracker in onCreate; every selection change, including clearing,
     * is forwarded to the presenter.
     */
    SelectionTracker.SelectionObserver<Long> selectionClearedListener = new SelectionTracker.SelectionObserver<Long>() {
        @Override
        public void onSelectionChanged() {
            presenter.onSelectionChanged();
        }
    };

    SelectionTracker.SelectionPredicate<Long> selectionPredicate = new SelectionTracker.SelectionPredicate<Long>() {

        @Override
        public boolean canSelectMultiple() {
            // Multi-selection is refused while the swipe action renderer is interacting with a
            // row.
            return ! recyclerView.actionRenderer.isInteracting();
        }
        @Override
        public boolean canSetStateAtPosition(int position, boolean nextState) {
            // The footer position can never change selection state, and no row can while a swipe
            // action is in progress.
            return !adapter.isFooterPosition(position)
                    && !recyclerView.actionRenderer.isInteracting();
        }

        @Override
        public boolean canSetStateForKey(Long key, boolean nextState) {
            // -1 is the stable id that getItemId gives the footer, so this blocks the footer when
            // it is addressed by key rather than by position.
            return key.longValue() != -1L
                    && !recyclerView.actionRenderer.isInteracting();
        }
    };

    /**
     * Positions 0 to items.size()-1 show records and position items.size() shows the footer; each
     * record's chrId is its stable id and its selection key.
     */
    class ChrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<ChrRecord> items;

        ChrAdapter () {
            // Stable ids let the selection tracker key rows by Long id and let onSelectionTouch
            // find a holder with findViewHolderForItemId.
            setHasStableIds(true);
        }

        boolean isFooterPosition(int i) {
            return getItemViewType(i) == 2;
        }

        public void setItems(ArrayList<ChrRecord> chrRecords) {
            items = chrRecords;
        }

        @Override
        public int getItemCount() {
            // With 3 records the list has 4 rows and the footer sits at position 3; before
            // setItems is called the list is empty, without even a footer.
            return items == null ? 0 : items.size()  + 1 // For footer
                    ;
        }

        @Override
        public long getItemId(int i) {
            // The footer's id is -1, the value the selection predicate and onSelectionTouch test
            // for.
            return isFooterPosition(i) ? -1 : items.get(i).chrId;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 marks the footer and type 1 a record; with 3 items, position 3 gives 2 and
            // positions 0 to 2 give 1.
            return position == items.size() ?
                    2 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).bindItem(position);
            } else if (holder instanceof FooterViewHolder) {
                ((FooterViewHolder) holder).bindFooter(position);
            } else {
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "Unexpected ViewHolder Class");
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than 2 is inflated as a record row, so only the footer type needs its
            // own case.
            switch (viewType) {
                default:
                    ChrListItemBinding binding =
                            ChrListItemBinding.inflate(getLayoutInflater(), parent, false);
                    return new ItemViewHolder(binding);
                case 2:
                    ListFooterBtnNewBinding footer =
                            ListFooterBtnNewBinding.inflate(getLayoutInflater(), parent, false);
                    return new FooterViewHolder(footer);
            }
        }

        /**
         * Linear search by chrId; when the id is missing it logs and returns 0, so the caller gets
         * the first row instead of an error.
         */
        int positionOfItemId(Long itemId) {
            for (int i=0; i<items.size(); i++)
                if (items.get(i).chrId == itemId)
                    return i;
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "itemId:" + itemId + " not found");
            return 0;
        }

        class FooterViewHolder extends SwipeMenuCallback.MenuViewHolder {

            FooterViewHolder(ListFooterBtnNewBinding footer) {
                super(footer.getRoot());
            }
            void bindFooter(final int position) {

            }
        }

        class ItemViewHolder extends SwipeMenuCallback.MenuViewHolder {
            /**
             * Each holder owns one background drawable, which is set again on every bind; the
             * selected state of itemLayout decides how it looks.
             */
            ListItemStateDrawable rowBackground = new ListItemStateDrawable(ChrListActivity.this);
            ChrListItemBinding binding;

            ItemViewHolder(ChrListItemBinding itemBinding) {
                super (itemBinding.getRoot());
                binding = itemBinding;

                // A press on the drag handle starts a drag at once, with no long-press; returning
                // false lets the same event reach the other touch handling.
                binding.dragHandle.setOnTouchListener((view, motionEvent) -> {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        recyclerView.itemTouchHelper.startDrag(this);
                    }
                    return false;
                });
            }

            @Override
            int getSwipeMovementFlags(RecyclerView recyclerView) {
                // The left swipe is set only when rightMenu exists and the right swipe only when
                // leftMenu exists, so a row without menus cannot be swiped that way.
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        (rightMenu == null ? 0 : ItemTouchHelper.LEFT)
                        | (leftMenu == null ? 0 : ItemTouchHelper.RIGHT));
            }

            void bindItem(final int position) {
                // bindItem is only meant for record positions; the footer is bound through
                // FooterViewHolder.
                FentavexUtil.instance.check (position < items.size(),
                        "position:" + position + " >= items.size():" + items.size());

                itemView.setVisibility(View.VISIBLE);
                // The row view's tag points back to this holder.
                itemView.setTag(this);

                final ChrRecord item = items.get(position);

                // Highlight if selected
                boolean selected =
                                recyclerView.selectionTracker.isSelected(getItemId());
                binding.itemLayout.setSelected(selected);
                binding.itemLayout.setBackground(rowBackground);

                binding.chrColor.setBackgroundColor(item.color);

                String chr = item.label;
                binding.chr.setText(chr);

                binding.chrSelf.setChecked(item.self);
                binding.chrRec.setChecked(item.rec);
                // Visibility follows recColumnVisible, which showInstruction sets from
                // showColumnHeaderRec.
                binding.chrRec.setVisibility(
                        recColumnVisible ? View.VISIBLE : View.GONE);
                binding.lineCount.setText(item.note);

                // The drag handle shows only on the base class's selectedRow and only when no
                // multi-selection is active, so at most one row shows it.
                boolean showDragHandle = (!recyclerView.isSelectionActive() &&
                        (selectedRow != null && selectedRow == getAdapterPosition()));
                binding.dragHandle.setVisibility(showDragHandle ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FentavexUtil.instance.writeTrace("onCreate entered");

        // The app is launched before the presenter instance is read, which happens on the next
        // line.
        MyApp.instance.launch();

        presenter = ChrListPresenter.instance;
        super.setController(presenter);

        binding = ChrListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle(getResources().getString(R.string.chr_list_title));
        AppHelper.disablePermanentMenuKey(this);
        // Throws NullPointerException if getSupportActionBar() returns null.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // recyclerView is a base-class field; the adapter must exist before the predicate is
        // installed, because the predicate calls adapter.isFooterPosition.
        recyclerView = binding.list;
        adapter = new ChrAdapter ();
        recyclerView.setAdapter(adapter);
        recyclerView.setSelectionPredicate(selectionPredicate);
        recyclerView.selectionTracker.addObserver(selectionClearedListener);
        recyclerView.setInterfaceDelegate(this);
    } // onCreate

    @Override
    public void onStart() {
        super.onStart();

        AppHelper.trackScreenView(this);
    } // onStart

    @Override
    public void onStop() {
        super.onStop();

        AppHelper.logScreenName(this);
    } // onStop


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    protected void onResume() {

        super.onResume();

        FentavexUtil.instance.writeTrace("Entered");

        // Both extras are required; the screen mode is an enum index, so 0 picks the first
        // EditMode constant and a value outside the range throws ArrayIndexOutOfBoundsException.
        int scriptId = AppHelper.instance.getRequiredIntExtra(getIntent(), AppHelper.instance.objectIdKey);
        EditMode editMode = EditMode.values()[
                AppHelper.instance.getRequiredIntExtra(getIntent(), AppHelper.instance.screenModeKey)];
        // Attaching on every resume pairs with the detach in onPause, so the presenter is bound to
        // this view only while it is in the foreground.
        presenter.attach(this, scriptId, editMode);
    } // onResume

    @Override
    public void onPause() {
        // Detaching comes before super.onPause so the presenter stops using this view before it
        // pauses.
        presenter.detach();

        super.onPause();
    } // onPause

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    } // onSaveInstanceState

    @Override
    public void onBackPressed() {
        super.onBackPressed();    // Finish activity and return to calling activity

        // Override transitions: We use "slide in from left" animation
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chr_list, menu);
        getMenuInflater().inflate(R.menu.help, menu);
        // Invalidating makes onPrepareOptionsMenu run, so the undo and redo items get their state
        // from the presenter's stack.
        supportInvalidateOptionsMenu();
        return true;
    } // onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // With no undo stack the undo and redo items stay as inflated.
        final UndoStack undoStack = presenter.getUndoStack();
        if (undoStack != null) {
            MenuHelper.updateUndoRedoMenus(undoStack,
                    menu.findItem(R.id.menu_undo), menu.findItem(R.id.menu_redo));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();

        if ( itemId == R.id.menu_settings ) {

            FentavexUtil.instance.logOptionsMenu("settings");
            startActivity(new Intent(this, SettingsActivity.class));
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        } else if (itemId == MenuHelper.undoMenuId) {
            // Passes the menu item's group id plus one, so group 0 gives 1; redo below does the
            // same.
            presenter.onUndo(item.getGroupId() + 1);
            return true;
        } else if (itemId == MenuHelper.redoMenuId) {
            presenter.onRedo(item.getGroupId() + 1);
            return true;
        } else if (itemId == android.R.id.home) {
            // Up first clears an active selection and only leaves the screen when nothing is
            // selected.
            if (presenter.hasSelection()) {
                presenter.clearSelection();
            } else {
                onBackPressed();
            }
            return true;
        }
        else if (HelpDialog.handleMenuItem(this, item)){
            return true;
        }

        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    @Override
    int getRowPosition (Long rowId) {
        return adapter.positionOfItemId(rowId);
    }

    @Override
    int getMenuResId() {
        return R.menu.chr_list_action_bar;
    }

    @Override
    boolean onActionItemSelected(int itemId) {

        // The indexes are read before clearSelection, since clearing would empty the selection
        // they come from.
        int[] positions = getSelectedIndexes();
        presenter.clearSelection();

        if ( itemId == R.id.menu_delete ) {
            presenter.onChrsDelete(positions);
            return true;
        }

        return false;
    } // onActionItemSelected

    @Override
    public void onItemMoved(int fromPosition, int toPosition, int count) {
        presenter.onItemsMoved(fromPosition, toPosition, count);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        FentavexUtil.instance.writeTrace("from:" + fromPosition + " to:" + toPosition);

        // The footer row can neither be moved nor be a target
        if (!adapter.isFooterPosition(fromPosition) && !adapter.isFooterPosition(toPosition)) {
            // Adjacent swaps shift the rows in between; moving from 1 to 3 swaps (1,2) then (2,3),
            // so the item at 1 ends at 3 and the old items 2 and 3 move up one place. The
            // presenter is not told here; onItemMoved reports the move.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(adapter.items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(adapter.items, i, i - 1);
                }
            }
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        FentavexUtil.instance.writeTrace("Move (+) failed");
        return false;
    }

    @Override
    public boolean onSelectionTouch(ItemDetailsLookup.ItemDetails itemDetails, MotionEvent motionEvent) {
        // The selection key is the row's stable id, so -1 means the footer was touched.
        final Long rowId = (Long) itemDetails.getSelectionKey();

        RecyclerView.ViewHolder anyHolder = recyclerView.findViewHolderForItemId(rowId);
        boolean result = true;

        // A footer touch asks the presenter to add a character instead of selecting anything.
        if (rowId == -1L) {
            presenter.onAddClick();
        } else {

            // Any key other than -1 belongs to a record row, so the holder is an ItemViewHolder.
            ChrAdapter.ItemViewHolder holder =
                    ((ChrAdapter.ItemViewHolder) anyHolder);

            // Register click on special chrs
            boolean isSelfTouched = AppHelper.isEventInView(motionEvent, holder.binding.chrSelf);
            boolean isRecTouched = AppHelper.isEventInView(motionEvent, holder.binding.chrRec);

            // The self checkbox takes priority over the rec checkbox; a touch on neither activates
            // the row at its position.
            if (isSelfTouched)
                presenter.onSelfToggle(anyHolder.getAdapterPosition());
            else if (isRecTouched)
                presenter.onRecToggle(anyHolder.getAdapterPosition());
            else
                presenter.onItemActivated(itemDetails.getPosition());
        }

        // result is never changed, so every touch is reported as handled.
        return result;
    } // onSelectionTouch

    @Override
    public void selectLine(int scriptId, int position) {

        // Opens the character editor with the script id and the chosen position as its two extras.
        Intent intent = new Intent(this, ChrEditActivity.class);
        intent.putExtra(AppHelper.instance.objectIdKey,scriptId);
        intent.putExtra(AppHelper.instance.objectId2Key, position);
        startActivity(intent);

        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void showItems(ArrayList<ChrRecord> chrRecords) {

        FentavexUtil.instance.writeTrace("Entered");

        // The adapter keeps the given list itself rather than a copy, so later swaps in onItemMove
        // reorder this same list.
        postToDecorView(() -> {
            adapter.setItems(chrRecords);
            adapter.notifyDataSetChanged();
        });
    } // showItems (ArrayList<ChrRecord>)

    @Override
    public void updateItem(int position, ChrRecord chrRecord) {
        postToDecorView(() -> {
            // Replaces one record in place; position must be a record index, not the footer.
            adapter.items.set(position, chrRecord);
            adapter.notifyItemChanged(position);
        });
    }

    @Override
    public void showAddDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ChrListActivity.this);
        final View changeView = getLayoutInflater().inflate(
                R.layout.line_rec_new_chr_dialog, null);

        builder.setTitle(getString(R.string.line_rec_new_chr_dialog_title))
                .setView(changeView)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {})
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {});
        AlertDialog dialog = builder.create();

        // Colours and the OK behaviour are applied once the dialog is shown, when its buttons
        // exist.
        dialog.setOnShowListener(dialogInterface -> {

            ResourceResolver resourceProvider = ((ResourceResolver)ResourceProvider.instance);
            dialog.getWindow().getDecorView().setBackgroundColor(
                    resourceProvider.getThemeAttrColor(R.attr.dialog_bg_color));

            int textColor = resourceProvider.getThemeAttrColor(
                    R.attr.dialog_button_text_color);

            Button okButton = (dialog).
                    getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setTextColor(textColor);
            // This listener replaces the builder's no-op one after the dialog is shown, so the
            // dialog stays open while addChr returns an error message and closes only when it
            // returns null.
            okButton.setOnClickListener(view -> {
                EditText text = changeView.findViewById(R.id.line_rec_new_chr_dialog_text);
                // The name is trimmed before the presenter checks it, so surrounding spaces never
                // reach addChr.
                String chrName = text.getText().toString().trim();
                String error = presenter.addChr(chrName);
                if (error != null) {
                    text.setError(error);
                } else {
                    dialog.dismiss();
                }
            });

            (dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor);
        });

        // The soft keyboard is requested as visible, so it opens together with the dialog for
        // typing the name.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public void hideInstructions() {
        showHint(getResources().getInteger(R.integer.hint_no_chr_list_star));
    }

    @Override
    public void showInstruction(String text, boolean showColumnHeader, boolean showColumnHeaderRec) {
        postToDecorView(() -> {
            // The new value applies to rows as they are next bound; this runnable does not notify
            // the adapter itself.
            recColumnVisible = showColumnHeaderRec;
            // A null text hides the instruction and also clears its text.
            binding.instruction.setVisibility(text == null ? View.GONE : View.VISIBLE);
            binding.instruction.setText(text == null ? "" : text);
            binding.columnHeader.setVisibility(showColumnHeader ? View.VISIBLE : View.GONE);
            binding.columnHeaderRec.setVisibility(showColumnHeaderRec ?
                    View.VISIBLE : View.GONE);
        });
    }
}
