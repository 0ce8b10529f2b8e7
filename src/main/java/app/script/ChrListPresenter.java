/*
 * Presents a script's characters as a list. attach loads the script asynchronously, and each later
 * change (add, delete, move, toggle, undo, redo) goes through UIScript and then rebuilds either
 * the filtered display list or a single row. The items field maps view positions to character
 * indices and is replaced on every rebuild, so position-based handlers rely on the rows from the
 * most recent refresh. EditMode decides which characters appear and which instruction is shown.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ChrListPresenter extends BaseListPresenter implements TtsListener
{
    /**
     * Null until the requestScript callback runs; the handlers that dereference it rely on loading
     * having finished.
     */
    private UIScript script;
    /**
     * Rows last sent to the view. A row's id indexes script.chars, which differs from the row
     * position whenever createItem skips characters.
     */
    private ArrayList<ChrRecord> items;
    /**
     * Decides which characters createItem lets through and which instruction attach shows.
     */
    private EditMode listMode;
    private int scriptId;

    public static ChrListPresenter instance;

    private ChrListView getView2()
    {
        return (ChrListView) view;
    }

    @Override
    public void attach(ChrListView view, int scriptId, EditMode mode)
    {
        super.attachView(view);
        this.scriptId = scriptId;
        listMode=mode;
        showWaiting(ResourceProvider.instance.getString3(R.string.uiscript_loading_script));
        // Loading is asynchronous. The rest of setup runs in this handler, and the waiting
        // indicator stays up until it ends.
        UIScript.requestScript(scriptId, new MessageQueue.MessageHandler() {
            @Override
            public void handleMessage(MessageQueue.Message msg) {
                if (ChrListPresenter.this.view == null) return;// don't crash if activity already destroyed
                script = (UIScript) msg.obj;
                // Binding waits for the script because the undo history comes from it.
                ChrListPresenter.super.bindView(view,script.undoHistory);
                String instruction = null;
                switch (mode) {
                    case Add:
                        instruction = ResourceProvider.instance.getString3(R.string.chr_list_instruction_add);
                        break;
                    case Choose:
                        instruction = ResourceProvider.instance.getString3(R.string.chr_list_instruction_choose);
                }
                // Add passes (text, true, false), Choose passes (text, false, false), and any
                // other mode passes (null, true, true), after which the instructions are hidden.
                getView2().showInstruction(instruction, mode != EditMode.Choose, (instruction!=null)?false:true);
                if (instruction == null) {
                    getView2().hideInstructions();
                }
                refreshView();
                hideWaiting();
            }
        });
    }

    @Override
    public void onItemActivated(int pos) {
        FentavexUtil.instance.writeTrace("ChrListPresenter.handleItemActivated Entered");
        FentavexUtil.instance.require(getView2() != null, "handleItemActivated with getView() null");
        // pos indexes the filtered items, not script.chars; the view is given the record's chrId.
        ChrRecord record = items.get(pos);
        getView2().selectLine(scriptId,  record.chrId);
    }

    @Override
    void moveItems(int selectedItem, int targetItem, int count) {
        // Rebuilds the rows so positions match what the view shows, then turns positions into
        // chars indices. For example, with chars index 0 filtered out, row 0 has id 1.
        ArrayList<ChrRecord> displayItems=buildDisplayItems();
        int originId= displayItems.get(selectedItem).id;
        int targetId= displayItems.get(targetItem).id;
        script.moveChrs(originId,targetId,count);
        refreshList();
    }


    @Override
    public UndoStack getUndoStack() {
        // Null until the script has loaded.
        return (script==null)?null:script.undoHistory;
    }


    /**
     * Undo deletion.
     *
     * @param depth
     */
    @Override
    public void onUndo( int depth) {
        FentavexUtil.instance.writeTrace("ChrListPresenter.handleUndo Entered");
        // Asking for more levels than are recorded fails this check. After undoing, the whole list
        // is rebuilt rather than a single row.
        FentavexUtil.instance.requireWithId(depth <= (script.undoHistory.undoCount()), "ChrListPresented.handleUndo Requested levels: " + depth + " greater than size:" + (script.undoHistory.undoCount()), script.info.scriptId);
        script.undoHistory.undo(depth);
        refreshList();
    }

    /**
     * Delete all selected characters.
     *
     * @param pos positions of the selected items
     */
    @Override
    public void onChrsDelete(int[] pos) {
        FentavexUtil.instance.writeTrace("ChrListPresenter.handleChrsDelete Entered");
        if(pos.length==0)
            return;
        // Ids are collected before any change because the positions refer to items as they are
        // now.
        int[] originalIds=new int[pos.length];
        for(int i=0;i<pos.length;i++)
        {
            originalIds[i]= (items.get(pos[i])).id;
        }
        // All or nothing: the first character with chrId below 1000 or with any lines stops the
        // whole request with a message, and nothing is deleted.
        for(int i=0;i<originalIds.length;i++)
        {
            int originId =originalIds[i];
            UIScript.ScriptCharacter c = script.chars.get(originId);
            if (c.chrId < 1000) {
                showMessage(R.string.delete_chr_stop_dialog_title, ResourceProvider.instance.getString3(R.string.delete_chr_stop_dialog_text_systemchr, c.name));
                return;
            }

            if (c.countLines() != 0) {
                showMessage(R.string.delete_chr_stop_dialog_title, ResourceProvider.instance.getString3(R.string.delete_chr_stop_dialog_text_lines, c.name));
                return;
            }
        }
        // The ids reach deleteChrs in ascending order whatever the selection order; for example,
        // {5, 2} becomes {2, 5}.
        Arrays.sort(originalIds);
        script.deleteChrs(originalIds);
        refreshList();
    }


    /**
     * Redo deletion.
     *
     * @param depth
     */
    @Override
    public void onRedo( int depth) {
        FentavexUtil.instance.writeTrace("ChrListPresenter.handleRedo Entered");
        // Mirrors onUndo, but checks against redoCount.
        FentavexUtil.instance.requireWithId(depth <= (script.undoHistory.redoCount()), "ChrListPresented.handleRedo Requested levels: " + depth + " greater than size:" + (script.undoHistory.redoCount()), script.info.scriptId);
        script.undoHistory.redo(depth);
        refreshList();
    }

    /**
     * Replaces one row in place without rebuilding items, so pos must still match the current
     * rows.
     */
    void refreshItem(int pos, int chrId) {
        if(view==null)
            return;
        getView2().updateItem(pos,createItem(chrId));
        updateButtons();
    }

    void refreshList() {
        if(view==null)
            return;
        getView2().showItems(buildDisplayItems());
        updateButtons();
    }

    void refreshView() {
        if(view==null)
           return;
        refreshList();
    }

    /**
     * @param chrId
     * @return ChrRecord or null
     */
    ChrRecord createItem(int chrId) {
        // The parameter is an index into script.chars; c.chrId is the character's own id, which
        // the filters test.
        UIScript.ScriptCharacter c = script.chars.get(chrId);
        // chrId 997 never shows, 996 shows only when it has lines, and any chrId below 1000 shows
        // only in Normal mode. For example, chrId 500 is dropped in Add or Choose mode.
        if(c.chrId==997||
                ( c.chrId==996&&c.countLines()==0 ))
            return null;
        if(c.chrId<1000 &&listMode!=EditMode.Normal)
            return null;
        // The line count text comes from a plural resource, with the count passed both as the
        // quantity and as the format argument.
        ChrRecord rec = new ChrRecord(chrId, c.chrId, c.color, c.name, c.hidden,
                c.enabled,ResourceProvider.instance.getPlural(R.plurals.chr_list_line_cnt,c.countLines(),c.countLines()));
        return rec;
    }

    /**
     * @return ArrayList of ChrRecords. With optional characters
     * may be many.
     */
    ArrayList<ChrRecord> buildDisplayItems() {
        FentavexUtil.instance.requireWithId(script != null, "ChrListPresenter.getDisplayItems mUIScript is null", scriptId);
        // Each call replaces items with a new list, so positions looked up before a rebuild must
        // not be reused after it.
        items= new ArrayList();
        for(int i = 0; i< script.chars.size(); i++) {
            ChrRecord record= createItem(i);
            if(record!=null)
                items.add(record);
        }
        return items;
    }

    @Override
    public void detach() {
        FentavexUtil.instance.writeTrace("ChrListPresenter.unsubscribe Entered");
        // Saves before the base detach, and only if loading had finished.
        if (script != null) script.saveAsync(null);
        super.detach();
    }

    /**
     * User selects Add button
     */
    @Override
    public void onAddClick() {
        FentavexUtil.instance.writeTrace("ChrListPresenter.handleBtnAdd Entered");
        getView2().showAddDialog();
    }



    /**
     * Toggles the enabled flag of the character at the given position.
     *
     * @param index
     */
    @Override
    public void onRecToggle(int index) {
        FentavexUtil.instance.writeTrace("ChrListPresenter.handleChrRecToggle Entered");
        int chrId = (items.get(index)).id;
        UIScript.CharacterData c = script.chars.get(chrId);
        // Flips enabled for the chars index behind the row, then redraws only that row.
        script.setChrEnabled(chrId, !c.enabled);
        refreshItem(index,chrId);
    }

    /**
     * Toggles the hidden flag of the character at the given position; the enabled flag
     * is then set from the new hidden state.
     *
     * @param index
     */
    @Override
    public void onSelfToggle(int index) {
        FentavexUtil.instance.writeTrace("ChrListPresenter.handleChrSelfToggle Entered");
        int chrId = (items.get(index)).id;
        UIScript.CharacterData c = script.chars.get(chrId);
        script.setChrHidden(chrId, !c.hidden);
        script.setChrEnabled(chrId,c.hidden);
        refreshItem(index,chrId);
    }


    /**
     * For UI must return an error string or null.
     * @param text
     */
    @Override
    public String addChr(String text) {
        FentavexUtil.instance.writeTrace("ChrListPresenter.handleChrAdd Entered");
        // The trimmed name must be non-empty and not yet used. A failure returns an error string
        // for the dialog; success returns null.
        String newName = text.trim();
        if(newName.equals(""))
            return ResourceProvider.instance.getString3(R.string.line_rec_new_chr_dialog_name_empty);
        if (script.hasChrName(newName)) {
            return ResourceProvider.instance.getString3(R.string.line_rec_new_chr_dialog_name_exists);
        }

        // The new character is appended at the end of script.chars.
        int index = script.chars.size();
        script.addChr(index, newName);
        refreshList();
        // The new character is the last row of the filtered list.
        selectItem(items.size() - 1);
        return null;
    }

}
