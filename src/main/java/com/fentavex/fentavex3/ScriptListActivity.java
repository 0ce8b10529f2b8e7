/*
 * Shows the user's scripts in a selectable, reorderable list that ends in a "new script" footer
 * row, and hands list actions to a shared presenter, which drives the list back through the
 * ScriptListView callbacks. The presenter is attached in onResume and detached in onPause, so the
 * two talk only while the screen is in front. Row changes from the presenter (setItems,
 * insertItem, updateItem) are applied to the adapter's list inside runnables given to
 * postToDecorView. Drags reorder that same list directly and report the move separately. Import
 * requests, whether from the launching intent or from the document picker, are parked in pending
 * fields and carried out in onResume once the presenter is attached.
 */
package com.fentavex.fentavex3;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.script.EditMode;
import app.script.FentavexUtil;
import app.script.ScriptExporter;
import app.script.ScriptListActions;
import app.script.ScriptListItem;
import app.script.ScriptListPresenter;
import app.script.ScriptListView;
import app.script.UndoStack;
import app.core.MenuHelper;
import app.view.binding.ListFooterBtnNewBinding;
import app.view.binding.ScriptListBinding;
import app.view.binding.ScriptListItemBinding;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class ScriptListActivity extends MultiSelectActivity  implements MyRecyclerView.ContextMenuCreator, MyRecyclerView.ItemMoveListener, MyRecyclerView.SelectionTouchListener,
         ScriptListView {
    ScriptListBinding binding;
    /**
     * Request code waiting for onResume: REQ_IMPORT_FILE after an import launch, the picker's code
     * after onActivityResult, and 0 when nothing is pending. Any other code is simply cleared in
     * onResume.
     */
    private int pendingRequestCode;
    private Intent pendingResultIntent;
    /**
     * Taken from the shared ScriptListPresenter instance in onCreate. The selection observer and
     * the edit listeners call it, so it must be set before the list is wired up.
     */
    ScriptListActions presenter;
    private int pendingResultCode;


    /**
     * Created in onCreate. The selection predicate, the touch callbacks and the menu code all read
     * it, so they depend on onCreate having run.
     */
    private ScriptListActivity.ScriptAdapter adapter;
    /**
     * Registered on the selection tracker in onCreate, after the presenter is set. Each selection
     * change is passed on to the presenter.
     */
    SelectionTracker.SelectionObserver<Long> selectionObserver = new SelectionTracker.SelectionObserver<Long>() {
        @Override
        public void onSelectionChanged() {
            presenter.onSelectionChanged();
        }
    };

    /**
     * Given to the editor that openNewScript opens with id -1. The saved id is ignored, and the
     * presenter only learns that a script was added.
     */
    ScriptEditFragment.EditListener newScriptListener = new ScriptEditFragment.EditListener() {

        @Override
        public void onScriptEdited(int id) {
            presenter.onScriptAdded();
        }

        @Override
        public void onTtsUnavailable() {
            // do nothing
        }
    };
    /**
     * Used by editImportedScript; on done the presenter gets the edited id.
     */
    ScriptEditFragment.EditListener importedScriptListener = new ScriptEditFragment.EditListener() {

        @Override
        public void onScriptEdited(int id) {
            presenter.onScriptDetailsEditedImported(id);
        }

        @Override
        public void onTtsUnavailable() {
        }
    };

    /**
     * Used by editScript. The presenter is told only that details changed; the id argument is not
     * passed on.
     */
    ScriptEditFragment.EditListener editedScriptListener = new ScriptEditFragment.EditListener() {

        @Override
        public void onScriptEdited(int newScriptId) {
            presenter.onScriptDetailsEdited();
        }

        @Override
        public void onTtsUnavailable() {
        }
    };

    // no selection while blocked; the footer row and its id (-1) are never selectable
    SelectionTracker.SelectionPredicate<Long> selectionPredicate = new SelectionTracker.SelectionPredicate<Long>() {
        @Override
        public boolean canSelectMultiple() {
            return !recyclerView.actionRenderer.isInteracting();
        }

        @Override
        public boolean canSetStateAtPosition(int position, boolean nextState) {
            return !adapter.isFooterPosition(position) && !recyclerView.actionRenderer.isInteracting();
        }

        @Override
        public boolean canSetStateForKey(Long key, boolean nextState) {
            // The footer's stable id is RecyclerView.NO_ID, which is -1, so this check rejects it
            // by key just as canSetStateAtPosition rejects it by position.
            return key.longValue() != -1L && !recyclerView.actionRenderer.isInteracting();
        }
    };


    //===========================================================================


    @Override
    public void editImportedScript(final int scriptId)
    {
        postToDecorView(() -> {
            AppHelper.showScriptEditor(ScriptListActivity.this, scriptId, importedScriptListener );
        });
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Only records the result. onResume acts on it after the presenter has been attached, then
        // clears it.
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingResultIntent = data;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemMoved(int from, int to, int itemCount) {
        // Reports a completed move to the presenter. onItemMove below only rearranges the
        // adapter's own list.
        presenter.onItemsMoved(from, to, itemCount);
    }

    @Override
    boolean onActionItemSelected(int resId)
    {
        // Returns before the selection is read or cleared, so the chosen row stays selected for
        // the export format items, which need exactly one selected row.
        if( resId == R.id.menu_export_script)
        {
            // no selectedRow
            return false;
        }
        // The positions are read before clearSelection, so they still reflect the rows the user
        // chose.
        int[] positions = getSelectedIndexes();
        presenter.clearSelection();
        // Edit, the export formats and export help act only on a single selected row. With several
        // rows selected, only delete below applies.
        if( positions.length == 1 )
        {
            // The adapter's stable id is the script id, narrowed back to int.
            int id = (int) recyclerView.getAdapter().getItemId(positions[0]);
            if (resId == R.id.menu_script_edit)
            {
                presenter.onScriptDetailsEdit(id);
                return true;
            }
            else if (resId == R.id.menu_export_script_txt) {
                presenter.exportScript(id, ScriptExporter.Format.txt);
                return true;
            } else if (resId == R.id.menu_export_script_rhr) {
                presenter.exportScript(id, ScriptExporter.Format.rhrV2);
                return true;
            } else if (resId == R.id.menu_export_script_rhr_old) {
                presenter.exportScript(id, ScriptExporter.Format.rhrV1);
                return true;
            } else if (resId == R.id.menu_export_script_help) {
                showAlert(R.string.menu_export_script_help, getString(R.string.export_script_help));
                return true;
            }
        }
        if( resId == R.id.menu_delete) {
            presenter.onScriptsDelete(positions);
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Mirrors the right_in/left_out animation that this screen uses when it opens other
        // screens.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // These ids come from the footer's context menu, inflated in onCreateContextMenu. Each one
        // is logged before it is handled.
        int resId = item.getItemId();
        if (resId == R.id.script_list_menu_new_script_import) {
            FentavexUtil.instance.logOptionsMenu("newScriptImport");
            presenter.onScriptImport();
            return true;
        }

        if (resId == R.id.script_list_menu_new_script_manual) {
            FentavexUtil.instance.logOptionsMenu("newScriptManual");
            presenter.onScriptAdd();
            return true;
        }

        if (resId == R.id.script_list_menu_new_script_other) {
            FentavexUtil.instance.logOptionsMenu("newScriptOther");
            showAlert(R.string.script_list_menu_new_script_other, getString(R.string.script_list_import_other_help));
            return true;
        }

        if (resId == R.id.script_list_menu_new_script_help) {
            FentavexUtil.instance.logOptionsMenu("newScriptHelp");
            showAlert(R.string.script_list_menu_new_script_help, getString(R.string.script_list_new_script_help));
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FentavexUtil.instance.writeTrace("onCreate entered");
        // The app is launched and the presenter is set before the controller hand-off and the list
        // setup, because the selection observer registered below calls the presenter.
        MyApp.instance.launch();
        presenter = ScriptListPresenter.instance;
        super.setController(presenter);
        binding = ScriptListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle(getResources().getString(R.string.script_list_title));
        AppHelper.disablePermanentMenuKey(this);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        recyclerView = binding.recyclerView;
        adapter = new ScriptAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setSelectionPredicate(selectionPredicate);
        recyclerView.selectionTracker.addObserver(selectionObserver);
        recyclerView.setInterfaceDelegate(this);
        // Reset here so a recreated activity starts with nothing pending. onActivityResult runs
        // after onCreate, so it can still set these fields before onResume.
        pendingRequestCode = 0;
        pendingResultCode = 0;
        pendingResultIntent = null;
        // Runs only on a fresh launch, so a recreated activity neither repeats the intent import
        // nor shows the tips dialog again.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            // The import action is turned into REQ_IMPORT_FILE. onResume then imports the file
            // named in the intent's extra.
            if( ( action != null) && action.equals(AppHelper.instance.importAction)) {
                pendingRequestCode = REQ_IMPORT_FILE;
            }
            else {
                AppHelper.instance.showTipsDialog(this);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(v);

        // Only the footer row gets a context menu; script rows add no items.
        if (viewHolder instanceof ScriptAdapter.FooterViewHolder) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.script_list_item_context_new, menu);
            menu.setHeaderTitle(R.string.menu_new_script);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.script_list, menu);
        getMenuInflater().inflate(R.menu.help, menu);
        supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();
        if (resId == R.id.menu_settings) {
            FentavexUtil.instance.logOptionsMenu("settings");
            startActivity(new Intent(this, SettingsActivity.class));
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        }

        else if (resId == MenuHelper.undoMenuId) {
            // The item's group id plus one is passed, so an item in group 0 gives 1. Redo below
            // does the same.
            presenter.onUndo(item.getGroupId() + 1);
            return true;
        }

        else if (resId ==MenuHelper.redoMenuId) {
            presenter.onRedo(item.getGroupId() + 1);
            return true;
        }


        else if (resId == android.R.id.home) {
            // While rows are selected, Up only clears the selection. Otherwise it leaves the
            // screen the same way Back does.
            if( presenter.hasSelection())
                presenter.clearSelection();
            else
                onBackPressed();
            return true;
        }
        else if (HelpDialog.handleMenuItem(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pairs with attach in onResume.
        presenter.detach();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        UndoStack undoStack = presenter.getUndoStack();
        // The undo and redo items are updated only when the presenter has an undo stack.
        if( undoStack != null)
        {
            MenuHelper.updateUndoRedoMenus(undoStack, menu.findItem(R.id.menu_undo), menu.findItem(R.id.menu_redo));
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached first so the presenter has a view when the pending import below runs.
        presenter.attach(this);
        int pendingRequestCodeLocal = pendingRequestCode;

         switch (pendingRequestCodeLocal) {
             case REQ_IMPORT_FILE : {
                 // For a file handed over by the launching intent, the same extra serves as both
                 // the source and the display name.
                 String filename = getIntent().getStringExtra(AppHelper.instance.importFilenameKey);
                 FentavexUtil.instance.writeTrace("REQ_IMPORT_FILE file:" + filename);
                 presenter.importScript(filename, filename);
                 break;
             }
            case REQ_CHOOSE_IMPORT_FILE: {
                 if (pendingResultCode == RESULT_OK) {
                     Intent data = pendingResultIntent;
                     if (null != data) {

                         Uri uri = data.getData();
                         // The URI string is used as the name if the provider returns no row.
                         String name = uri.toString();
                         // Try-with-resources closes the cursor when one exists. A null cursor is
                         // handled by the check inside.
                         try (Cursor cursor = getContentResolver().query(uri, null, null, null, null, null)) {
                             if (cursor != null && cursor.moveToFirst()) {
                                 name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                             }
                         }
                         // The URI string is the import source; the display name is only the
                         // label.
                         presenter.importScript(uri.toString(), name);
                     }
                 }
                 break;
                }
             }

        // Cleared on every resume, so each launch import or picker result is handled once.
        pendingRequestCode = 0;
        pendingResultCode = 0;
        pendingResultIntent = null;
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        AppHelper.trackScreenView(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        AppHelper.logScreenName(this);
    }

    @Override
    public boolean onSelectionTouch(ItemDetailsLookup.ItemDetails itemDetails, MotionEvent e) {
        // While setListEnabled(false) is in effect, touches are not handled here.
        if( !recyclerView.isEnabled())
            return false;
        Long id = (Long) itemDetails.getSelectionKey();
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(id);

        if (id == -1L) {
            recyclerView.showContextMenu(viewHolder);
        } else {
            presenter.onItemActivated(itemDetails.getPosition());
        }
        return true;
    }

    @Override
    public boolean onItemMove(int rowPositionFrom, int rowPositionTo) {
        FentavexUtil.instance.writeTrace("from:" + rowPositionFrom + " to:" + rowPositionTo);


        // The footer can neither be dragged nor be a drop target, so returning false refuses the
        // move.
        if (adapter.isFooterPosition(rowPositionFrom) || adapter.isFooterPosition(rowPositionTo)) {
            FentavexUtil.instance.writeTrace("Move (+) failed");
            return false;
        }
        // Adjacent swaps carry the dragged row to its target. Moving row 1 to row 3 swaps (1,2)
        // and then (2,3), so the old rows 2 and 3 shift up to 1 and 2.
        if( rowPositionFrom < rowPositionTo) {
            for (int i = rowPositionFrom; i < rowPositionTo; i++) {
                Collections.swap(adapter.scripts, i, i + 1);
            }
        }
        else{
            for (int i = rowPositionFrom; i > rowPositionTo; i--) {
                Collections.swap(adapter.scripts, i, i - 1);
            }
        }

        // Only the adapter is told here; the presenter hears of the move through onItemMoved.
        adapter.notifyItemMoved(rowPositionFrom, rowPositionTo);
        return true;
    }



    @Override
    int getMenuResId() {
        int menuResId;
        // Exactly one selected row gets the single-row action bar. Any other count, zero included,
        // gets the multi-row one.
        if (recyclerView.selectionTracker.getSelection().size() == 1) {
            menuResId = R.menu.script_list_action_bar_single;
        } else {
            menuResId = R.menu.script_list_action_bar_multiple;
        }
        return menuResId;
    }

    @Override
    int getRowPosition(Long itemId) {
        // Maps a stable id to its row. An unknown id maps to row 0, as indexOfItemId shows.
        return adapter.indexOfItemId(itemId);
    }

    @Override
    public void insertItem(int rowPosition, ScriptListItem sl) {
        postToDecorView(() -> {
            // The position may equal the size; that appends after the last script, ahead of the
            // footer row.
            FentavexUtil.instance.require(rowPosition <= adapter.scripts.size(),"addItem Invalid pos:" + rowPosition + " size:" + adapter.scripts.size());

            // Changes the list passed to setItems, which the adapter holds by reference.
            adapter.scripts.add(rowPosition, sl);
            adapter.notifyItemInserted(rowPosition);
        });
    }


    @Override
    public void openNewScript() {
        // The editor gets id -1 here instead of an existing script id, and its result goes to
        // newScriptListener.
        AppHelper.showScriptEditor(this, -1, newScriptListener );
    }

    @Override
    public void openScriptDetails(int scriptId, EditMode editMode) {
        AppHelper.openChrList(this, scriptId, editMode);
    }


    @Override
    public void editScript(final int scriptId) {
        postToDecorView(() -> AppHelper.showScriptEditor(ScriptListActivity.this, scriptId, editedScriptListener));
    }

    @Override
    public void setListEnabled(boolean enabled) {
        // Posted to the root view so the change runs on the UI thread. While the list is disabled,
        // onSelectionTouch ignores taps.
        binding.getRoot().post(() -> recyclerView.setEnabled(enabled));
    }

    @Override
    public void openScript(final int scriptId)
    {
        Intent intent = new Intent(this, LinePlayActivity.class);
        // The player screen receives the script id under objectIdKey.
        intent.putExtra(AppHelper.instance.objectIdKey, scriptId);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void openImportDialog()
    {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        String[] mimeTypes = {"text/plain","application/pdf","application/*"};
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // The chosen file comes back through onActivityResult with REQ_CHOOSE_IMPORT_FILE and is
        // imported in the next onResume.
        startActivityForResult(Intent.createChooser(i, getString(R.string.script_list_choose_import_file) ), REQ_CHOOSE_IMPORT_FILE);
    }

    @Override
    public void setItems(ArrayList<ScriptListItem> scripts) {
        postToDecorView(() -> {
            // The adapter keeps this list object itself. Later insertItem, updateItem and drag
            // calls therefore change the same list the presenter passed in.
            adapter.setScripts(scripts);
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void updateItem(int rowPosition, ScriptListItem scriptListItem) {
        postToDecorView(() -> {
            // Replaces a row in place. The position must name an existing script, not the footer.
            adapter.scripts.set(rowPosition, scriptListItem);
            adapter.notifyItemChanged(rowPosition);
        });
    }

    class ScriptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ScriptAdapter() {
            // Stable ids, which are the script ids, let the selection tracker and
            // findViewHolderForItemId follow rows across changes.
            setHasStableIds(true);
        }

        ArrayList<ScriptListItem> scripts;
        boolean isFooterPosition(int position)
        {
            int viewType = getItemViewType(position);
            return viewType == VT_FOOTER;
        }

        public void setScripts(ArrayList<ScriptListItem> scripts) {
            this.scripts = scripts;
        }

        // one extra row for the "new script" footer
        @Override
        public int getItemCount() {
            // With scripts null the list is empty and has no footer. Otherwise 3 scripts give 4
            // rows, the last being the footer.
            return scripts == null ? 0 : scripts.size() + 1;
        }
        @Override
        public long getItemId(int position) {
            // The footer answers RecyclerView.NO_ID (-1), which the selection predicate and
            // onSelectionTouch test for.
            if (isFooterPosition(position)) {
                return RecyclerView.NO_ID;
            } else {

                ScriptListItem s = scripts.get(position);
                return s.scriptId;

            }
        }
        @Override
        public int getItemViewType(int position) {

            // The row just past the last script, at index scripts.size(), is the footer.
            if (position == scripts.size()) {
                return VT_FOOTER;
            } else {
                return VT_NORMAL;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            if (h instanceof ScriptAdapter.ScriptViewHolder) {
                ((ScriptAdapter.ScriptViewHolder) h).bindScript(position);
            }
            else if (h instanceof ScriptAdapter.FooterViewHolder) {
                ((ScriptAdapter.FooterViewHolder) h).bind(position);
            }
            else {
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "Unexpected ViewHolder Class");
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if(viewType != VT_FOOTER) {
                ScriptListItemBinding binding =
                        ScriptListItemBinding.inflate(getLayoutInflater(), parent, false);
                return new ScriptViewHolder(binding);
            } else {

                ListFooterBtnNewBinding footerBinding = ListFooterBtnNewBinding.inflate(getLayoutInflater(), parent, false);

                return new FooterViewHolder(footerBinding);
            }
        }

        class ScriptViewHolder extends SwipeMenuCallback.MenuViewHolder {
            /**
             * Each row owns its background drawable, which is reapplied on every bind.
             */
            ListItemStateDrawable rowBackground = new ListItemStateDrawable(ScriptListActivity.this);
            ScriptListItemBinding binding;

            // rows can be dragged up and down, not swiped
            @Override
            int getSwipeMovementFlags(RecyclerView recyclerView) {
                // Allows dragging up and down and gives no swipe directions.
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            void bindScript(int position) {
                // Only script rows are bound here; FooterViewHolder binds the footer.
                FentavexUtil.instance.require(position < scripts.size(), "position:" + position + " >= scriptDets.size():" + scripts.size());

                itemView.setVisibility(View.VISIBLE);

                itemView.setTag(ScriptViewHolder.this);

                ScriptListItem script = scripts.get(position);

                // The selected state is read from the tracker by this row's stable id, so it holds
                // across rebinding.
                binding.container.setSelected(recyclerView.selectionTracker.isSelected(getItemId()));
                binding.container.setBackground(rowBackground);

                binding.scriptName.setText(script.name);
                binding.lineCount.setText(script.lineCount);

                // The drag handle shows only on the row equal to selectedRow, and only while no
                // selection is active.
                boolean showDragHandle =
                        !recyclerView.isSelectionActive() &&
                                (selectedRow != null) && selectedRow == getAdapterPosition();

                binding.dragHandle.setVisibility(showDragHandle ? View.VISIBLE : View.GONE);

            }


            ScriptViewHolder(ScriptListItemBinding binding ) {
                super(binding.getRoot());
                this.binding = binding;

                binding.dragHandle.setOnTouchListener((view, event) -> {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // A touch on the handle starts the drag at once through
                            // ItemTouchHelper. Returning false leaves the event to other handlers.
                            recyclerView.itemTouchHelper.startDrag(ScriptViewHolder.this);
                            break;
                    }
                    return false;
                });
            }
        }

        class FooterViewHolder extends SwipeMenuCallback.MenuViewHolder {
            FooterViewHolder(ListFooterBtnNewBinding binding) {
                super(binding.getRoot());
            }
            void bind(int adapterPosition) {
            }
        }
        int indexOfItemId(Long itemId) {
            for( int i = 0; i < scripts.size(); ++i)
            {
                // Linear search of the scripts by script id.
                if( scripts.get(i).scriptId == itemId)
                    return i;
            }
            // An unknown id is logged and answered with row 0 rather than an error.
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "itemId:" + itemId + " not found");
            return 0;
        }
    }

    /**
     * View types tell script rows from the single footer row.
     */
    private static final int VT_NORMAL = 1;
    private static final int VT_FOOTER = 2;

    /**
     * REQ_CHOOSE_IMPORT_FILE is the code passed to startActivityForResult. REQ_IMPORT_FILE is only
     * set in onCreate, to defer an intent import to onResume.
     */
    private static final int REQ_CHOOSE_IMPORT_FILE = 1;
    private static final int REQ_IMPORT_FILE = 2;


}
