package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Imports a PDF, TXT or RHR file, chosen by the extension of its name, into a new script saved at
 * the end of the script list. Runs on the caller's thread.
 */
public class ScriptImporter {

    public interface ImportCallback {
        /** Progress text while the import runs. */
        void onImportProgress(String statusMsg);

        /** err is "" when the script was made; newScriptId is then its id. */
        void onImportDone(String err, boolean formatError, int newScriptId);
    }

    /** Element names of an .rhr file around the characters, lines and recordings. */
    static final String rootKey = "fentavex", versionKey = "rhrVersion", chrsKey = "chrs",
            linesKey = "lines", recordingsKey = "recordings";
    /** Ids of the characters at index 0 to 3 of a ParsedScript: heading, action, other, unassigned. */
    static final int[] systemChrIds = {998, 999, 996, 997};

    public static void importScript(String uri, String name, ImportCallback cb) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String scriptName = name.substring(name.lastIndexOf('/') + 1);
        if (scriptName.lastIndexOf('.') > 0) scriptName = scriptName.substring(0, scriptName.lastIndexOf('.'));
        ScriptText.StringCallback progress = cb::onImportProgress;
        try {
            UIScript script;
            switch (ext) {
                case "pdf":
                    script = build(parse(PageTextParser.instance.parse(uri, scriptName, progress), progress), null);
                    break;
                case "txt":
                    script = build(parse(ScriptLoader.instance.parseScript(uri, scriptName, progress), progress), null);
                    break;
                case "rhr":
                    ArrayList<RecordedLine> recordings = new ArrayList<>();
                    script = build(readRhr(uri, scriptName, recordings, progress), recordings);
                    break;
                default:
                    cb.onImportDone(ResourceProvider.instance.getString(R.string.import_dialog_invalid_file_type), true, -1);
                    return;
            }
            cb.onImportDone("", false, script.info.scriptId);
        } catch (DataException e) {
            cb.onImportDone(e.getMessage(), true, -1);
        } catch (Exception e) {
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "ScriptImporter.importScript " + e);
            cb.onImportDone(ResourceProvider.instance.getString(R.string.import_dialog_invalid_file_exception, e.toString()), true, -1);
        }
    }

    static ParsedScript parse(ScriptText.Script script, ScriptText.StringCallback progress) throws Exception {
        ScreenplayParser parser = new ScreenplayParser();
        return parser.parse(script, parser.detectLayout(script, progress), progress);
    }

    /** Reads what ScriptExporter writes for the rhr formats. */
    static ParsedScript readRhr(String uri, String name, ArrayList<RecordedLine> recordings,
                                ScriptText.StringCallback progress) throws DataException, TagException {
        TagReader r = new TagReader(ScriptLoader.instance.readLines(uri, progress));
        ParsedScript ps = new ParsedScript();
        ps.name = name;
        r.expectStartTag(rootKey);
        int version = r.readInt(versionKey);
        r.expectStartTag(chrsKey);
        while (!r.isEndTag(chrsKey)) ps.characters.add(ScriptCharacter.readFromXML(r, version));
        r.expectEndTag(chrsKey);
        r.expectStartTag(linesKey);
        while (!r.isEndTag(linesKey)) ps.lines.add(TextLine.readFromXML(r));
        r.expectEndTag(linesKey);
        r.expectStartTag(recordingsKey);
        while (!r.isEndTag(recordingsKey)) recordings.add(RecordedLine.readFromXML(r));
        r.expectEndTag(recordingsKey);
        r.expectEndTag(rootKey);
        return ps;
    }

    /**
     * Makes the new script with the characters and lines of ps; recordings (null for a parsed
     * text) also brings each character's settings and the lines' recordings. It starts with no
     * undo history, as a new script does.
     */
    static UIScript build(ParsedScript ps, ArrayList<RecordedLine> recordings) throws Exception {
        UIScript script = UIScript.createScript(UIScript.listScripts().size(), ps.name, ChrPrefs.instance.defaultLocale(), true);
        int[] chrIds = new int[ps.characters.size()];
        for (int i = 0; i < ps.characters.size(); i++) {
            ScriptCharacter chr = ps.characters.get(i);
            chrIds[i] = i < systemChrIds.length ? systemChrIds[i] : script.addChr(script.chars.size(), chr.name).chrId;
            if (recordings != null)
                script.updateChr(script.indexOfChrId(chrIds[i]), chr.name, chr.color, chr.ttsVoices,
                        chr.voicePitch, chr.voiceSpeed, chr.chrSelf, chr.showRecBtn, null);
        }
        for (TextLine line : ps.lines)
            script.insertLine(script.lines.size(), chrIds[line.chrSeq], line.lineText);
        if (recordings != null)
            for (RecordedLine rec : recordings)
                script.updateLineRecord(rec.lineSeq, FentavexUtil.fromHex(rec.recording), null);
        script.ensureDefaultChr();
        script.undoHistory = new UndoStack();
        script.saveAsync(null);
        return script;
    }
}
