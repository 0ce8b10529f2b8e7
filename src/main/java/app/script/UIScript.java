/*
 * Keeps scripts in memory and turns every edit into an undoable command. A static list of
 * ScriptEntry objects is filled from ScriptDb, and each entry builds its UIScript, with its lines
 * and characters, only when it is first requested. Changes to the script list go through the
 * shared history stack. Changes to lines, characters and names go through each script's own
 * undoHistory. Commands set dirty flags, and saveToDatabase later writes only the flagged rows
 * inside one transaction. Loading, saving and deleting records can also be queued on a lazily
 * built MessageQueue, which reports back through MessageHandler callbacks. initialize must run
 * first, because it compiles linePattern and fills the script list.
 */
package app.script;

import android.os.SystemClock;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// In memory representation of the script
public class UIScript implements Cloneable {

    /**
     * Compiled in initialize from a string resource; it stays null until then. getLineNumber reads
     * group 1 as the line number and getDuration reads group 2 as an optional duration, both
     * through find, so a match may sit anywhere in the text.
     */
    static private Pattern linePattern;
    /**
     * One stack shared by every script, for changes to the script list (create, delete, move);
     * edits inside a script go to that script's undoHistory instead.
     */
    public static final UndoStack history = new UndoStack();
    /**
     * A single non-fair reentrant lock, shared by all instances because it is static.
     */
    public static Lock lock = new ReentrantLock(false);

    public final ScriptInfo info;
    /**
     * Lines in display order; a line's index here is the position that saveToDatabase writes with
     * its row.
     */
    public ArrayList<ScriptLine> lines;
    /**
     * Characters in display order; as with lines, each index is written to the database as that
     * character's position.
     */
    public ArrayList<ScriptCharacter> chars;
    public UndoStack undoHistory;
    /**
     * Highest character id seen or handed out; it starts at 999, so nextChrId gives 1000 or more
     * and stays clear of the reserved ids 996 to 999.
     */
    private int lastChrId;
    /**
     * Highest line id seen or handed out; it starts at 0, so the first line of an empty script
     * gets id 1.
     */
    private int lastLineId;

    /**
     * Null until loadScripts runs; the order of this list is the order saveScriptOrder stores.
     */
    private static ArrayList<ScriptEntry> scripts = null;
    static private MessageQueue.MessageHandler currentCallback = null;
    /**
     * Built on first use by ensureHandler and then reused for every queued request.
     */
    private static MessageQueue handler;
    /**
     * Starts at 99, so on an empty database the first script created gets id 100.
     */
    static private int lastScriptId;

    /**
     * Compares names ignoring case; sortChrs uses it.
     */
    private final Comparator<ScriptCharacter> nameComparator = (s1, s2) -> s1.name.compareToIgnoreCase(s2.name);

    /**
     * Reads this script's characters and lines from ScriptDb and advances both id counters past
     * the largest stored ids. For example, stored characters 998, 999 and 1003 leave lastChrId at
     * 1003, so the next new character gets 1004; stored line ids 5 and 9 make the next line id 10.
     */
    public UIScript(ScriptInfo info) {
        this.info = info;
        int scriptId = info.scriptId;

        this.lines = new ArrayList<>();
        this.chars = new ArrayList<>();
        this.undoHistory = new UndoStack();

        // The local arrays shadow the fields of the same names, which is why the fields are
        // reached through this.
        CharacterData[] chars = ScriptDb.instance.getChrs(scriptId);
        lastChrId = 999;
        for(CharacterData chr: chars) {
            this.chars.add(new ScriptCharacter(chr));
            lastChrId = Math.max(lastChrId, chr.chrId);
        }

        LineData[] lines = ScriptDb.instance.loadLines(scriptId, true);
        lastLineId = 0;
        for(LineData line: lines) {
            ScriptLine scriptLine = new ScriptLine(line);
            this.lines.add(scriptLine);
            lastLineId = Math.max(lastLineId, scriptLine.lineId);
        }
    }

    /**
     * The pattern must be compiled before any line is parsed. Until loadScripts has run, scripts
     * is null and the static lookups throw a NullPointerException.
     */
    public static void initialize() {
        linePattern = Pattern.compile(ResourceProvider.instance.getString(R.string.uiscript_default_line_text_pattern));
        loadScripts();
    }

    /**
     * Scans the list for the id. On the first request it builds the UIScript from the database and
     * caches it in the entry, so later calls return the same object. Returns null when no entry
     * has the id. The scan does not stop at a match, so it always visits every entry. The work
     * runs on the calling thread; requestScript runs it on the queue instead.
     */
    static public UIScript getScript(int scriptId) {
        UIScript result = null;

        for(int i = 0; i < scripts.size(); i++) {
            ScriptEntry entry = scripts.get(i);
            if(entry.info.scriptId == scriptId) {
                FentavexUtil.instance.writeTrace("Getting script. scriptName:" + entry.info.name);
                if(entry.script == null) {
                    FentavexUtil.instance.writeTrace("Script not cached, reading database");
                    entry.script = new UIScript(entry.info);
                }

                result = entry.script;
            }
        }
        return result;
    }

    /**
     * Queues a message with what 1, the id in arg1 and the callback in obj. The handler then calls
     * getScript and hands the result, possibly null, to the callback in a new message with what 0.
     */
    static public void requestScript(int scriptId, MessageQueue.MessageHandler callback) {
        FentavexUtil.instance.writeTrace("Entered. scriptId:" + scriptId);
        ensureHandler();
        handler.enqueue(new MessageQueue.Message(1, scriptId, 0, callback));
    }

    /**
     * The returned list is new, but it holds the same ScriptInfo objects, so later renames show
     * through it.
     */
    static public ArrayList<ScriptInfo> listScripts() {
        ArrayList<ScriptInfo> result = new ArrayList<>();
        for(ScriptEntry entry: scripts)
            result.add(entry.info);

        return result;
    }

    /**
     * Looks up only the summary info and does not load the script's lines or characters.
     */
    static public ScriptInfo getScriptInfo(int scriptId) {
        ScriptInfo result = null;
        for(int i = 0; i < scripts.size(); i++) {
            ScriptInfo info = scripts.get(i).info;
            if(info.scriptId == scriptId) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Handles three message codes: 1 loads a script and answers the callback, 2 saves the script
     * held in a PendingCallback, and 3 deletes a script's database rows.
     */
    private static void ensureHandler() {
        if (handler == null) {
            handler = new MessageQueue(new MessageQueue.MessageHandler() {
                @Override
                public void handleMessage(MessageQueue.Message msg) {
                    MessageQueue.MessageHandler callback = null;
                    int scriptId = 0;

                    UIScript.currentCallback = null;
                    switch (msg.what) {
                        case 1: // Get script
                            callback = (MessageQueue.MessageHandler) msg.obj;
                            int scriptId2 = msg.arg1;
                            UIScript script = getScript(scriptId2);
                            if (callback != null) {
                                if (callback != currentCallback) {
                                    callback.handleMessage(new MessageQueue.Message(0, script));
                                }
                            }
                            break;
                        case 2: // Save script
                            // The save runs before the callback, so the callback sees a script
                            // whose dirty flags have already been cleared. It receives a copy of
                            // the queued message.
                            PendingCallback pc = (PendingCallback) msg.obj;
                            callback = pc.callback;
                            pc.script.saveToDatabase();
                            if (callback != null) {
                                if (callback != currentCallback) {
                                    callback.handleMessage(new MessageQueue.Message(msg));
                                }
                            }
                            break;
                        case 3: // Delete script
                            scriptId = msg.arg1;
                            // A script listed again by an undo or redo before this ran keeps its rows
                            if (getScript(scriptId) == null) {
                                ScriptDb.instance.deleteScripts(new Integer[] {scriptId});
                            }
                            break;
                        default:
                            // Reports any other code through check(false, ...) and does nothing
                            // else.
                            FentavexUtil.instance.check(false, "UIScript.handler Invalid what: " + msg.what);
                    }
                }
            });
        }
    }

    /**
     * Returns the position of the line with this id, or null when it is gone; saveToDatabase uses
     * it to match stored rows against current positions.
     */
    private Integer indexOfLineId(int lineId) {
        Integer result = null;
        for(int j = 0; j < this.lines.size(); j++) {
            ScriptLine line2 = this.lines.get(j);
            if(line2.lineId != lineId) continue;
            result = j;
            break;
        }
        return result;
    }

    /**
     * Pre-increments, so the returned id is one above the largest id used so far.
     */
    public int nextLineId() {
        return ++lastLineId;
    }

    /**
     * With a duration of 0 it uses the plain text resource. Any other duration uses the plural
     * resource, with the duration as the plural count and the line number and duration as format
     * arguments.
     */
    public static String formatLineText(int lineNumber, int duration) {
        String result;
        if(duration == 0)
            result = ResourceProvider.instance.getString(R.string.uiscript_default_line_text, lineNumber);
        else
            result = ResourceProvider.instance.getPlural(R.plurals.uiscript_default_line_text_duration,
                    duration, lineNumber, duration);

        return result;
    }

    /**
     * Lines whose text does not match linePattern give a null number and are skipped.
     */
    private boolean hasLineWithNumber(int pos) {
        boolean result = false;
        for(int i = 0; i < this.lines.size(); i++) {
            ScriptLine line = this.lines.get(i);
            Integer lineNumber = line.getLineNumber();
            if(lineNumber != null && lineNumber == pos) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Goes on the shared history stack; the move and the saved order both take effect at once.
     */
    static public void moveScripts(int from, int to, int len) {
        history.execute(new MoveScriptsAction(from, to, len));
    }

    /**
     * Only queues the deletion. The rows are removed later on the handler thread, and only if the
     * id is no longer listed by then.
     */
    static public void deleteScriptRecord(int scriptId) {
        FentavexUtil.instance.writeTrace("Entered");
        ensureHandler();
        handler.enqueue(new MessageQueue.Message(3, scriptId, 0, null));
    }

    /**
     * Compares by identity rather than by scriptId, so only the exact ScriptInfo object found in
     * the list counts as a match.
     */
    static public Integer indexOfScript(ScriptInfo info) {
        Integer result = null;
        for(int i = 0; i < scripts.size(); i++)
            if(scripts.get(i).info == info) {
                result = i;
                break;
            }
        return result;
    }

    static private int nextScriptId() {
        return ++lastScriptId;
    }

    /**
     * Takes the next id and builds the script; since the id is new, nothing is stored under it
     * yet. With addCharacters it adds the four reserved ids 998, 999, 996 and 997, each dirty; 996
     * is the only one created enabled. Running the InsertScriptAction adds the entry at pos,
     * writes the whole script to the database and saves the script order.
     */
    public static UIScript createScript(int pos, String scriptName, Locale locale, boolean addCharacters) {
        int scriptId = nextScriptId();
        ScriptInfo info = new ScriptInfo(scriptId, scriptName, locale, 0, 0);
        UIScript script = new UIScript(info);

        if(addCharacters) {
            script.chars.add(script.new ScriptCharacter(998, ScriptDb.DEFAULT_NAME_998,
                    FentavexUtil.colorForName(ScriptDb.DEFAULT_NAME_998),
                    false, null, SpeechSynthesizer.randomPitch(), SpeechSynthesizer.defaultSpeed(), false, true));
            script.chars.add(script.new ScriptCharacter(999, ScriptDb.DEFAULT_NAME_999,
                    FentavexUtil.colorForName(ScriptDb.DEFAULT_NAME_999),
                    false, null, SpeechSynthesizer.randomPitch(), SpeechSynthesizer.defaultSpeed(), false, true));
            script.chars.add(script.new ScriptCharacter(996, ScriptDb.DEFAULT_NAME_996,
                    FentavexUtil.colorForName(ScriptDb.DEFAULT_NAME_996),
                    false, null, SpeechSynthesizer.randomPitch(), SpeechSynthesizer.defaultSpeed(), true, true));
            script.chars.add(script.new ScriptCharacter(997, ScriptDb.DEFAULT_NAME_997,
                    FentavexUtil.colorForName(ScriptDb.DEFAULT_NAME_997),
                    false, null, SpeechSynthesizer.randomPitch(), SpeechSynthesizer.defaultSpeed(), false, true));
        }

        history.execute(new InsertScriptAction(pos, script));
        return script;
    }

    /**
     * Goes on the shared history stack; DeleteScriptsAction wraps one DeleteScriptAction for each
     * position.
     */
    public static void deleteScripts(int[] positions) {
        history.execute(new DeleteScriptsAction(positions));
    }

    private void insertChr(int pos, ScriptCharacter ch) {
        undoHistory.execute(new InsertChrAction(pos, ch));
    }

    /**
     * Entries start without a loaded UIScript. lastScriptId becomes the largest stored id, or 99
     * if that is larger.
     */
    private static void loadScripts() {
        ScriptInfo[] infos = ScriptDb.instance.getScripts();
        scripts = new ArrayList<>();
        lastScriptId = 99;
        for(ScriptInfo info: infos) {
            scripts.add(new ScriptEntry(info));
            lastScriptId = Math.max(lastScriptId, info.scriptId);
        }
    }

    /**
     * Returns the indexes of lines with type 998, the type that refreshLineNames treats as a
     * heading for the lines that follow it.
     */
    public Integer[] findSceneLines() {
        ArrayList<Integer> result = new ArrayList<>();
        for(int i = 0; i < this.lines.size(); i++) {
            ScriptLine line = this.lines.get(i);
            if(line.type == 998) {
                result.add(i);
            }
        }
        return result.toArray(new Integer[0]);
    }

    /**
     * Position 0 gives 998 and position 1 gives 999. For any other position the scan starts two
     * lines back, so the line directly before pos is never checked. It skips lines of type 997 and
     * takes the first other type. Example: at pos 5, if lines[3] has type 997 and lines[2] has
     * type 1004, the result is 1004. If every earlier line is 997, the result is 999. pos - 2 must
     * be a valid index in lines.
     */
    public int resolveDefaultChrId(int pos) {
        Integer result = null;
        switch(pos - 2) {
            case -2: // Pos is 0
                result = 998;
                break;
            case -1: // Pos is 1
                result = 999;
                break;
            default: // Use the type of the nearest preceding line that isn't 997
                for(int i = pos - 2; i >= 0; i--) {
                    int type = this.lines.get(i).getType();
                    if(type != 997) {
                        result = type;
                        break;
                    }
                }
                if(result == null)
                    result = 999;
                break;
        }
        return result;
    }

    public void insertLine(int pos, int type, String text) {
        InsertLineAction cmd = new InsertLineAction(pos, type, text);
        undoHistory.execute(cmd);
    }

    /**
     * With a parent group the command runs right away and is only recorded in the group; the
     * caller must push the group itself, as splitLine does. Without one it runs through
     * undoHistory.
     */
    public void insertLineInto(int pos, int type, String text, UndoStack.CommandGroup parent) {
        InsertLineAction cmd = new InsertLineAction(pos, type, text);
        if(parent != null) {
            cmd.execute();
            parent.add(pos, cmd);
        } else
            undoHistory.execute(cmd);
    }

    /**
     * Splits text at nCursor into two trimmed halves; nCursor must be between 0 and the text
     * length, or substring throws. Returns false, changing nothing, when either half is empty.
     * Example: with a character named Bob, text "Hi. Bob Fine" and nCursor 4, the first half is
     * "Hi." and the second becomes "Fine" with Bob's id as its type. If the second half were only
     * "Bob", the name is kept as text and the type comes from resolveDefaultChrId(pos + 1).
     */
    public boolean splitLine(int pos, int type, String text, int nCursor) {
        int pos2 = pos + 1;
        String secondLineText = text.substring(nCursor).trim();
        String firstLineText = text.substring(0, nCursor).trim();
        ScriptCharacter secondLineChr = null;
        for(int i = 0; i < this.chars.size(); i++) {
            ScriptCharacter chr = this.chars.get(i);
            // The comparison ignores case and the loop does not stop at a match, so when several
            // names prefix the text, the last matching character in chars wins.
            String cn = secondLineText.substring(0, Math.min(secondLineText.length(), chr.name.length()));
            if(!chr.name.equalsIgnoreCase(cn)) continue;
            secondLineChr = chr;
        }

        if(secondLineChr != null) { // We did find a name
            String nameless = secondLineText.substring(secondLineChr.name.length()).trim();
            if(nameless.trim().equals(""))
                secondLineChr = null;
            else
                secondLineText = nameless;
        }

        int secondLineType;
        secondLineType = secondLineChr != null ? secondLineChr.chrId : this.resolveDefaultChrId(pos2);
        if(firstLineText.trim().equals("") || secondLineText.trim().equals("")) {
            return false;
        }

        UndoStack.CommandGroup cmd = new UndoStack.CommandGroup();
        // When pos equals the line count, no line exists there yet, so the first half is inserted
        // rather than updated.
        if(pos < this.lines.size()) {
            this.updateLine(pos, type, firstLineText, cmd);
        } else
            this.insertLineInto(pos, type, firstLineText, cmd);
        this.insertLineInto(pos2, secondLineType, secondLineText, cmd);

        cmd.setLabel(ResourceProvider.instance.getString(R.string.cmd_uiscript_line_split_desc, UndoStack.shortName(text)));
        // Both steps have already run, so pushing only records the group; one undo then reverts
        // the whole split.
        this.undoHistory.push(cmd);
        return true;
    }

    public void updateLine(int pos, int type, String text, UndoStack.CommandGroup parent) {
        UpdateLineAction cmd = new UpdateLineAction(pos, type, text);
        if(parent != null) {
            cmd.execute();
            parent.add(pos, cmd);
        } else
            undoHistory.execute(cmd);
    }

    /**
     * A null record stands for removing the recording; UpdateRecordAction chooses its label from
     * that.
     */
    public void updateLineRecord(int pos, byte[] record, UndoStack.CommandGroup parent) {
        UpdateRecordAction cmd = new UpdateRecordAction(pos, record);
        if(parent != null) {
            cmd.execute();
            parent.add(pos, cmd);
        } else
            undoHistory.execute(cmd);
    }

    public void deleteLines(final int[] positions) {
        undoHistory.execute(new DeleteLinesAction(positions));
    }

    public void insertLines(int pos, int times, int type, UndoStack.CommandGroup parent) {
        InsertLinesAction cmd = new InsertLinesAction(pos, times, type);
        if(parent != null) {
            cmd.execute();
            parent.add(pos, cmd);
        } else
            undoHistory.execute(cmd);
    }

    public void moveLines(int from, int to, int len) {
        undoHistory.execute(new MoveLinesAction(from, to, len));
    }

    /**
     * Returns true as soon as a line whose text matches linePattern carries a number other than
     * its 1-based position. For example, a line at index 2 numbered 5 triggers it. Lines that do
     * not match are ignored.
     */
    public boolean needsRenumbering() {
        boolean result = false;
        for(int i = 0; i < this.lines.size(); i++) {
            ScriptLine line = this.lines.get(i);
            Integer lineNumber = line.getLineNumber();
            if(lineNumber == null || lineNumber == i + 1) continue;
            result = true;
            break;
        }
        return result;
    }

    public void deleteLineRecords(int[] positions) {
        undoHistory.execute(new DeleteRecordsAction(positions));
    }

    /**
     * The ScriptLine is built on the first execute and kept, so a redo puts back the same object
     * with the same lineId. Null text becomes the default numbered text: the number is pos + 1,
     * unless a line already has that number, in which case the new lineId is used. For example,
     * inserting at pos 3 when a line is already numbered 4 and the new id is 12 gives number 12.
     */
    public class InsertLineAction extends UndoStack.Command {
        final int pos;
        ScriptLine line = null;
        String text;
        final int type;

        InsertLineAction(int pos, int type, String text) {
            this.pos = pos;
            this.type = type;
            this.text = text;
        }

        @Override
        public void execute() {
            // Lines from pos on are about to move down one index, so their stored positions have
            // to be rewritten.
            for(int i = pos; i < UIScript.this.lines.size(); i++)
                UIScript.this.lines.get(i).dirty = true;

            if(this.line == null) {
                int lineId = UIScript.this.nextLineId();
                if(this.text == null) {
                    boolean hasLineWithPos = UIScript.this.hasLineWithNumber(this.pos + 1);
                    int defaultLineNumber = hasLineWithPos ? lineId : this.pos + 1;
                    this.text = UIScript.formatLineText(defaultLineNumber, 0);
                }

                this.line = new ScriptLine(lineId, this.type, this.text, null, null, true);
            }
            // Marked on a redo too, so a save that deleted its row after the undo inserts it again.
            this.line.dirty = true;

            UIScript.this.lines.add(this.pos, this.line);
            UIScript.this.info.lineCount++;
            UIScript.this.refreshLineNames();
        }

        @Override
        public String describe() {
            String normalizedText = UndoStack.shortName(this.text);
            String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_line_insert_desc, normalizedText);
            return result;
        }

        @Override
        public void undo() {
            // Removes by index, so undo expects the stack to restore the list to the state it had
            // right after execute.
            UIScript.this.lines.remove(this.pos);
            UIScript.this.info.lineCount--;
            UIScript.this.refreshLineNames();
            for(int i = pos; i < UIScript.this.lines.size(); i++)
                UIScript.this.lines.get(i).dirty = true;

        }
    }

    /**
     * Moves a block of len lines with the shared moveItems helper; undo calls it with from and to
     * swapped.
     */
    public class MoveLinesAction extends UndoStack.Command {
        final int from;
        final int to;
        final int len;

        MoveLinesAction(int from, int to, int len) {
            this.from = from;
            this.to = to;
            this.len = len;
        }

        private void setDirty() {
            // Marks from the lower of from and to through the higher plus len - 1. For example,
            // from 2, to 6 and len 3 marks indexes 2 to 8, the span whose stored positions may
            // have changed.
            for(int i = Math.min(this.from, this.to); i <= Math.max(this.from, this.to) + this.len - 1; i++) {
                UIScript.this.lines.get(i).dirty = true;
            }
        }

        @Override
        public void execute() {
            FentavexUtil.instance.moveItems(UIScript.this.lines, this.from, this.to, this.len);
            this.setDirty();
        }

        @Override
        public String describe() {
            String result = ResourceProvider.instance.getPlural(R.plurals.cmd_uiscript_lines_move_desc, this.len, this.len);
            return result;
        }

        @Override
        public void undo() {
            FentavexUtil.instance.moveItems(UIScript.this.lines, this.to, this.from, this.len);
            this.setDirty();
        }
    }

    /**
     * Builds one InsertLineAction for each of times consecutive positions, all with null text so
     * each gets its default numbered text. For example, from 4 and times 3 inserts at 4, 5 and 6.
     * Nothing runs until the group is executed.
     */
    public class InsertLinesAction extends UndoStack.CommandGroup {
        InsertLinesAction(int from, int times, int type) {
            for(int i = 0; i < times; i++) {
                this.add(from + i, new InsertLineAction(from + i, type, null));
            }

            this.setLabel(ResourceProvider.instance.getString(R.string.cmd_uiscript_lines_insert_desc, this.size()));
        }
    }

    /**
     * Execute and undo perform the same swap: the command's type and text trade places with the
     * line's, so after execute the command holds the previous values ready for undo.
     */
    class UpdateLineAction extends UndoStack.Command {
        final int pos;
        String text;
        int type;

        /**
         * type is unboxed into the int field type, so it must not be null.
         */
        UpdateLineAction(int pos, Integer type, String text) {
            this.pos = pos;
            this.type = type;
            this.text = text;
        }

        @Override
        public void execute() {
            this.swapLine();
        }

        @Override
        public String describe() {
            String normalizedText = UndoStack.shortName(this.text);

            String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_line_update_desc, normalizedText);
            return result;
        }

        @Override
        public void undo() {
            this.swapLine();
        }

        /**
         * Example: a line of type 1004 with text "A", swapped with a command holding 998 and
         * "Intro", becomes 998 with "Intro", and the command then holds 1004 and "A". Because
         * oldType is 998, the speaker names are refreshed.
         */
        void swapLine() {
            ScriptLine line = UIScript.this.lines.get(this.pos);
            line.dirty = true;
            int oldType = this.type;
            int newType = this.type = line.type;
            line.type = oldType;
            String oldText = this.text;
            this.text = line.text;
            line.text = oldText;

            // A 998 line changes the speaker names of the lines below it
            if(newType == 998 || oldType == 998)
                UIScript.this.refreshLineNames();
        }
    }

    /**
     * The label is fixed at construction from the line's current text. A null record picks the
     * delete label, otherwise the update label. As with UpdateLineAction, one swap serves both
     * execute and undo.
     */
    class UpdateRecordAction extends UndoStack.Command {
        final int pos;
        byte[] record;
        final String lineText;
        final String description;

        UpdateRecordAction(int pos, byte[] record) {
            this.pos = pos;
            this.record = record;
            lineText = UndoStack.shortName(UIScript.this.lines.get(pos).text);
            description = ResourceProvider.instance.getString(record == null ? R.string.cmd_uiscript_line_delete_rec_desc : R.string.cmd_uiscript_line_update_rec_desc, lineText);
        }

        @Override
        public void execute() {
            this.swapRecord();
        }

        @Override
        public String describe() {
            return this.description;
        }

        @Override
        public void undo() {
            this.swapRecord();
        }

        void swapRecord() {
            ScriptLine line = UIScript.this.lines.get(this.pos);
            line.dirty = true;
            byte[] oldRecord = this.record;
            this.record = line.record;
            line.record = oldRecord;
        }
    }

    /**
     * Reads positions from last to first and creates each command on the ScriptLine that sits at
     * that position now, so its undo puts back that very object.
     */
    public class DeleteLinesAction extends UndoStack.CommandGroup {
        DeleteLinesAction(int[] positions) {
            for(int i = positions.length - 1; i >= 0; i--) {
                int pos = positions[i];
                ScriptLine line = UIScript.this.lines.get(pos);
                this.add(pos, line.new DeleteLineAction(pos));
            }

            this.setLabel(ResourceProvider.instance.getPlural(R.plurals.cmd_uiscript_lines_delete_desc, positions.length, positions.length));
        }
    }

    /**
     * Skips lines without a recording. A line whose text matches linePattern also gets its text
     * reset to the default numbered text with the same number and a duration of 0. Then the record
     * is cleared. The label counts all the given positions, including the skipped ones.
     */
    public class DeleteRecordsAction extends UndoStack.CommandGroup {
        DeleteRecordsAction(int[] positions) {
            for(int i = 0; i < positions.length; ++i) {
                ScriptLine line = UIScript.this.lines.get(positions[i]);
                if(line.record == null) continue;
                if ( line.matchesPattern() ) {
                    // getLineNumber cannot be null here, because matchesPattern just matched the
                    // same pattern.
                    String text = formatLineText(line.getLineNumber(), 0);
                    this.add(positions[i],
                            new UpdateLineAction(positions[i], line.type, text));
                }
                this.add(positions[i], new UpdateRecordAction(positions[i], null));
            }

            this.setLabel(ResourceProvider.instance.getPlural(R.plurals.cmd_uiscript_recs_delete_desc, positions.length, positions.length));
        }
    }

    /**
     * Linear search by id; returns null when no character has it.
     */
    public ScriptCharacter getChr(int chrId) {
        ScriptCharacter result = null;
        for(ScriptCharacter chr: this.chars)
        {
            if(chr.chrId == chrId) {
                result = chr;
                break;
            }
        }
        return result;
    }

    /**
     * The save runs later on the handler thread. The callback, if any, is called after the save
     * with a copy of the queued message.
     */
    public void saveAsync(MessageQueue.MessageHandler callback) {
        FentavexUtil.instance.writeTrace("Entered");
        UIScript.ensureHandler();
        PendingCallback pc = new PendingCallback(this, callback);
        handler.enqueue(new MessageQueue.Message(2, 0, 0, pc));
    }

    public void saveToDatabase() {
        int scriptId = this.info.scriptId;
        ScriptDb.instance.beginTransaction();
        boolean insert = false;

        // Insert or update the script record.
        ScriptInfo info = ScriptDb.instance.getScript(scriptId);
        if(info == null)
        {
            insert = true;
            ScriptDb.instance.insertScript(scriptId, this.info.name, this.info.locale);
            // The row was just written with the current name and locale, so the update below is
            // skipped.
            this.info.dirty = false;
        }

        if(this.info.dirty) {
            ScriptDb.instance.updateScript(scriptId, this.info.name, this.info.locale);
            this.info.dirty = false;
        }

        // Insert characters that are new to the database.
        ScriptDb db = ScriptDb.instance;
        for(int index = 0; index < this.chars.size(); index++) {
            ScriptCharacter chr = this.chars.get(index);
            // A character inserted here has its dirty flag cleared, so the update pass further
            // down leaves it alone even though getChrs now returns its row.
            if(insert || chr.dirty) {
                if(!db.hasChr(scriptId, chr.chrId)) {
                    db.insertCharacter(scriptId, chr.chrId, index, chr.name, chr.color, chr.localizedNames,
                            chr.pitch, chr.speed, chr.hidden, chr.enabled);
                    chr.dirty = false;
                }
            }
        }

        // Delete stored lines that are gone, update the dirty ones.
        final LineData[] existingLines = db.loadLines(scriptId, false);
        for(LineData existingLine: existingLines) {
            Integer index = this.indexOfLineId(existingLine.lineId);
            if(index == null) {
                db.deleteLine(scriptId, existingLine.lineId);
            } else {
                ScriptLine line = this.lines.get(index);
                if(line.dirty) {
                    db.updateLineRow(scriptId, line.lineId, index, line.getType(), line.text);
                    byte[] record = line.record;
                    if(record == null)
                        db.deleteLineRecord(scriptId, line.lineId);
                    else
                        db.updateLineRecord(scriptId, line.lineId, record);
                    line.dirty = false;
                }
            }
        }

        for(int index = 0; index < this.lines.size(); index++) {
            ScriptLine line = this.lines.get(index);
            // When the script row was new, every line is inserted regardless of its flag.
            if(insert || line.dirty) {
                db.insertLineRow(scriptId, line.lineId, index, line.getType(), line.text);
                byte[] record = line.record;
                if(record != null)
                    db.updateLineRecord(scriptId, line.lineId, record);
                line.dirty = false;
            }
        }

        // Delete stored characters that are gone, update the dirty ones.
        final CharacterData[] existingChrs = db.getChrs(scriptId);
        for(CharacterData existingChr: existingChrs) {
            Integer index = this.indexOfChrId(existingChr.chrId);
            if(index == null) {
                db.deleteCharacter(scriptId, existingChr.chrId);
            } else {
                ScriptCharacter chr = this.chars.get(index);
                if(chr.dirty) {
                    FentavexUtil.instance.writeTrace("Updating chrId:" + chr.chrId + " " + chr.name);
                    db.updateCharacter(scriptId, chr.chrId, index, chr.name, chr.color, chr.localizedNames, chr.pitch, chr.speed, chr.hidden, chr.enabled);
                    chr.dirty = false;
                }
            }
        }

        ScriptDb.instance.commitTransaction();

        // The counters are set from the list sizes, replacing the running counts that the commands
        // kept.
        this.info.lineCount = this.lines.size();
        this.info.chrCount = this.chars.size();
    }

    /**
     * Compares by identity, not by id or name.
     */
    public Integer indexOfChr(ScriptCharacter chr) {
        Integer result = null;
        for(int i = 0; i < this.chars.size(); i++)
            if(this.chars.get(i) == chr) {
                result = i;
                break;
            }

        return result;
    }

    public Integer indexOfChrId(int chrId) {
        Integer result = null;
        for(int i = 0; i < this.chars.size(); i++)
            if(this.chars.get(i).chrId == chrId) {
                result = i;
                break;
            }

        return result;
    }

    /**
     * Pre-increments from lastChrId, which is at least 999, so each new id is 1000 or more.
     */
    public int nextChrId() {
        return ++this.lastChrId;
    }

    /**
     * The command renames the script at position pos in the static list, whichever script this is;
     * without a parent it is recorded on this script's undoHistory.
     */
    public void renameScript(int pos, String name, Locale locale, UndoStack.CommandGroup parent) {
        ScriptInfo.RenameScriptAction cmd = new ScriptInfo.RenameScriptAction(pos, name, locale);
        if(parent != null) {
            cmd.execute();
            parent.add(pos, cmd);
        } else
            undoHistory.execute(cmd);
    }

    /**
     * The new character gets a fresh id, a color derived from its name and a random pitch. It
     * starts visible, enabled and dirty, so the next save inserts it. The returned object is the
     * one placed in chars.
     */
    public ScriptCharacter addChr(int pos, String speakerName) {
        int chrId = this.nextChrId();
        int color = FentavexUtil.colorForName(speakerName);
        ScriptCharacter chr = this.new ScriptCharacter(chrId, speakerName, color, false, null,
                SpeechSynthesizer.randomPitch(), SpeechSynthesizer.defaultSpeed(), true, true);
        this.insertChr(pos, chr);

        return chr;
    }

    public boolean hasChrName(String name) {
        return this.isChrNameTaken(name, null);
    }

    /**
     * exclude is compared by identity, so a character being renamed does not clash with its own
     * current name; matching ignores case.
     */
    public boolean isChrNameTaken(String name, ScriptCharacter exclude) {
        boolean result = false;
        for(ScriptCharacter chr: this.chars)
            if(chr != exclude && chr.name.equalsIgnoreCase(name)) {
                result = true;
                break;
            }

        return result;
    }

    void refreshLineNames() {
        String scene = "Scene";
        String speaker = scene;
        for(int i = 0; i < this.lines.size(); i++) {
            ScriptLine line = this.lines.get(i);
            if(line.type == 998) speaker = line.text;
            line.speaker = speaker;
        }
    }

    public void updateChr(int pos, String name, int color, LocalizedNames names, int pitch, int speed, boolean hidden, boolean enabled, UndoStack.CommandGroup parent) {
        UpdateChrAction cmd = new UpdateChrAction(pos, name, color, names, pitch, speed, hidden, enabled);
        if(parent != null) {
            cmd.execute();
            parent.add(pos, cmd);
        } else
            undoHistory.execute(cmd);
    }

    /**
     * Changes the flag directly, outside undoHistory; the dirty mark makes the next save write it.
     */
    public void setChrHidden(int pos, boolean hidden) {
        CharacterData ch = this.chars.get(pos);
        ch.hidden = hidden;
        ch.dirty = true;
    }

    public void setChrEnabled(int pos, boolean enabled) {
        CharacterData ch = this.chars.get(pos);
        ch.enabled = enabled;
        ch.dirty = true;
    }

    public void deleteChrs(final int[] positions) {
        undoHistory.execute(new DeleteChrsAction(positions));
    }

    // 997 comes first, then document order; 996 is appended last.
    public ScriptCharacter[] getChrsSorted(Boolean includeSystem, String newChrName) {
        ArrayList<ScriptCharacter> copy = new ArrayList<>();

        // Optionally add the new-character entry
        if(newChrName != null && !newChrName.equals(""))
            copy.add(new ScriptCharacter(-2, newChrName, 0x00000000, false, null,
                    SpeechSynthesizer.randomPitch(), SpeechSynthesizer.defaultSpeed(), true, true));

        ScriptCharacter otherChr = null;
        for(final ScriptCharacter chr: this.chars) {
            // With includeSystem false, every id below 1000 is dropped, 996 to 999 included; an
            // unboxed null for includeSystem would throw.
            if(!includeSystem && chr.chrId < 1000) continue;
            if(chr.chrId == 996) {
                otherChr = chr;
                continue;
            }

            copy.add(chr);
        }

        // The order key is each character's index in this shallow copy of chars. Example: chars
        // 998, 1001, 997, 996, 1000 with includeSystem true and new name "X" gives 997, X, 998,
        // 1001, 1000, and then 996 last.
        final ArrayList<ScriptCharacter> originalList = (ArrayList<ScriptCharacter>) this.chars.clone();
        // The new-character entry (id -2) is not in originalList, so indexOf gives -1 and it sorts
        // ahead of every listed character but after 997.
        Collections.sort(copy, (s1,s2) -> {
            if(s1.chrId == 997) return -1;
            if(s2.chrId == 997) return 1;
            return originalList.indexOf(s1) - originalList.indexOf(s2);
        });
        if(otherChr != null)
            copy.add(otherChr);
        return copy.toArray(new ScriptCharacter[0]);
    }

    public void moveChrs(int from, int to, int len) {
        undoHistory.execute(new MoveChrsAction(from, to, len));
    }

    /**
     * When no character has hidden set, sets hidden and enabled on the non-reserved character with
     * the most lines. Because the comparison is strictly greater, a tie goes to the one that comes
     * earlier in chars. Nothing changes when there are no such characters.
     */
    void ensureDefaultChr() {

        boolean hasHidden = false;

        int mostLinesIndex = -1;
        int mostLines = -1;

        for(int i = 0; i < chars.size(); i++) {
            ScriptCharacter chr = chars.get(i);
            if(chr.hidden)
                hasHidden = true;
            boolean isPlayableCharacter = !(chr.chrId == 999 || chr.chrId == 998 || chr.chrId == 997 || chr.chrId == 996);
            // countLines scans every line, so this loop takes time proportional to characters
            // times lines.
            int chrLineCount = chr.countLines();
            if(isPlayableCharacter) {
                if(chrLineCount > mostLines) {
                    mostLinesIndex = i;
                    mostLines = chrLineCount;
                }
            }
        }

        // If no character is marked, mark the playable one with the most lines
        if(!hasHidden)
            if(mostLinesIndex > -1) {
                ScriptCharacter first = chars.get(mostLinesIndex);
                first.hidden = true;
                first.enabled = true;
            }
    }

    /**
     * Reorders chars in place by name, ignoring case, outside undoHistory; Collections.sort is
     * stable, so equal names keep their relative order.
     */
    void sortChrs() {
        Collections.sort(this.chars, this.nameComparator);
    }

    /**
     * Swaps all eight settings between the command and the character, so execute and undo share
     * one method. describe reads the stored name, which after execute is the previous name.
     */
    class UpdateChrAction extends UndoStack.Command {
        final int pos;
        String name;
        int color;
        LocalizedNames localizedNames;
        int pitch;
        int speed;
        boolean hidden;
        boolean enabled;

        UpdateChrAction(int pos, String name, int color, LocalizedNames localizedNames, int pitch, int speed, boolean hidden, boolean enabled) {
            this.pos = pos;
            this.name = name;
            this.color = color;
            this.localizedNames = localizedNames;
            this.pitch = pitch;
            this.speed = speed;
            this.hidden = hidden;
            this.enabled = enabled;
        }

        @Override
        public void execute() {
            this.swapChr();
        }

        @Override
        public String describe() {
            String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_chr_update_desc, name);
            return result;
        }

        @Override
        public void undo() {
            this.swapChr();
        }

        void swapChr() {
            ScriptCharacter ch = UIScript.this.chars.get(this.pos);
            ch.dirty = true;
            String oldname = this.name;
            this.name = ch.name;
            ch.name = oldname;
            int oldColor = this.color;
            this.color = ch.color;
            ch.color = oldColor;
            LocalizedNames oldLocalizedNames = this.localizedNames;
            this.localizedNames = ch.localizedNames;
            ch.localizedNames = oldLocalizedNames;
            int oldPitch = this.pitch;
            this.pitch = ch.pitch;
            ch.pitch = oldPitch;
            int oldSpeed = this.speed;
            this.speed = ch.speed;
            ch.speed = oldSpeed;
            boolean oldHidden = this.hidden;
            this.hidden = ch.hidden;
            ch.hidden = oldHidden;
            boolean oldEnabled = this.enabled;
            this.enabled = ch.enabled;
            ch.enabled = oldEnabled;
        }
    }

    /**
     * Appends chr to the end of chars; pos only sets where the dirty marking starts. Undo removes
     * the object by identity and lowers chrCount.
     */
    public class InsertChrAction extends UndoStack.Command {
        final int pos;
        final ScriptCharacter chr;

        InsertChrAction(int pos, ScriptCharacter chr) {
            this.pos = pos;
            this.chr = chr;
        }

        @Override
        public void execute() {
            this.chr.dirty = true;
            UIScript.this.chars.add(this.chr);
            UIScript.this.info.chrCount++;
            for(int i = this.pos + 1; i < UIScript.this.chars.size(); i++)
                UIScript.this.chars.get(i).dirty = true;

        }

        @Override
        public String describe() {
            String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_chr_insert_desc, this.chr.name);
            return result;
        }

        @Override
        public void undo() {
            UIScript.this.chars.remove(this.chr);
            UIScript.this.info.chrCount--;
        }
    }

    /**
     * Reads positions from the end, like DeleteLinesAction, and builds each command on the
     * character currently at that position.
     */
    public class DeleteChrsAction extends UndoStack.CommandGroup {
        DeleteChrsAction(int[] positions) {
            for(int i = positions.length - 1; i >= 0; --i) {
                int position = positions[i];
                ScriptCharacter chr = UIScript.this.chars.get(position);
                this.add(position, chr.new DeleteCharacterAction(position));
            }

            this.setLabel(ResourceProvider.instance.getString(R.string.cmd_uiscript_chrs_delete_desc, this.size()));
        }
    }

    /**
     * After moving the block, marks every character from the lower of from and to through the end
     * of the list, so their stored positions are rewritten.
     */
    public class MoveChrsAction extends UndoStack.Command {
        final int from;
        final int to;
        final int len;

        MoveChrsAction(int from, int to, int len) {
            this.from = from;
            this.to = to;
            this.len = len;
        }

        @Override
        public void execute() {
            FentavexUtil.instance.moveItems(UIScript.this.chars, this.from, this.to, this.len);
            for(int i = Math.min(this.from, this.to); i < UIScript.this.chars.size(); i++)
                UIScript.this.chars.get(i).dirty = true;
        }

        @Override
        public String describe() {
            String result = ResourceProvider.instance.getPlural(R.plurals.cmd_uiscript_chrs_move_desc, this.len, this.len);
            return result;
        }

        @Override
        public void undo() {
            FentavexUtil.instance.moveItems(UIScript.this.chars, this.to, this.from, this.len);
            for(int i = Math.min(this.from, this.to); i < UIScript.this.chars.size(); i++)
                UIScript.this.chars.get(i).dirty = true;
        }
    }

    /**
     * Bound to its UIScript so it can count that script's lines and read its locale.
     */
    public class ScriptCharacter extends CharacterData implements Cloneable {
        public ScriptCharacter(int id, String name, int color, boolean hidden, LocalizedNames localizedIds, int pitch, int speed, boolean enabled, boolean dirty) {
            super(id, name, color, hidden, localizedIds, pitch, speed, enabled, dirty);
        }

        ScriptCharacter(CharacterData chr) {
            this(chr.chrId, chr.name, chr.color, chr.hidden, chr.localizedNames, chr.pitch, chr.speed, chr.enabled, chr.dirty);
        }

        /**
         * Counts the lines whose type equals this character's id; a line's type is the id of the
         * character that speaks it, as ScriptLine.getChr shows.
         */
        public int countLines() {
            int result = 0;
            for(int j = 0; j < UIScript.this.lines.size(); j++) {
                ScriptLine line = UIScript.this.lines.get(j);
                if(line.type != this.chrId) continue;
                ++result;
            }
            return result;
        }

        /**
         * CharacterData.clone copies localizedNames deeply; the copy is wrapped in a new
         * ScriptCharacter bound to the same enclosing UIScript as this one.
         */
        @Override
        public ScriptCharacter clone() throws CloneNotSupportedException {
            CharacterData clonedChr = super.clone();
            ScriptCharacter result = new ScriptCharacter(clonedChr);
            return result;
        }

        /**
         * Removes the character at pos. The characters after it shift up one index and are marked
         * so their positions are rewritten.
         */
        class DeleteCharacterAction extends UndoStack.Command {
            int pos;
            String name;

            DeleteCharacterAction(int pos) {
                // A character that still has lines is reported through checkWithId, but the
                // command is still built.
                if(ScriptCharacter.this.countLines() != 0)
                    FentavexUtil.instance.checkWithId(false, "Attempt to delete character with lines. pos:" + pos + " name:" + ScriptCharacter.this.name, UIScript.this.info.scriptId);
                this.pos = pos;
                this.name = ScriptCharacter.this.name;
            }

            @Override
            public void execute() {
                UIScript.this.chars.remove(this.pos);
                UIScript.this.info.chrCount--;
                for(int i = this.pos; i < UIScript.this.chars.size(); i++) {
                    UIScript.this.chars.get(i).dirty = true;
                }
            }

            @Override
            public String describe() {
                String normalizedSpeakerName = UndoStack.shortName(this.name);
                String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_chr_delete_desc, normalizedSpeakerName);
                return result;
            }

            @Override
            public void undo() {
                // Undo puts back the same object, so its chrId and settings survive. It and the
                // characters after it are marked, so its row is inserted again and their
                // positions rewritten.
                UIScript.this.chars.add(this.pos, ScriptCharacter.this);
                UIScript.this.info.chrCount++;
                for(int i = this.pos; i < UIScript.this.chars.size(); i++) {
                    UIScript.this.chars.get(i).dirty = true;
                }
            }
        }

        // Voice stored for the current language; picks one for the script locale if none is stored or found.
        public SpeechSynthesizer.Voice2 getVoice() {
            SpeechSynthesizer.Voice2 result = null;
            // The key compared with each entry's language field is the TTS engine setting, so each
            // engine keeps its own voice code. A stored code that findVoice cannot resolve is
            // replaced by a voice picked for the script locale, and the character is marked dirty
            // so the next save stores it.
            String language = ChrPrefs.instance.getTtsEngine();
            for(LocalizedName localizedName: this.localizedNames) {
                if(!localizedName.language.equals(language)) continue;
                result = SpeechSynthesizer.current.findVoice(localizedName.value);
                if(result == null) {
                    result = SpeechSynthesizer.current.pickVoice(UIScript.this.info.locale);
                    this.localizedNames.setLocalized(result.voiceCode);
                    this.dirty = true;
                }
                return result;
            }
            result = SpeechSynthesizer.current.pickVoice(UIScript.this.info.locale);
            this.localizedNames.setLocalized(result.voiceCode);
            this.dirty = true;

            return result;
        }
    }

    /**
     * Plain data holder for a character row. A null localizedNames becomes an empty list, and
     * dirty means changed since the last save.
     */
    public static class CharacterData implements Cloneable {
        public int chrId;
        public String name;
        public int color;
        public boolean hidden;
        public LocalizedNames localizedNames;
        public int pitch;
        public int speed;
        public boolean enabled;
        public boolean dirty;

        CharacterData(int id, String name, int color, boolean hidden, LocalizedNames localizedNames, int pitch, int speed, boolean enabled, boolean dirty) {
            this.chrId = id;
            this.name = name;
            this.color = color;
            this.hidden = hidden;
            this.localizedNames = localizedNames == null ? new LocalizedNames() : localizedNames;
            this.pitch = pitch;
            this.speed = speed;
            this.enabled = enabled;
            this.dirty = dirty;
        }

        @Override
        public CharacterData clone() throws CloneNotSupportedException {
            CharacterData result = (CharacterData) super.clone();
            // Object.clone copies fields shallowly, so the names list is cloned separately to keep
            // the copy from sharing it.
            result.localizedNames = this.localizedNames.clone();
            return result;
        }

        @Override
        public String toString()
        {
            return this.name;
        }
    }

    /**
     * A line tied to its UIScript. Its type holds the id of the speaking character, and 998 marks
     * a heading line.
     */
    public class ScriptLine extends LineData implements Cloneable {
        public ScriptLine(int lineId, int type, String text, String speaker, byte[] record, boolean dirty) {
            super(lineId, type, text, speaker, record, dirty);
        }

        ScriptLine(LineData line) {
            super(line.lineId, line.type, line.text, line.speaker, line.record, line.dirty);
        }

        /**
         * A missing character is reported through checkWithId, and null is returned.
         */
        public ScriptCharacter getChr() {
            int chrId = this.type;
            ScriptCharacter result = UIScript.this.getChr(chrId);

            if(result == null) {
                String msg = "UIScript.getChr chrId not found scriptId:" + UIScript.this.info.scriptId + " chrId:" + chrId;
                FentavexUtil.instance.checkWithId(false, msg, UIScript.this.info.scriptId);
                result = null;
            }

            return result;

        }

        @Override
        public ScriptLine clone() throws CloneNotSupportedException {
            // The copy stays bound to the same enclosing UIScript and shares the record array,
            // since Object.clone is shallow.
            return (UIScript.ScriptLine) super.clone();
        }

        /**
         * Returns null when the text does not match linePattern, 0 when it matches without group
         * 2, and otherwise the parsed group 2.
         */
        public Integer getDuration() {
            Integer result = null;
            Matcher m = linePattern.matcher(this.text);
            if(m.find()) {
                String duration = m.group(2);
                result = duration == null ? 0 : Integer.parseInt(duration);
            }
            return result;
        }

        /**
         * Returns null when the text does not match, and otherwise group 1 parsed as an int.
         */
        public Integer getLineNumber() {
            Integer result = null;
            Matcher m = linePattern.matcher(this.text);

            if(m.find()) {
                String counter = m.group(1);
                result = Integer.parseInt(counter);
            }

            return result;
        }

        public boolean matchesPattern()
        {
            Matcher m = linePattern.matcher(this.text);
            return m.find();
        }

        /**
         * Keeps the text only for the label; execute removes the line by index, and undo puts the
         * same object back at that index.
         */
        class DeleteLineAction extends UndoStack.Command {
            final int pos;
            final String text;

            DeleteLineAction(int pos) {
                this.pos = pos;
                this.text = ScriptLine.this.text;
            }

            @Override
            public void execute() {
                UIScript.this.lines.remove(this.pos);
                UIScript.this.info.lineCount--;
                UIScript.this.refreshLineNames();
                for(int i = this.pos; i < UIScript.this.lines.size(); i++)
                    UIScript.this.lines.get(i).dirty = true;
            }

            @Override
            public String describe() {
                String normalizedText = UndoStack.shortName(this.text);
                String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_line_delete_desc, normalizedText);
                return result;
            }

            @Override
            public void undo() {
                // Lines from pos on will move down one index once the line is back. The line
                // itself is marked too, so a save that already deleted its row inserts it again.
                for(int i = this.pos; i < UIScript.this.lines.size(); i++)
                    UIScript.this.lines.get(i).dirty = true;
                ScriptLine.this.dirty = true;

                UIScript.this.lines.add(this.pos, ScriptLine.this);
                UIScript.this.info.lineCount++;
                UIScript.this.refreshLineNames();
            }
        }

    }

    /**
     * A plain row holder; record is held by reference, and clone shares that array with the copy.
     */
    public static class LineData implements Cloneable {
        public int lineId;
        public int type;
        public String text;
        public String speaker;
        public byte[] record;
        public boolean dirty;

        LineData(int lineId, int type, String text, String speaker, byte[] record, boolean dirty) {
            this.lineId = lineId;
            this.type = type;
            this.text = text;
            this.speaker = speaker;
            this.record = record;
            this.dirty = dirty;
        }

        @Override
        public LineData clone() throws CloneNotSupportedException {
            return (LineData) super.clone();
        }

        public int getType() {
            return this.type;
        }
    }

    /**
     * Summary of one script. dirty starts true, so a new ScriptInfo is written on its first save.
     * lineCount and chrCount are adjusted by the commands and reset on every save.
     */
    public static class ScriptInfo implements Cloneable {
        public int scriptId;
        public String name;
        public Locale locale;
        public int lineCount;
        public int chrCount;
        boolean dirty;

        public ScriptInfo(int scriptId, String name, Locale locale, int lineCount, int chrCount) {
            this.scriptId = scriptId;
            this.name = name;
            this.locale = locale;
            this.lineCount = lineCount;
            this.chrCount = chrCount;
            this.dirty = true;
        }

        /**
         * Stores the locale as separate language and country strings and rebuilds it with new
         * Locale, so any variant is dropped. swapName looks the script up through scripts.get(pos)
         * each time, so pos must still be that script's index when it undoes.
         */
        static class RenameScriptAction extends UndoStack.Command {
            final int pos;
            String name;
            String language;
            String country;

            RenameScriptAction(int pos, String name, Locale locale) {
                this.pos = pos;
                this.name = name;
                this.language = locale.getLanguage();
                this.country = locale.getCountry();
            }

            @Override
            public void execute() {
                this.swapName();
            }

            @Override
            public String describe() {
                String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_script_det_rename_desc, this.name);
                return result;
            }

            @Override
            public void undo() {
                this.swapName();
            }

            void swapName() {
                ScriptInfo info = scripts.get(this.pos).info;
                info.dirty = true;
                String oldName = this.name;
                this.name = info.name;
                info.name = oldName;
                String oldLanguage = this.language;
                this.language = info.locale.getLanguage();
                String oldCountry = this.country;
                this.country = info.locale.getCountry();
                info.locale = new Locale(oldLanguage, oldCountry);
            }
        }

        @Override
        public ScriptInfo clone() throws CloneNotSupportedException {
            ScriptInfo result = (ScriptInfo) super.clone();
            // Locale values are immutable, so copying the reference would serve as well; the clone
            // gives the copy its own instance.
            result.locale = (Locale) this.locale.clone();
            return result;
        }

    }

    /**
     * Holds at most one entry per engine key when filled through setLocalized, which replaces the
     * value of the first matching entry or appends a new one.
     */
    public static class LocalizedNames extends ArrayList<LocalizedName> implements Cloneable {
        void setLocalized(String value) {
            String language = ChrPrefs.instance.getTtsEngine();

            for(LocalizedName name: this) {
                if(name.language.equals(language)) {
                    name.value = value;
                    return;
                }
            }

            LocalizedName name = new LocalizedName(language, value);
            this.add(name);
        }

        @Override
        public LocalizedNames clone() {
            // ArrayList's clone copies only the list, so it is emptied and refilled with cloned
            // entries. That way the copy shares no LocalizedName objects. LocalizedName implements
            // Cloneable, so the catch is not reached.
            LocalizedNames result = (UIScript.LocalizedNames) super.clone();
            result.clear();
            for(LocalizedName name: this)
            {
                try {
                    result.add(name.clone());
                }
                catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Equal only when both lists have the same entries in the same order.
         */
        @Override
        public boolean equals(Object o) {
            if(o == this) return true;
            if(!(o instanceof LocalizedNames)) return false;

            LocalizedNames v = (LocalizedNames) o;

            if(this.size() != v.size()) return false;
            for(int i = 0; i < this.size(); i++)
                if(!this.get(i).equals(v.get(i))) return false;
            return true;
        }
    }

    public static class LocalizedName implements Cloneable {
        String language;
        public String value;

        LocalizedName(String language, String value) {
            this.language = language;
            this.value = value;
        }

        @Override
        public LocalizedName clone() throws CloneNotSupportedException {
            return (LocalizedName) super.clone();
        }

        /**
         * Equal when both language and value match; both must be non-null for the comparison to
         * return.
         */
        @Override
        public boolean equals(Object o) {
            if(o == this) return true;
            if(!(o instanceof LocalizedName)) return false;

            LocalizedName v = (LocalizedName) o;

            if(!this.language.equals(v.language) || !this.value.equals(v.value)) return false;
            return true;
        }
    }

    /**
     * One per listed script. info is always present; script stays null until getScript loads it,
     * or is set when the script was just created.
     */
    static class ScriptEntry {
        final ScriptInfo info;
        UIScript script;

        ScriptEntry(ScriptInfo info) {
            this.info = info;
            this.script = null;
        }

        ScriptEntry(UIScript script) {
            this.info = script.info;
            this.script = script;
        }

        /**
         * The constructor queues a load of the full script, so undo can write every row back. It
         * also sets info.dirty, so that write also rewrites the script's own row when it still
         * exists. execute waits in 50 ms sleeps until the callback has delivered the script, then
         * removes the entry, queues the row deletion and saves the order.
         */
        class DeleteScriptAction extends UndoStack.Command {
            UIScript script;
            final int pos;
            final String name;

            DeleteScriptAction(int pos) {
                this.pos = pos;
                ScriptEntry.this.info.dirty = true;
                this.name = ScriptEntry.this.info.name;
                ScriptEntry entry = scripts.get(pos);
                requestScript(entry.info.scriptId, new MessageQueue.MessageHandler() {
                    @Override
                    public void handleMessage(MessageQueue.Message msg) {
                        ScriptEntry.DeleteScriptAction.this.script = ((UIScript) msg.obj);
                    }
                });
            }

            @Override
            public void execute() {
                while(this.script == null) {
                    FentavexUtil.instance.writeTrace("Sleeping");
                    SystemClock.sleep(50);
                }

                scripts.remove(this.pos);
                deleteScriptRecord(ScriptEntry.this.info.scriptId);
                ScriptDb.instance.saveScriptOrder(scripts);
            }

            @Override
            public String describe() {
                String normalizedName = UndoStack.shortName(this.name);
                String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_script_delete_desc, normalizedName);
                return result;
            }

            @Override
            public void undo() {
                scripts.add(this.pos, ScriptEntry.this);
                // If the queued deletion has already removed the rows, saveToDatabase finds no
                // script row and inserts everything again; otherwise it updates what is marked
                // dirty.
                ScriptEntry.this.script.saveToDatabase();
                ScriptDb.instance.saveScriptOrder(scripts);
            }
        }
    }

    /**
     * Reads positions from the end and builds one DeleteScriptAction for each entry at those
     * positions.
     */
    public static class DeleteScriptsAction extends UndoStack.CommandGroup {

        DeleteScriptsAction(int[] positions) {
            for(int i = positions.length - 1; i >= 0; --i) {
                int pos = positions[i];
                ScriptEntry entry = scripts.get(pos);
                this.add(pos, entry.new DeleteScriptAction(pos));
            }

            this.setLabel(ResourceProvider.instance.getString(R.string.cmd_uiscript_scripts_delete_desc, this.size()));
        }
    }

    /**
     * execute lists the entry, writes the whole script at once and saves the order; setting
     * info.dirty makes a redo rewrite the script row too. undo removes the entry by identity and
     * queues the deletion of its rows.
     */
    public static class InsertScriptAction extends UndoStack.Command {
        final int pos;
        final ScriptEntry entry;

        InsertScriptAction(int pos, UIScript script) {
            this.pos = pos;
            this.entry = new ScriptEntry(script);
            this.entry.script = script;
        }

        @Override
        public void execute() {
            this.entry.info.dirty = true;
            UIScript.scripts.add(this.pos, this.entry);
            this.entry.script.saveToDatabase();
            ScriptDb.instance.saveScriptOrder(UIScript.scripts);
        }

        @Override
        public String describe() {
            String result = ResourceProvider.instance.getString(R.string.cmd_uiscript_script_insert_desc, this.entry.info.name);
            return result;
        }

        @Override
        public void undo() {
            scripts.remove(this.entry);
            deleteScriptRecord(this.entry.info.scriptId);
            ScriptDb.instance.saveScriptOrder(UIScript.scripts);
        }
    }

    /**
     * Saves the script order right after each move and after each undo, so the stored order
     * follows the list.
     */
    public static class MoveScriptsAction extends UndoStack.Command {
        final int from;
        final int to;
        final int len;

        MoveScriptsAction(int from, int to, int len) {
            this.from = from;
            this.to = to;
            this.len = len;
        }

        @Override
        public void execute() {
            FentavexUtil.instance.moveItems(UIScript.scripts, this.from, this.to, this.len);
            ScriptDb.instance.saveScriptOrder(UIScript.scripts);
        }

        @Override
        public String describe() {
            String result = ResourceProvider.instance.getPlural(R.plurals.cmd_uiscript_scripts_move_desc, this.len, this.len);
            return result;
        }

        @Override
        public void undo() {
            FentavexUtil.instance.moveItems(UIScript.scripts, this.to, this.from, this.len);
            ScriptDb.instance.saveScriptOrder(UIScript.scripts);
        }
    }

    /**
     * Pairs the script with its callback so a save request can travel through the message queue as
     * one object.
     */
    static class PendingCallback {
        final UIScript script;
        final MessageQueue.MessageHandler callback;

        PendingCallback(UIScript script, MessageQueue.MessageHandler callback) {
            this.script = script;
            this.callback = callback;
        }
    }

    /**
     * Object.clone copies fields shallowly, so the lists are replaced with new ones holding clones
     * of each line and character. info, undoHistory and the id counters stay shared with the
     * original.
     */
    @Override
    public UIScript clone() throws CloneNotSupportedException {
        UIScript result = (UIScript) super.clone();
        result.lines = new ArrayList<>();

        for(ScriptLine line: this.lines) {
            ScriptLine clone = line.clone();
            result.lines.add(clone);
        }

        result.chars = new ArrayList<>();
        for(ScriptCharacter chr: this.chars) {
            ScriptCharacter chrClone = chr.clone();
            result.chars.add(chrClone);
        }

        return result;
    }

}
