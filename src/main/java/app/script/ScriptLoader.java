/*
 * Turns a text file into a one-page ScriptText.Script with one text line per kept input line.
 * Every block from a line containing the opening marker to a line containing the closing marker is
 * left out. Subclasses supply readLines and writeLines; parseScript uses only readLines.
 */
package app.script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScriptLoader {
    public static ScriptLoader instance;

    public static class ParsedLines extends ArrayList<String> {

    }

    protected abstract ParsedLines readLines(String filename, ScriptText.StringCallback listener) throws DataException;

    protected abstract void writeLines(String filename, ParsedLines lines) throws IOException;

    /**
     * Markers are matched case-insensitively anywhere in a line; the static matchers are reset to
     * each line before use.
     */
    static Pattern openRecPattern = Pattern.compile("<fentavex>", Pattern.CASE_INSENSITIVE);
    static Matcher openRecMatcher = openRecPattern.matcher("");

    static String closeRecTextLc = "</fentavex>";
    static Pattern closeRecPattern = Pattern.compile(closeRecTextLc, Pattern.CASE_INSENSITIVE);
    static Matcher closeRecMatcher = closeRecPattern.matcher("");

    public ScriptText.Script parseScript(String filename, String scriptName, ScriptText.StringCallback listener) throws DataException {
        ScriptText.Script script = new ScriptText.Script();
        script.name = scriptName;
        ScriptText.TextPage page = new ScriptText.TextPage();
        script.pages.add(page);
        ArrayList<String> lines = readLines(filename, listener);
        // A null result from readLines is reported as a DataException.
        if (lines == null) throw new DataException("Unable to read from file");
        String prevText = "";
        int num = 0;
        boolean inRecording = false;
        for (String text0 : lines) {
            // Inside a block every line is dropped, including the one with the closing marker. The
            // opening line is dropped too, along with any other text on it.
            if (inRecording) {
                closeRecMatcher.reset(text0);
                if (closeRecMatcher.find()) {
                    inRecording = false;
                }
                continue;
            }
            openRecMatcher.reset(text0);
            if (openRecMatcher.find()) {
                inRecording = true;
                continue;
            }
            String text = text0.trim();
            // Each kept line gets position num*10, so 0, 10, 20 and so on. Spacing is PARA when it
            // is the first kept line or the previous kept line was blank after trimming, and NONE
            // otherwise.
            ScriptText.TextFragment frag = new ScriptText.TextFragment(0,num++ * 10, 100, prevText.equals("") ? ScriptText.Script.SpacingType.PARA : ScriptText.Script.SpacingType.NONE,
                    new ScriptText.TextStyle(ScriptText.TextStyle.ItalicState.FALSE, false,
                            ScriptText.TextStyle.UpperCaseState.FALSE, ScriptTypes.DEFAULT_SCALE),
                text);
            ScriptText.TextLine line = new ScriptText.TextLine(frag);
            ScriptText.splitNameLines(line.fragments);
            page.lines.add(line);
            prevText = text;
        }
        return script;
    }
}
