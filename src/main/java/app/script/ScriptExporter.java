package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Writes a script to a file that ScriptImporter reads back: txt as "NAME: text" lines, rhr as the
 * characters, lines and recordings in XML (format version 1 or 2). Runs on the script worker.
 */
public class ScriptExporter {

    public enum Format {
        txt,
        rhrV1,
        rhrV2
    }

    public interface ExportCallback {
        void onStatus(String status);

        /** errMsg is "" when the file was written. */
        void onComplete(String errMsg);
    }

    public static void exportScript(int scriptId, String path, Format format, ExportCallback cb) {
        UIScript.requestScript(scriptId, new MessageQueue.MessageHandler() {
            @Override
            public void handleMessage(MessageQueue.Message msg) {
                UIScript script = (UIScript) msg.obj;
                cb.onStatus(ResourceProvider.instance.getString(R.string.menu_export_script));
                try {
                    ScriptLoader.instance.writeLines(path, format == Format.txt ? writeText(script)
                            : writeRhr(script, format == Format.rhrV1 ? 1 : 2));
                    cb.onComplete("");
                } catch (Exception e) {
                    FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "ScriptExporter.exportScript " + e);
                    cb.onComplete(e.toString());
                }
            }
        });
    }

    /**
     * One "NAME: text" line per script line, with a blank line after each (the parser takes the
     * blank lines as the dialogue position it needs). Names are upper case so that the parser finds
     * every one at the same style; line breaks are written as LINE_BREAK_TAG.
     */
    static ScriptLoader.ParsedLines writeText(UIScript script) {
        ScriptLoader.ParsedLines out = new ScriptLoader.ParsedLines();
        for (UIScript.ScriptLine line : script.lines) {
            String name = line.type == 997 ? ScriptDb.unassignedChrNameExport : line.getChr().name;
            out.add(name.toUpperCase(Locale.ROOT) + ": " + line.text.replace("\n", ScriptText.LINE_BREAK_TAG)
                    + FentavexUtil.lineSeparator + FentavexUtil.lineSeparator);
        }
        return out;
    }

    /**
     * The characters go in ScriptImporter's order (998, 999, 996, 997, then the rest), each line
     * names its character by that index and each recording its line by index.
     */
    static ScriptLoader.ParsedLines writeRhr(UIScript script, int version) {
        ArrayList<UIScript.ScriptCharacter> chrs = new ArrayList<>();
        for (int id : ScriptImporter.systemChrIds) chrs.add(script.getChr(id));
        for (UIScript.ScriptCharacter chr : script.chars)
            if (!chrs.contains(chr)) chrs.add(chr);
        TagWriter w = new TagWriter();
        w.writeStartTag(0, ScriptImporter.rootKey);
        w.writeInt(1, ScriptImporter.versionKey, version);
        w.writeStartTag(1, ScriptImporter.chrsKey);
        for (UIScript.ScriptCharacter chr : chrs)
            new ScriptCharacter(chr.name, chr.color, chr.localizedNames != null ? chr.localizedNames : new UIScript.LocalizedNames(),
                    chr.pitch, chr.speed, chr.hidden, chr.enabled).writeXML(w, 2, version);
        w.writeEndTag(1, ScriptImporter.chrsKey);
        w.writeStartTag(1, ScriptImporter.linesKey);
        for (UIScript.ScriptLine line : script.lines)
            new TextLine(chrs.indexOf(line.getChr()), line.text).writeXML(w, 2);
        w.writeEndTag(1, ScriptImporter.linesKey);
        w.writeStartTag(1, ScriptImporter.recordingsKey);
        for (int i = 0; i < script.lines.size(); i++)
            if (script.lines.get(i).record != null)
                new RecordedLine(i, FentavexUtil.toHex(script.lines.get(i).record)).writeXML(w, 2);
        w.writeEndTag(1, ScriptImporter.recordingsKey);
        w.writeEndTag(0, ScriptImporter.rootKey);
        return w.getLines();
    }
}
