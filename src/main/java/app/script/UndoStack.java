/*
 * Keeps a bounded history of Command objects for undo and redo, newest first at index 0 of each
 * list. execute runs a command and records it through push, which clears the redo list. undo and
 * redo move commands between the two lists, calling undo or execute on the way. CommandGroup
 * bundles several commands into one history entry.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;

public class UndoStack {
    /**
     * Caps the undo list at 20 entries, dropping the oldest. The redo list is filled only from
     * undo, so it never holds more.
     */
    private int maxSize = 20;
    private final ArrayList<Command> undoList =
            new ArrayList<>();
    private final ArrayList<Command> redoList =
            new ArrayList<>();

    public void execute(Command cmd) {
        cmd.execute();
        push(cmd);
    }

    /**
     * Position 0 is the next command to redo; positions past the end give null.
     */
    public Command getRedo(int pos) {
        if (pos < redoList.size()) return redoList.get(pos);
        return null;
    }

    public int redoCount() { return redoList.size(); }

    public Command getUndo(int pos) {
        if (pos < undoList.size()) return undoList.get(pos);
        return null;
    }
    public int undoCount() { return undoList.size(); }

    /**
     * Records a command without executing it, for commands already applied; any new entry discards
     * the redo list.
     */
    public void push(Command cmd) {
        undoList.add(0, cmd);
        if (undoList.size() > maxSize) undoList.remove(undoList.size() - 1);
        redoList.clear();
    }

    public void redo(int steps) {
        for (int ii = 1; ii <= steps; ++ii) {
            // Steps beyond the available entries are skipped, so redo(5) with two entries redoes
            // two; undo behaves the same.
            if (redoList.size() == 0) continue;
            Command redoCmd = redoList.get(0);
            redoList.remove(0);
            redoCmd.execute();
            undoList.add(0, redoCmd);
            if (undoList.size() > maxSize) undoList.remove(undoList.size() - 1);
        }
    }

    public void undo(int steps) {
        for (int ii = 1; ii <= steps; ++ii) {
            if (undoList.size() == 0) continue;
            Command undoCmd = undoList.get(0);
            undoList.remove(0);
            undoCmd.undo();
            redoList.add(0, undoCmd);
        }
    }

    public static String shortName(String longName) {
        // Keeps at most the first ten characters, e.g. "Delete lines" becomes "Delete lin".
        int maxLen = 10;
        int newLen = Math.min(maxLen, longName.length());
        return longName.substring(0, newLen);
    }

    public abstract static class Command {
        public abstract void execute();
        public abstract void undo();
        public abstract String describe();
    }

    public static class CommandGroup extends Command {
        final ArrayList<Command> commands = new ArrayList<>();
        final ArrayList<Integer> commandIds = new ArrayList<>();
        String label = null;

        @Override public void execute() {
            // Runs commands in insertion order, while undo walks backwards so later commands are
            // taken back before earlier ones.
            for (int ii = 0; ii < commands.size(); ++ii) {
                Command cmd = commands.get(ii);
                cmd.execute();
            }
        }

        @Override public String describe() {
            // A single command keeps its own description; otherwise the label is used, or a plural
            // resource with the count.
            if (commands.size() == 1) {
                return commands.get(0).describe();
            } else {
                return (label == null) ?
                        ResourceProvider.instance.getPlural(R.plurals.cmd_multiple_cmds_default_desc, commands.size(), commands.size()) :
                        label;
            }
        }

        @Override public void undo() {
            for (int ii = commands.size() - 1; ii >= 0; --ii) {
                Command cmd = commands.get(ii);
                cmd.undo();
            }
        }

        public void add(Integer commandId, Command command) {
            commands.add(command);
            // Each id is stored at the same index as its command.
            commandIds.add(commandId);
        }

        public int size() {
            return commands.size();
        }

        public void setLabel(String newLabel) {
            label = newLabel;
        }
    }
}
