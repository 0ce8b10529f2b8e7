/*
 * Presents a script's lines as a list and drives recording and text-to-speech playback of them.
 * attach loads the script asynchronously and restores the saved highlight and scroll position,
 * which handlePause stores back. Most actions move a single highlighted line (posHighlight, -100
 * for none) and switch audioMode through setAudioMode, which stops whatever was running. Recording
 * is chained: stopRecording locks UIScript.lock, and the recorder's finished callback stores the
 * audio, unlocks, then either settles or starts the recording queued in pendingPos and pendingChr.
 * Playback chains the same way through the speech callback, which calls speakLine(-200) to advance
 * to the next line.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Implements the view callbacks on top of the list handling in BaseListPresenter; the refresh
 * helpers skip their work while no view is attached.
 */
public class LineRecPresenter extends BaseListPresenter implements ScriptTypes.PresenterView {
    public static LineRecPresenter instance;

    /**
     * Reports progress, errors and finished audio to recHandler; its level is read from and
     * written back to preferences.
     */
    private final LineRecorder recorder;
    /**
     * Script id from attach, used to load the script and as the key for the saved position.
     */
    private int scriptId;
    /**
     * Null until the asynchronous load in attach delivers it; hasChanges, getUndoStack, isEmpty
     * and getLineTooltip tolerate null, while most other methods assume the script is loaded.
     */
    private UIScript uiScript;
    /**
     * Set when the user scrolls by hand; while true, setPosHighlight moves the highlight without
     * scrolling the list to it.
     */
    private boolean paused;
    /**
     * Index of the highlighted line, or -100 for none; buildLineItem colors that row differently,
     * so changes go through setPosHighlight or are followed by a refresh.
     */
    private int posHighlight;
    /**
     * Only setAudioMode writes this, so leaving a mode always releases the speech synthesizer or
     * stops the recorder.
     */
    private ScriptTypes.AudioMode audioMode = ScriptTypes.AudioMode.idle;
    /**
     * Line and character for a recording queued by stopAndRecordNext; -100 and null mean none is
     * queued, and startNextRecording clears them when it starts.
     */
    private int pendingPos = -100;
    private ScriptTypes.LineSetting pendingChr = null;

    /**
     * The recHandler field is initialised before this body runs, so the listener passed here is
     * non-null. The recording level starts from the stored preference, with DEFAULT_SCALE passed
     * as the default.
     */
    public LineRecPresenter(LineRecorder recorder) {
        this.recorder = recorder;
        recorder.setListener(recHandler);
        recorder.setLevel(AppPreferences.instance.getFloat2(ResourceProvider.instance.getString(R.string.pref_volumeRecording_key), ScriptTypes.DEFAULT_SCALE));
    }

    @Override
    public void attach(ScriptTypes.ScriptView view, int scid) {
        super.attachView(view);
        scriptId = scid;
        getView().showRecVolume(recorder.getLevel());
        updateButtonStates();
        showWaiting(ResourceProvider.instance.getString(R.string.uiscript_loading_script));

        UIScript.requestScript(scriptId,
                new MessageQueue.MessageHandler() {
                    @Override
                    public void handleMessage(MessageQueue.Message msg) {
                        if (LineRecPresenter.this.view == null) {return;}
                        uiScript = (UIScript) msg.obj;
                        LineRecPresenter.super.bindView(view, uiScript.undoHistory);
                        ChrPrefs.SavedState state = ChrPrefs.instance.getSavedState(scriptId);
                        // paused is restored before setPosHighlight, because that call only
                        // scrolls to the line when paused is false.
                        paused = state.manualScroll;
                        refreshAll();
                        int pos = Math.min(state.lineNo, uiScript.info.lineCount - 1);
                        setPosHighlight(uiScript.info.lineCount == 0 ? -100 : pos);
                        // The saved scroll position is applied last, after any scrolling done by
                        // setPosHighlight.
                        getView().scrollTo(state.scrollPosition, state.scrollOffset);
                        hideWaiting();
                    }
                });
    }

    @Override
    public void handleLinesAdd(int pos) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleLinesAdd entered. pos:" + pos);
        getView().showLinesAddDialog(pos);
    }

    @Override
    public void handleLinesInsert(int pos, int cnt) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleLinesAdd2 pos:" + pos + " cnt:" + cnt);
        // New lines start with the unassigned character 997, and no command group is passed.
        insertLines(pos, cnt, 997, null);
    }

    @Override
    public ScriptTypes.StringPair saveLineEdit(int pos, int chrId, String text, boolean inc) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleLineEdit2 entered");
        String error1 = chrId == 997 ? ResourceProvider.instance.getString(R.string.line_rec_edit_error_chr_unassigned) : null;
        String error2 = text.equals("") ? ResourceProvider.instance.getString(R.string.line_rec_edit_error_text_empty) : null;
        if (error1 != null || error2 != null) {return new ScriptTypes.StringPair(error1, error2);}
        boolean isAdd = pos == uiScript.lines.size();
        if (isAdd) {
            uiScript.insertLine(pos, chrId, text);
            refreshAll();
            setPosHighlight(pos);
        } else {
            UIScript.ScriptLine line = uiScript.lines.get(pos);
            // An existing line is only updated when its character or text actually changed.
            if (chrId != line.type || !text.equals(line.text)) {
                uiScript.updateLine(pos, chrId, text, null);
                refreshLine(pos);
            }
        }
        // With inc the editor moves on: the next line is highlighted if it exists, and the dialog
        // reopens for pos + 1, which is the new-line dialog when pos was the last line.
        if (inc) {
            if (pos + 1 < uiScript.lines.size()) {setPosHighlight(pos + 1);}
            openLineEditDialog(pos + 1);
        }
        return null;
    }

    @Override
    public ArrayList<ScriptTypes.IdText> getChrChoices() {
        UIScript.ScriptCharacter[] chrs = uiScript.getChrsSorted(true, ResourceProvider.instance.getString(R.string.line_rec_new_chr_name));
        ArrayList<ScriptTypes.IdText> result = new ArrayList<>();
        // Maps the sorted characters to id and name pairs in the same order.
        for (UIScript.ScriptCharacter data : chrs) {result.add(new ScriptTypes.IdText(data.chrId, data.name));}
        return result;
    }

    @Override
    public void handleScriptDetailsEdit(int scriptId) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleScriptDetailsEdit entered");
        getView().showScriptDetailsDialog(scriptId);
    }

    @Override
    public void handleScriptDetailsEdited() {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleScriptDetailsEdited entered");
        // After a details edit only the button bar is updated; line items are not rebuilt.
        updateButtons();
    }

    @Override
    public void onItemActivated(int pos) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleLineActivated entered. pos:" + pos);
        // Activating a line leaves manual-scroll mode. A second activation of the highlighted line
        // opens its editor; any other line stops playback or recording before the highlight moves.
        paused = false;
        if (pos == posHighlight) {handleLineEdit(pos);} else {
            setAudioMode(ScriptTypes.AudioMode.idle);
            setPosHighlight(pos);
        }
    }

    @Override
    void moveItems(int from, int to, int cnt) {
        uiScript.moveLines(from, to, cnt);
    }

    @Override
    public ArrayList<ScriptTypes.NamedValue> getNavItems() {
        // Builds the navigation menu: an optional Top entry, one entry per scene line labelled
        // with its text, and an optional Bottom entry. For 10 lines with scenes at 0 and 5 this
        // gives values [0, 5, 9]; with a scene only at 3 it gives [Top 0, 3, Bottom 9].
        ArrayList<ScriptTypes.NamedValue> result = new ArrayList<>();
        Integer[] navPoints = uiScript.findSceneLines();
        //if there aren't any scene markers or the first one is not the first line, add Top
        if (navPoints.length == 0 || navPoints[0] != 0) {result.add(new ScriptTypes.NamedValue(
                0, ResourceProvider.instance.getString(R.string.line_play_nav_top)));}
        for (int pos : navPoints) {result.add(new ScriptTypes.NamedValue(pos, uiScript.lines.get(pos).text));}
         //if the last entry is not the last line, add Bottom
        if (result.get(result.size() - 1).value < uiScript.lines.size() - 1) {result.add(new ScriptTypes.NamedValue(
                uiScript.lines.size() - 1, ResourceProvider.instance.getString(R.string.line_play_nav_bottom)));}
        return result;
    }

    @Override
    public void handleNavigationItemActivated(int pos) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleNavigationItemActivated entered. pos:" + pos);
        paused = false;
        // The menu is rebuilt and indexed by menu position, so it must match the list the view
        // displayed.
        setPosHighlight(getNavItems().get(pos).value);
    }

    @Override
    public boolean hasChanges() {
        // Changes are reported only as the need to renumber lines; false before the script is
        // loaded.
        return uiScript == null ? false : uiScript.needsRenumbering();
    }

    @Override
    public UndoStack getUndoStack() {
        return uiScript == null ? null : uiScript.undoHistory;
    }

    @Override
    public void handleSelectionModeChanged() {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleSelectionModeChanged entered");
        // Both button groups depend on hasSelection, so they are recomputed when selection mode
        // toggles.
        updateButtonStates();
        updateChrButtons();
    }

    @Override
    public void handleLinesDelete(int[] pos) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleLines Delete entered");
        if (pos.length == 0) {return;}
        // Sorts the caller's array in place before handing it to deleteLines.
        Arrays.sort(pos);
        uiScript.deleteLines(pos);
        // Keeps the highlight in range: with 5 lines, highlight 4 and two lines deleted, it
        // becomes 2; an empty script gets -100.
        posHighlight = uiScript.lines.size() == 0 ? -100 : Math.min(posHighlight, uiScript.lines.size() - 1);
        refreshAll();
    }

    @Override
    public boolean handleLineSplit(int pos, int chrId, String text, int cursorPos) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleLineSplit entered");
        // A split needs an assigned character, 997 being unassigned.
        if (chrId == 997) {
            showMessage(R.string.line_rec_split_line_title,
                    ResourceProvider.instance.getString(R.string.line_rec_edit_error_chr_unassigned));
            return false;
        }
        if (!uiScript.splitLine(pos, chrId, text, cursorPos)) {
            showMessage(R.string.line_rec_split_line_title,
                    ResourceProvider.instance.getString(R.string.line_rec_split_line_fail_text));
            return false;
        }
        refreshAll();
        // The highlight moves to the second part, which starts at pos + 1.
        setPosHighlight(pos + 1);
        return true;
    }

    @Override
    public String validateNewChr(String name, ScriptTypes.IntListener listener) {
        FentavexUtil.instance.writeTrace("handleChrAdd2 entered");
        String result = null;
        if (name.equals("")) {
            result = ResourceProvider.instance.getString(R.string.line_rec_new_chr_dialog_name_empty);
        } else if (uiScript.hasChrName(name)) {
            result = ResourceProvider.instance.getString(R.string.line_rec_new_chr_dialog_name_exists);
        } else {
            listener.onValue(uiScript.addChr(uiScript.chars.size() - 1, name).chrId);
        }
        return result;
    }

    @Override
    public void handleChrAdd(ScriptTypes.IntListener listener) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleChrAdd entered");
        getView().showChrAddDialog(listener);
    }

    @Override
    public void handleUndo(int levels) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleUndo entered. levels:" + levels);
        // Asserts the request does not exceed the available undo steps before undoing.
        FentavexUtil.instance.checkWithId(levels <= uiScript.undoHistory.undoCount(), "ChrListPresented.handleUndo Requested levels: " + levels
                + " greater than size:" + uiScript.undoHistory.undoCount(),uiScript.info.scriptId);
        uiScript.undoHistory.undo(levels);
        // Undo can shorten the script, so a highlight past the end is cleared.
        if (posHighlight >= uiScript.lines.size()) {posHighlight = -100;}
        refreshAll();
    }

    @Override
    public void handleRedo(int levels) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleRedo entered. levels:" + levels);
        FentavexUtil.instance.checkWithId(levels <= uiScript.undoHistory.redoCount(), "ChrListPresented.handleRedo Requested levels: " + levels
                + " greater than size:" + uiScript.undoHistory.redoCount(),uiScript.info.scriptId);
        uiScript.undoHistory.redo(levels);
        // Redo can also shorten the script, so the same clearing applies.
        if (posHighlight >= uiScript.lines.size()) {posHighlight = -100;}
        refreshAll();
    }

    /**
     * Builds the character buttons: each enabled character except 996, then one last button that
     * is either the 996 character or the selected character when that one got no button in the
     * loop. Selected marks the character the next recording would use; highlight marks the one
     * being recorded now. While a selection is active, no button is marked selected.
     */
    ArrayList<ScriptTypes.LineSetting> getChrButtonData() {
        ArrayList<ScriptTypes.LineSetting> result = new ArrayList<>();
        UIScript.CharacterData chrSelected, chrHighlight, chrOthers = null;

        // hasHighlight holds only when there is no selection and posHighlight indexes an existing
        // line.
        boolean hasHighlight = !hasSelection() && !isEmpty() && posHighlight >= 0 && posHighlight < uiScript.lines.size();
        boolean statesToo = false;
        switch (audioMode) {
            case idle:
                chrSelected = null;   chrOthers = null;    chrHighlight = null;
                // Idle: an empty script marks every button; otherwise the highlighted line's
                // character is the selection.
                if (uiScript.lines.size() == 0) {statesToo = true;}
                else if (hasHighlight) {chrSelected = uiScript.lines.get(posHighlight).getChr();}
                break;
            case recording:
                FentavexUtil.instance.checkWithId(hasHighlight, "LineRecActivity.enableButtons recording with invalid mPosHighlight:"
                        + posHighlight + " size:" +  uiScript.lines.size(),uiScript.info.scriptId);
                chrSelected = null;
                // Recording: the line being recorded supplies the highlight, and the next line
                // findNextSpecialLine would record supplies the selection; every button is marked
                // when there is none.
                chrHighlight = uiScript.lines.get(posHighlight).getChr();
                int pos = findNextSpecialLine(posHighlight + 1);
                if (pos == -100) {statesToo = true;} else {chrSelected = uiScript.lines.get(pos).getChr();}
                break;
            // Playing: no button is highlighted or selected.
            default: chrSelected = null;  chrHighlight = null;
        }
        // 997: unassigned character
        if (statesToo || (chrSelected != null && chrSelected.chrId == 997)) {statesToo = true; chrSelected = null;}
        // Set when the selected character already got a button in the loop, so it is not added
        // again as the last button.
        boolean chrSelectedSeen = false;

        for (UIScript.ScriptCharacter chr : uiScript.chars) {
            // 996: the "others" character
            if (chr.chrId == 996) {chrOthers = chr;}
            else if (chr.enabled) {
                result.add(new ScriptTypes.LineSetting(chr.chrId,
                        chr.name, !hasSelection() && (statesToo || chrSelected == chr), chrHighlight == chr));
                if (chrSelected == chr) {chrSelectedSeen = true;}
            }
        }
        FentavexUtil.instance.check(chrOthers != null, "LineRecPresenter.getChrBtnDisplayData chrOthers not found. Size:" + uiScript.chars.size() );
        // The last slot shows the 996 character unless the selected character got no button in the
        // loop, such as a disabled character or 996 itself; that character then takes the slot and
        // is marked selected.
        boolean useDefaultChr = chrSelected == null || chrSelected.chrId == 997 || chrSelectedSeen;
        if (useDefaultChr) {
            result.add(new ScriptTypes.LineSetting(chrOthers.chrId,
                    chrOthers.name, !hasSelection() && statesToo, chrHighlight == chrOthers));
        } else {
            result.add(new ScriptTypes.LineSetting(chrSelected.chrId,
                    chrSelected.name, !hasSelection(), chrHighlight == chrSelected));
        }
        return result;
    }

    @Override
    public void handleRecVolume(int level) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleRecVolume entered");
        // The level is shown and applied at once; setAudioMode writes it to preferences when a
        // recording ends.
        if (view != null) {getView().showRecVolume(level);}
        recorder.setLevel(level);
    }

    @Override
    public void handleRecsDelete(int[] positions) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleRecsDelete entered");
        int tally = 0;
        // Counts the chosen lines that carry a recording; if none do, a message is shown and
        // nothing is deleted.
        for (int pos : positions) {if (uiScript.lines.get(pos).record != null) {tally++;}}
        if (tally == 0) {showMessage(R.string.line_rec_rec_delete,
                ResourceProvider.instance.getString(R.string.line_rec_delete_rec_no_recs)); return;}
        // Sorted in place before deleteLineRecords, as in handleLinesDelete.
        Arrays.sort(positions);
        uiScript.deleteLineRecords(positions);
        refreshAll();
    }

    @Override
    public String getLineTooltip(int pos) {
        // Empty for an unloaded script or an out-of-range pos; otherwise the script name and the
        // line's speaker on two lines.
        return uiScript == null || uiScript.lines.size() <= 0 || pos < 0 || pos >= uiScript.lines.size() ? "" :
                uiScript.info.name + ("\n" + uiScript.lines.get(pos).speaker);
    }

    @Override
    public void handleLineEdit(int pos) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleLineEdit entered");
        // Highlights the line before opening its editor.
        setPosHighlight(pos);
        openLineEditDialog(pos);
    }

    @Override
    public void handleBtnPro() {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleBtnPro entered");
        view.showProOffer();
    }

    @Override
    public void handleBtnPlay() {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleBtnPlay entered posHighlight:" + posHighlight);
        // Speaks the highlighted line; speakLine's completion callback then continues through
        // later lines.
        speakLine(posHighlight);
    }

    private void speakLine(int pos) {
        // pos must be a valid line or -200, which means continue after the current highlight.
        FentavexUtil.instance.checkWithId(pos == -200 || pos >= 0 && pos < uiScript.lines.size(), "speakLine Called with invalid pos:" + pos, uiScript.info.scriptId);
        //hit play while playing? act as pause
        if (SpeechSynthesizer.callbackActive == 1) {
            // In that case posHighlight is set to pos - 1 without a view refresh, the synthesizer
            // is released and nothing new is spoken. When callbackActive is 2, the synthesizer is
            // released and speech goes on below.
            posHighlight = pos - 1;
            SpeechSynthesizer.current.release();
            return;} else if (SpeechSynthesizer.callbackActive == 2) {SpeechSynthesizer.current.release();}

        pos = pos == -200 ? findNextSpecialLine(posHighlight + 1) : pos;
        setPosHighlight(pos);
        if (pos == -100) {setAudioMode(ScriptTypes.AudioMode.idle); return;}
        setAudioMode(ScriptTypes.AudioMode.playing);
        UIScript.ScriptLine line = uiScript.lines.get(posHighlight);
        // When the synthesizer sends a message whose what is 1, the flag is reset, and the next
        // line is spoken only if the mode is still playing, so playback ends as soon as the mode
        // changes.
        SpeechSynthesizer.current.speak(line, line.getChr(), true, new MessageQueue.MessageHandler() {
            @Override public void handleMessage(MessageQueue.Message msg) {
                if (1 == msg.what) {
                    FentavexUtil.instance.writeTrace("speakLineHandler entered");
                    SpeechSynthesizer.callbackActive = 0;
                    if (audioMode == ScriptTypes.AudioMode.playing) {speakLine(-200);}
                    FentavexUtil.instance.writeTrace("speakLineHandler exited");
                }}});
        FentavexUtil.instance.writeTrace("speakLine exited");
    }

    @Override
    public void handleBtnPause() {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleBtnPause entered");
        // Idle stops whichever audio is running, playback or recording.
        setAudioMode(ScriptTypes.AudioMode.idle);
    }

    @Override
    public void onScrollStarted() {
        // Manual scrolling stops setPosHighlight from scrolling the list until a recenter,
        // activation, navigation or add clears it.
        paused = true;
        updateButtonStates();
    }

    @Override
    public void handleBtnRecenter() {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleBtnRecenter entered");
        paused = false;
        // Scrolls back to the highlighted line and leaves manual-scroll mode.
        selectItem(posHighlight);
        updateButtonStates();
    }

    @Override
    public void handleBtnAdd() {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleBtnAdd entered");
        paused = false;
        // Lines are appended only while idle; the new line is unassigned and becomes the
        // highlight.
        if (audioMode == ScriptTypes.AudioMode.idle) {
            insertLines(uiScript.lines.size(), 1, 997, null);
            setPosHighlight(uiScript.lines.size() - 1);
        }
    }

    @Override
    public void handlePause(int topItem, int itemOffset) {
        // Saves scroll position, highlight and the manual-scroll flag, which attach reads back on
        // the next load, then stops any audio.
        ChrPrefs.instance.savePosition(scriptId, topItem, itemOffset, posHighlight, paused);
        setAudioMode(ScriptTypes.AudioMode.idle);
    }

    @Override
    public void handleBtnChr(ScriptTypes.LineSetting setPos) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleBtnChr entered posHighlight:" + posHighlight + "size:" + uiScript.lines.size());
        // Recording requires a license; otherwise the pro offer is shown.
        if (!LicenseManager.instance.isLicensed()) {view.showProOffer(); return;}
        if (audioMode == ScriptTypes.AudioMode.recording) {
            // While recording, the current take is stopped and the next line findNextSpecialLine
            // picks is queued; if there is none, the line count is queued, so a new line is
            // appended at the end.
            int pos = findNextSpecialLine(posHighlight + 1);
            stopAndRecordNext(pos == -100 ? uiScript.lines.size() : pos, setPos);
        } else if (uiScript.lines.size() == 0) {
            // An empty script records into a new line at 0, which startNextRecording inserts
            // because 0 equals the line count.
            startNextRecording(0, setPos);
        } else {
            FentavexUtil.instance.checkWithId(posHighlight >= 0 && posHighlight < uiScript.lines.size(), "handleBtnChr Invalid mPresenter.mPosHighlight:"
                        + posHighlight + " size:" + uiScript.lines.size(), scriptId);
            startNextRecording(posHighlight, setPos);
        }
    }

    /**
     * Starts recording into line pos, first appending a line when pos equals the line count, and
     * assigning setChr's character when the line is unassigned. setChr must not be null when a
     * line is appended, as its chrId is read. Edits made here go into a CommandGroup that
     * RecordingEntry carries to onRecordingFinished, where the audio is added to the same group
     * before it is pushed.
     */
    private void startNextRecording(int pos, ScriptTypes.LineSetting setChr) {
        FentavexUtil.instance.writeTrace("LineRecPresenter.startNextRecording pos:" + pos + " size:" + uiScript.lines.size());
        UndoStack.CommandGroup history = null;
        if (pos == uiScript.lines.size()) {
            FentavexUtil.instance.writeTrace("LineRecPresenter.startNextRecording Inserting line at end. pos:" + pos + " size:" + uiScript.lines.size());
            history = new UndoStack.CommandGroup();
            uiScript.insertLines(pos, 1, setChr.chrId, history);
            UIScript.ScriptLine line = uiScript.lines.get(pos);
            history.setLabel(ResourceProvider.instance.getString(R.string.cmd_uiscript_line_update_rec_desc,
                    UndoStack.shortName(line.text)));
            refreshAll();
        }
        if (pos != -100) {
            UIScript.ScriptLine line = uiScript.lines.get(pos);
            if (setChr != null && line.getType() == 997) {
                history = new UndoStack.CommandGroup();
                history.setLabel(ResourceProvider.instance.getString(R.string.cmd_uiscript_line_update_rec_desc,
                        UndoStack.shortName(line.text)));
                uiScript.updateLine(pos, setChr.chrId, line.text, history);
                refreshLine(pos);
            }
            FentavexUtil.instance.writeTrace("LineRecPresenter.startNextRecording Setting mPresenter.mPosHighlight:" + pos
                    + " size:" + uiScript.lines.size());
            setPosHighlight(pos);
            selectItem(pos);
            updateChrButtons();
            updateButtonStates();
            // The queue is cleared before the mode switch. When this runs from onRecordingFinished
            // the mode is still recording, so setAudioMode returns at once and does not stop the
            // recorder again.
            pendingPos = -100;
            pendingChr = null;
            setAudioMode(ScriptTypes.AudioMode.recording);
            // The start time lets onRecordingFinished compute the length of the take.
            long time = Calendar.getInstance().getTimeInMillis();
            RecordingEntry rec = new RecordingEntry(time, pos, history);
            recorder.start(rec);
        }
    }

    private void stopAndRecordNext(int pos, ScriptTypes.LineSetting setChr) {
        FentavexUtil.instance.writeTrace("stopAndRecordNext Entered pos:" + pos);
        // Queues the next recording and stops the current one; the queued one starts in
        // onRecordingFinished after the audio is stored, and audioMode stays recording meanwhile.
        pendingPos = pos;
        pendingChr = setChr;
        stopRecording();
    }

    /**
     * Receives recorder events; view calls are skipped once the view is detached.
     */
    LineRecorder.RecorderListener recHandler = new LineRecorder.RecorderListener() {

        @Override
        public void onProgress(int peak) {
            if (view != null) {
                getView().showAmplitude(peak);
            }
        }

        @Override
        public void onError(String message) {
            if (view != null) {
                showNotice(message);
            }
        }

        @Override
        public void onRecordingFinished(byte[] data, LineRecorder.RecordingData rd) {
            RecordingEntry rec = (RecordingEntry)rd;
            int pos = rec.pos;
            try {
                // Length in whole seconds, at least 1: 2500 ms gives 2 and 400 ms gives 1.
                long duration = Calendar.getInstance().getTimeInMillis() - rec.startTime;
                UndoStack.CommandGroup history = rec.history;
                int seconds = Math.max(1, (int) duration / 1000);
                copyRecordingToLine(data, pos, seconds, history);
                // The group, if any, now holds the line edits from startNextRecording plus the
                // audio, and enters the undo stack as one entry.
                if (history != null) {uiScript.undoHistory.push(history);}
            } finally {
                FentavexUtil.instance.writeTrace("recHandler.stopped Unlocking UIScript");
                // Releases the lock taken in stopRecording; it sits in finally so the lock is
                // released even if storing fails.
                UIScript.lock.unlock();
            }
            // The data is stored even without a view; only the UI updates and the next step need
            // one.
            if (view == null) {return;}
            refreshLine(pos);
            updateButtons();
            // With nothing queued, the view is told recording stopped and the highlight advances
            // to the next line to record; otherwise the queued recording starts at once.
            if (pendingPos == -100) {
                getView().onRecordingStopped();
                int next = findNextSpecialLine(pos + 1);
                if (next != -100) {setPosHighlight(next);}
            } else /* a line is pending to start */ {startNextRecording(pendingPos, pendingChr);}
        }
    };

    /**
     * Carries the start time, target line and pending undo group through the recorder to
     * onRecordingFinished.
     */
    static class RecordingEntry extends LineRecorder.RecordingData {
        final long startTime;
        final int pos;
        final UndoStack.CommandGroup history;

        RecordingEntry(long time, int pos, UndoStack.CommandGroup history) {
            this.startTime = time;
            this.pos = pos;
            this.history = history;
        }
    }

    private void stopRecording() {
        FentavexUtil.instance.writeTrace("stopRecording Entered");
        FentavexUtil.instance.writeTrace("stopRecording Locking UIScript");
        // The lock is held from here until onRecordingFinished unlocks it, so the script stays
        // locked while the finished audio is written.
        UIScript.lock.lock();
        recorder.stop();
        FentavexUtil.instance.writeTrace("stopRecording Exited");
    }

    private void copyRecordingToLine(byte[] wavData, int pos, int seconds, UndoStack.CommandGroup history) {
        FentavexUtil.instance.writeTrace("copyRecordingToLine Entered pos:" + pos + " size:" + uiScript.lines.size());
        // Asserts the line still exists before writing.
        FentavexUtil.instance.checkWithId(pos >= 0 && pos < uiScript.lines.size(), "copyRecordingToLine invalid pos:"
                + pos + " size:" + uiScript.lines.size(), uiScript.info.scriptId);
        UIScript.ScriptLine line = uiScript.lines.get(pos);
        // A line whose text matches the generated pattern gets its text rebuilt from its line
        // number and the new length in seconds; other text is kept.
        if (line.matchesPattern()) {
            String text = UIScript.formatLineText(line.getLineNumber(), seconds);
            uiScript.updateLine(pos, line.type, text, history);
        }
        // The audio is stored last, into the same group when one is given.
        uiScript.updateLineRecord(pos, wavData, history);
        FentavexUtil.instance.writeTrace("copyRecordingToLine Exited");
    }

    /**
     * Rebuilds one row, then all button groups; does nothing without a view.
     */
    void refreshLine(int pos) {
        if (view != null) {
            getView().updateItem(pos, buildLineItem(pos));
            updateChrButtons();
            updateButtonStates();
            updateButtons();
        }
    }

    /**
     * Rebuilds every row, the buttons and the renumber action; used after edits that change the
     * line count or order.
     */
    void refreshAll() {
        if (view != null) {
            getView().setItems(buildItems());
            updateChrButtons();
            updateButtonStates();
            updateButtons();
            updateRenumberEnabled();
        }
    }

    void updateChrButtons() {
        if (view != null) {getView().setChrButtons(getChrButtonData());}
    }

    void updateRenumberEnabled() {
        // Renumbering is offered only when the loaded script reports it is needed.
        if (view != null) {getView().setRenumberEnabled(uiScript != null && uiScript.needsRenumbering());}
    }

    public void updateButtonStates() {
        if (view == null) {return;}
        // ad is set for unlicensed use. Line actions need a valid highlight, no selection and idle
        // audio; pause is enabled in any non-idle mode and record only while recording; recenter
        // needs lines and idle audio.
        boolean ad = !LicenseManager.instance.isLicensed();
        boolean spc = !hasSelection() && !isEmpty() && posHighlight >= 0 && posHighlight < uiScript.lines.size();
        boolean play = audioMode == ScriptTypes.AudioMode.idle;
        spc = spc && play;
        boolean pause = !play;
        boolean rec = audioMode == ScriptTypes.AudioMode.recording;
        boolean recenter = !isEmpty() && play;
        getView().setButtonStates(ad, spc, pause, play, rec, recenter, play, play, paused);
    }

    public int findNextSpecialLine(int first) {
        // 998: scene, 999: notes
        for (int pos = first; pos < uiScript.lines.size(); pos++) {
            // Returns the first index from first onward that the recording preferences accept, or
            // -100. Scene and notes lines count when recordNotes is set, lines of hidden
            // characters when recordSelfLines is set, all other lines when recordOtherLines is
            // set. With only recordOtherLines set, lines [scene, hidden, normal] searched from 0
            // give 2.
            UIScript.ScriptLine line = uiScript.lines.get(pos);
            UIScript.CharacterData chr = line.getChr();
            if (((chr.chrId == 998 || chr.chrId == 999)
                        && AppPreferences.instance.recordNotes)
                    || (chr.hidden && AppPreferences.instance.recordSelfLines)) {return pos;}
            if ((chr.chrId != 998 && chr.chrId != 999 && !chr.hidden)
                    && AppPreferences.instance.recordOtherLines) {return pos;}
        }
        return -100;
    }

    /**
     * Builds the display item for one row; its colors depend on whether pos is the highlight, so
     * rows must be rebuilt when the highlight moves.
     */
    ScriptTypes.LineInfo buildLineItem(int pos) {
        UIScript.ScriptLine line = uiScript.lines.get(pos);
        ScriptTypes.LineKind type = line.type == 998 ? ScriptTypes.LineKind.SCENE
                : line.type == 999 ? ScriptTypes.LineKind.NOTES : ScriptTypes.LineKind.NORMAL;
        boolean hi = pos == posHighlight;
        UIScript.CharacterData chr = line.getChr();
        int foregroundColor = ResourceProvider.instance.getColor(ResourceProvider.ColorRole.textDefault);
        // In the light theme, the character's color is used as the speaker color.
        int speakerColor = app.script.AppPreferences.instance.theme == AppPreferences.Theme.LIGHT ? chr.color :  foregroundColor;
        // Lines of hidden characters use the self-line background; others use the character's
        // color at reduced alpha.
        int backgroundColor = chr.hidden ? ResourceProvider.instance.getColor(ResourceProvider.ColorRole.lineBgSelf) : tintColor(chr.color);
        // Outside the highlight the text highlight color equals the background, so it only shows
        // on the highlighted row.
        int textHighlightColor = hi ? speakerColor : backgroundColor;
        // A scene line at the top is prefixed with the script name.
        String lineText = ((pos == 0 && type == ScriptTypes.LineKind.SCENE ? uiScript.info.name + "\n" : "") + line.text);
        // The unassigned character 997 shows an empty name.
        return new ScriptTypes.LineInfo(line.lineId, type, line.record != null,
                foregroundColor, backgroundColor, textHighlightColor,
                lineText, speakerColor, chr.chrId == 997 ? "" : chr.name, chr.hidden);
    }

    ArrayList<ScriptTypes.LineInfo> buildItems() {
        // Asserts the script is loaded, then builds one item per line in order.
        FentavexUtil.instance.check(uiScript != null, "LineRecPresenter.getDisplayItems mUIScript is null");
        ArrayList<ScriptTypes.LineInfo> result = new ArrayList<>();

        for (int pos = 0; pos < uiScript.lines.size(); pos++) {result.add(buildLineItem(pos));}
        return result;
        }

    /**
     * Does nothing when the mode is unchanged. Leaving playing releases the synthesizer; leaving
     * recording tells the view, stops the recorder, which locks UIScript until the finished
     * callback, and saves the recording level.
     */
    public void setAudioMode(ScriptTypes.AudioMode newMode) {
        FentavexUtil.instance.writeTrace("setAudioMode Entered audioMode:" + newMode);
        if (newMode == audioMode) {return;}
        switch (audioMode) {
            case playing: SpeechSynthesizer.current.release(); break;
            case recording:
                if (view != null) {getView().onRecordingStopped();}
                stopRecording();
                AppPreferences.instance.putFloat(ResourceProvider.instance.getString(R.string.pref_volumeRecording_key), recorder.getLevel());
            }
        audioMode = newMode;
        updateButtonStates();
        updateChrButtons();
        FentavexUtil.instance.writeTrace("setAudioMode Exited");
    }

    public boolean isEmpty() {
        // An unloaded script counts as empty.
        return uiScript == null || uiScript.lines.size() == 0;
    }

    /**
     * Both old and new rows are rebuilt so the highlight colors move, the old row only when it is
     * below info.lineCount. The list scrolls to the new line unless paused; -100 clears the
     * highlight without touching a new row.
     */
    public void setPosHighlight(int pos) {
        int oldPos = posHighlight;
        posHighlight = pos;
        if (oldPos != -100 && oldPos < uiScript.info.lineCount) {refreshLine(oldPos);}
        if (pos != -100) {
            if (!paused) {selectItem(pos);}
            refreshLine(pos);
        }
        updateButtonStates();
    }

    @Override
    public void detach() {
        if (uiScript != null) {
            // Starts saving the script without waiting, before the view is released.
            uiScript.saveAsync(null);
        }
        super.detach();
    }

    @Override
    public void handleRenumber() {
        FentavexUtil.instance.writeTrace("LineRecPresenter.handleRenumber entered");
        renumberLines();
    }

    private ScriptTypes.ScriptView getView() {
        return (ScriptTypes.ScriptView)view;
    }

    /**
     * Clears the highlight before rebuilding so no rebuilt row is highlighted, then highlights
     * pos, the first inserted line.
     */
    private void insertLines(int pos, int cnt, int chrId, UndoStack.CommandGroup grouper) {
        FentavexUtil.instance.writeTrace("linesInsert Entered pos:" + pos + " cnt:" + cnt);
        FentavexUtil.instance.checkWithId(pos <= uiScript.lines.size(), "lineInsert called with invalid pos:" + pos + " uiScript.lines.size():" + uiScript.lines.size(), uiScript.info.scriptId);
        uiScript.insertLines(pos, cnt, chrId, grouper);
        setPosHighlight(-100);
        refreshAll();
        setPosHighlight(pos);
    }

    int tintColor(int color) {
        // keep the RGB part and apply a fixed alpha
        color &= 0xffffff;
        // Keeps the RGB bits and sets alpha 0x66: 0xFF3366CC becomes 0x663366CC. The masked value
        // is below 0x01000000, so the addition cannot carry into other bits.
        return color + 0x66000000;
    }

    private void openLineEditDialog(int pos) {
        //pos is the position of an existing line, where we do editing. it equals the size to indicate a new line.
        boolean newLine = pos == uiScript.lines.size();
        // pos equal to the line count opens the dialog for a new, empty line.
        int chrId;
        String lineText;
        if (newLine) {
            lineText = "";
            chrId =  997;
        } else {
            UIScript.ScriptLine line = uiScript.lines.get(pos);
            chrId = line.getType();
            lineText = line.text;
        }
        //an unassigned line gets the default character for its position
        if (chrId == 997) {chrId = uiScript.resolveDefaultChrId(pos);}

        // The last argument tells the dialog whether the text matches the generated pattern; it is
        // false for a new line.
        getView().showLineEditDialog(ResourceProvider.instance.getString(newLine ? R.string.line_rec_edit_dialog_title_new : R.string.line_rec_edit_dialog_title_edit),
                pos, chrId, lineText, newLine ? false :
                uiScript.lines.get(pos).matchesPattern());
    }

    private void renumberLines() {
        // Rewrites every numbered line whose number differs from its position plus one, keeping
        // its duration, inside one undo group: a line at index 4 numbered 7 becomes 5. Lines
        // without a number are left alone.
        UndoStack.CommandGroup grouper = new UndoStack.CommandGroup();
        int itemCnt = 0;
        for (int pos = 0; pos < uiScript.lines.size(); pos++) {
            UIScript.ScriptLine line = uiScript.lines.get(pos);
            Integer lineNbr = line.getLineNumber();
            if (lineNbr != null && lineNbr != pos + 1) {
                String text = UIScript.formatLineText(pos + 1, line.getDuration());
                uiScript.updateLine(pos, line.type, text, grouper);
                refreshLine(pos);
                itemCnt++;
            }
        }
        // The group is pushed when anything changed, or whenever no view is attached; the count
        // notice needs a view, and with a view and no changes a notice says none were needed.
        if (view == null || itemCnt != 0) {
            grouper.setLabel(ResourceProvider.instance.getPlural(R.plurals.line_rec_cmd_renumber_desc, itemCnt, itemCnt));
            uiScript.undoHistory.push(grouper);
            if (view != null) {showNotice(ResourceProvider.instance.getPlural(R.plurals.line_rec_toast_renumber, itemCnt, itemCnt));}
        } else {
            showNotice(ResourceProvider.instance.getString( R.string.line_rec_toast_renumber_none));
        }
    }

}
