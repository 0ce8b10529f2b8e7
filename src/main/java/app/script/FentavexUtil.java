package app.script;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utilities for colours, parentheses, hex, logging and precondition checks. */
public abstract class FentavexUtil {
    /** Singleton access to FentavexUtil */
    public static FentavexUtil instance;

    /** Debug flag */
    public static Boolean debugEnabled = false;
    /** Test mode flag */
    public static Boolean testMode = false;
    /** Trace flag; also enables the developer preferences */
    public static Boolean traceEnabled = false;

    /** System line separator */
    public static String lineSeparator = System.getProperty("line.separator");

    /** A log entry with timestamp */
    private static class LogEntry {
        /** Timestamp */
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        /** The message */
        String message;

        /**
         * Constructor
         * @param message The message
         */
        LogEntry(String message) {
            this.message = message;
        }
    }

    static {
        // created but never kept
        new Random();
    }

    /** A selection of highlight colours */
    public static final int[] highlightColors = {
            0xFF9F9F9F,  //Grey
            0xFF813232,
            0xFF815132,
            0xFF817132,
            0xFF718132,
            0xFF518132,
            0xFF328132,
            0xFF328151,
            0xFF328171,
            0xFF327181,
            0xFF325181,
            0xFF323281,
            0xFF513281,
            0xFF713281,
            0xFF813271,
            0xFF813252
    };
    /** The number of entries in highlightColors */
    public static final int highlightCount = highlightColors.length; //which calculates to 16...

    /** Index of the last colour to be used */
    static int colorIndex = 0;

    /**
     * Strips parentheses nested up to two levels, and any text in them, from the supplied string.
     * @param s String to be stripped
     * @return String with parentheses and parenthesised text removed
     */
    public static String stripParentheses(String s) {
        String output = "";
        int next = 0;
        List<MatchResult> parens = findParentheses(s);
        // matches must be in text order
        Collections.sort(parens, (first, second) -> first.start() - second.start());
        for (MatchResult m : parens) {
            // Inner matches are gone, so the spans are disjoint. For example, "a (b (c) d) e"
            // gives "a  e".
            output += s.substring(next, m.start());
            next = m.end();
        }
        output += s.substring(next);
        return output;
    }

    /** Helper for toHex() */
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Returns a hex string from a byte array.
     * @param bytes Byte array to convert to hex
     * @return A string containing a hex String made from a byte array.
     */
    static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension, so the byte -1 becomes 255 and gives "FF". {0x0F,
            // 0xA0} gives "0FA0".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns a list of MatchResult for all the parentheses and parenthesised
     * text in the supplied string. Parentheses nested up to two levels are allowed.
     * @param s String containing parentheses.
     * @return A list of MatchResult for all the parentheses and parenthesised
     * text in the supplied string.
     */
    public static ArrayList<MatchResult> findParentheses(String s) {
        ArrayList<MatchResult> parens = new ArrayList<>();
        final String simple = "\\(" +
                "[^()]*?" + //zero or more characters that are neither '(' nor ')' , non-greedy
                "\\)";
        Pattern simpleParentheses = Pattern.compile(simple, Pattern.DOTALL);
        Matcher m = simpleParentheses.matcher(s);
        while (m.find()) {
            parens.add(m.toMatchResult());
        }
        // Only two levels are matched. For "(((a)))" the widest match is "((a))", so stripping
        // leaves "()".
        final String twoLevels = "\\((?:[^()]*?\\([^()]*?\\))+" +
                "[^()]*?\\)";
        Pattern twoLevelParentheses = Pattern.compile(twoLevels, Pattern.DOTALL);
        m = twoLevelParentheses.matcher(s);
        while (m.find()) {
            parens.add(m.toMatchResult());
        }
        // Remove matches that are contained in another match
        for (int i = parens.size() - 1; i >= 0; i--) {
            MatchResult outer = parens.get(i);
            for (int j = 0; j < parens.size(); j++) {
                MatchResult test = parens.get(j);
                if (i != j && outer.start() >= test.start()
                        && outer.end() <= test.end()) {
                    parens.remove(i);
                    break;
                }
            }
        }
        return parens;
    }

    /**
     * Used to assign a colour consistently to a player
     * @param i Index
     * @return Highlight colour to be used
     */
    public static int highlightColor(int i) {
        // i must be 0 to 15; there is no range check.
        return highlightColors[i];
    }

    /**
     * Used to generate the next highlight colour for players with unassigned
     * highlight colours
     * @return Colour as binary value
     */
    static int nextHighlightColor() {
        // (index + 4) % 15 gives 0 to 14, and +1 skips grey at index 0. Because 4 and 15 share no
        // factor, all 15 colours come round before any repeats. Starting from 0, the indices go 5,
        // 9, 13, 2, and so on.
        colorIndex = (colorIndex + 4) % (highlightCount-1);
        return highlightColor(colorIndex + 1); //Skip first entry, the default colour
    }

    /**
     * Used to assign a colour to a name
     * @param nm Name to be coloured
     * @return directly returns Colour as binary value
     */
    public static int colorForName(String nm) {
        // Every other name advances the shared index, so calling this twice with the same name
        // gives different colours.
        return nm.equals(ScriptDb.DEFAULT_NAME_998) ||
                nm.equals(ScriptDb.DEFAULT_NAME_999)
                ? defaultColor()
                : nextHighlightColor();
    }

    /**
     * Default colour used for text
     * @return Default text colour
     */
    public static int defaultColor() {
        return highlightColors[0]; //In practice, grey
    }

    /**
     * Converts a hex String back to a byte array.
     * @param s String to convert
     * @return Byte array
     * @throws Exception If the length of the hex String is odd
     */
    static byte[] fromHex(String s) throws Exception {
        int len = s.length();
        if (len % 2 == 1) {
            throw new Exception("The hex string cannot have an odd number of digits");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Two digits form one byte, so "0FA0" gives {0x0F, (byte) 0xA0}.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
    // ------------------------------------------------------------------------------------------------
    // Platform-independent methods
    // There are other 'abstract' methods at the end
    // ------------------------------------------------------------------------------------------------
    /** An assertion violation occurred - force the user to quit. */
    public void fail(String message) {
        // Depth 2 plus stackOffset names the method that called fail. Adding another wrapper frame
        // would shift this by one.
        checkPrecondition(false, callerClassName(2), callerMethodName(2), message, null);
    }

    // same as preceding fail, but for a specific script
    /**
     * @param message
     * @param scriptId
     */
    public void failWithId(String message, Integer scriptId) {
        checkPrecondition(false, callerClassName(2), callerMethodName(2), message, scriptId);
    }

    /** describeUndoRedo returns information about the undo and redo stacks for a particular script. */
    public String describeUndoRedo(Integer scriptId) {
        // A null id gives an empty string; an unknown id gives a not-found message.
        if (scriptId == null) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        UIScript script = UIScript.getScript(scriptId);
        if (script == null) {
            return "\n\nsummariseUnDoRedo Script with id:" + scriptId
                    + " not found";
        }
        UndoStack undoStack = script.undoHistory;
        s.append("\n\nUndo stack for scriptId:" + scriptId + ". Count:"
                + undoStack.undoCount() + " Most recent at top");
        for (int i = 0; i < undoStack.undoCount(); i++) {
            s.append("\n" + undoStack.getUndo(i).describe());
        }
        s.append("\n\nRedo stack for scriptId:" + scriptId + ". Count:"
                + undoStack.redoCount() + " Most recent at top");
        for (int i = 0; i < undoStack.redoCount(); i++) {
            s.append("\n" + undoStack.getRedo(i).describe());
        }
        return s.toString();
    }

    /**
     * @param depth
     * @return name of the class which called this method
     */
    public String callerClassName(int depth) {
        StackTraceElement[] caller = Thread.currentThread().getStackTrace();
        depth += stackOffset();
        // A depth past the end of the stack gives a placeholder instead of throwing.
        if (depth >= caller.length) {
            return "[Class Unknown]";
        }
        String fullName = caller[depth].getClassName();
        // Keeps only the text after the last dot, so "app.script.FentavexUtil" becomes "FentavexUtil".
        return fullName.substring(fullName.lastIndexOf(".") + 1);
    }

    /**
     * @param depth
     * @return name of the method which called this method
     */
    public String callerMethodName(int depth) {
        StackTraceElement[] caller = Thread.currentThread().getStackTrace();
        depth += stackOffset();
        if (depth >= caller.length) {
            return "[Method Unknown]";
        }
        String fullName = caller[depth].getMethodName();
        return fullName;
    }

    /** Returns the version name and the licence short code */
    public String versionText() {
        return instance.appVersionName() + "."+ LicenseManager.instance.getShortCode();
    }

    /**
     * Moves an item in a list.
     * @param list
     * @param posFrom
     * @param posTo
     */
    void moveItem(List<?> list, int posFrom, int posTo) {
        // Adjacent swaps shift the items in between by one. [A,B,C,D] moved from 0 to 2 gives
        // [B,C,A,D].
        require(posFrom >= 0 && posFrom < list.size(), "posFrom invalid:"
                + posFrom + " size:" + list.size());
        require(posTo >= 0 && posTo < list.size(), "posTo invalid:" + posTo
                + " size:" + list.size());
        if (posTo < posFrom) {
            for (int j = posFrom; j > posTo; j--) {
                Collections.swap(list, j, j - 1);
            }
        } else {
            for (int j = posFrom; j < posTo; j++) {
                Collections.swap(list, j, j + 1);
            }
        }
    }

    /**
     * Moves a group if items in a list.
     * @param list The list
     * @param posFrom Item at which move starts
     * @param posTo Item at which move ends
     * @param cnt Number of items being moved
     */
    public void moveItems(List<?> list, int posFrom, int posTo, int cnt) {
        require(posFrom < list.size() + cnt, "posFrom invalid:" + posFrom + " size:" + list.size() + " cnt:" + cnt);
        require(posTo < list.size() + cnt, "posTo invalid:" + posTo + " size:" + list.size() + " cnt:" + cnt);
        // Moves toward the front go first to last, and moves toward the back go last to first, so
        // items already moved are not displaced. For example, [A,B,C,D,E] moved from 0 to 2 with
        // cnt 2 gives [C,D,A,B,E].
        if (posTo < posFrom) {
            for (int j = 0; j < cnt; j++) {
                moveItem(list, posFrom + j, posTo + j);
            }
        } else {
            for (int j = cnt - 1; j >= 0; j--) {
                moveItem(list, posFrom + j, posTo + j);
            }
        }
    }

    /** The last 100 log entries are kept available in case they are needed for debugging. */
    private final LinkedList<LogEntry> logEntries = new LinkedList<>();
    /** Number of entries in the log before oldest entries start being discarded. */
    private final int savedLogCnt = 100;

    /**
     * addLogEntry adds an entry to the circular log buffer.
     * @param message
     */
    public void addLogEntry(String message) {
        synchronized (logEntries) {
            // Capped at savedLogCnt entries; the oldest entry is dropped first.
            if (logEntries.size() >= savedLogCnt) {
                logEntries.removeFirst();
            }
            logEntries.addLast(new LogEntry(message));
        }
    }

    /** dumpLog returns a String containing the most recent entries from the log. */
    public String dumpLog() {
        StringBuilder s = new StringBuilder();
        synchronized (logEntries) {
            s.append("\n\nLog. Count:" + logEntries.size() + " Most recent at bottom");
            for (LogEntry entry : logEntries) {
                s.append("\n" + entry.time + " " + entry.message);
            }
        }
        return s.toString();
    }

    /** Export formats */
    public enum ExportFormat {
        TXT,
        PDF,
        RHR
    }

    /** Logs a navigation action */
    public void logNavigation(String subCategory) {
        logEvent("ui_action", "navigation", subCategory);
    }

    /** Logs an options menu action */
    public void logOptionsMenu(String subCategory) {
        logEvent("ui_action", "options_menu", subCategory);
    }

    /** Writes trace, diagnostics and the log */
    public void dumpDiagnostics(LogLevel level, String severeErr, Integer scriptId) {
        writeTrace(severeErr);
        StringBuilder s = new StringBuilder();
        s.append(instance.dumpLog());
        if (scriptId != null) {
            s.append(instance.describeUndoRedo(scriptId));
        }
        instance.writeLog(level, s.toString());
        try {
            // Blocks the calling thread for two seconds. An interrupt ends the wait early and is
            // swallowed.
            Thread.sleep(2000);
        } catch (Exception justIncaseInterrupted) {
        }
    }

    /**
     * Reports the problem and throws an AssertionError if the condition is false.
     */
    public void require(boolean ok, String severeErr) {
        checkPrecondition(ok, callerClassName(2), callerMethodName(2), severeErr, null);
    }

    // same as preceding require, but allows caller to specify scriptId (if appropriate)
    /**
     * @param ok
     * @param severeErr
     * @param scriptId
     */
    public void requireWithId(boolean ok, String severeErr, Integer scriptId) {
        checkPrecondition(ok, callerClassName(2), callerMethodName(2), severeErr, scriptId);
    }

    /** Reports the problem if the condition is false, and goes on. */
    public void check(boolean ok, String err) {
        if (!ok) writeLog(LogLevel.ERROR, err);
    }

    /** Reports the problem with the script's diagnostics if the condition is false, and goes on. */
    public void checkWithId(boolean ok, String err, Integer scriptId) {
        if (!ok) dumpDiagnostics(LogLevel.ERROR, err, scriptId);
    }

    /**
     * @param ok
     * @param className Name of class from which we were called
     * @param methodName Name of method from which we were called
     * @param errMessage Message describing problem
     * @param scriptId Id of script where problem occurred.
     */
    public void checkPrecondition(boolean ok, String className, String methodName,
                                  String errMessage, Integer scriptId) {
        if (!ok) {
            String fullMessage = "UtilFentavex.preconditon not met in " + className + "."
                    + methodName + ":" + errMessage;
            // Diagnostics are written before the throw. The AssertionError carries only
            // errMessage, while the class and method names go to the diagnostics.
            dumpDiagnostics(LogLevel.ERROR, fullMessage, scriptId);
            throw new AssertionError(errMessage);
        }
    }

    public abstract void logEvent(String eventName, String contentType, String contentId);
    public abstract void writeTrace(String message);
    public abstract void writeLog(LogLevel severity, String message);

    /** Log levels */
    public enum LogLevel {
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARNING("W"),
        ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }


        public String getTag() {
            return this.tag;
        }

    }

    /** Returns the installed version name */
    public abstract String appVersionName();

    /** Used to index onto stack traces */
    public abstract int stackOffset();

    public abstract String filesDirPath();

    /** ANSI character set */
    public static String ansiCharset = "CP1252";
    /** UTF-8 character set */
    public static String utf8Charset = "UTF-8";
}
