package app.script;

/**
 * A line of a script: the index of the character speaking it and the line text.
 */
public class TextLine {

    /**
     * Index of the character speaking the line
     */
    public int chrSeq;
    /**
     * The line content
     */
    public String lineText;

    /**
     * XML element names.
     */
    private static String lineKey = "line";
    private static String lineTextKey = "lineText";
    private static String chrSeqKey = "chrSeq";

    public TextLine() {}

    /* ---------------------------- XML Operations ------------------------------------------*/

    /**
     * Read a single line from the XML input, including its start and end line element.
     * The text and the character index may come in either order.
     *
     * @param r XML reader
     * @return the line read
     */
    public static TextLine readFromXML(final TagReader r) throws TagException {
        TextLine tl = new TextLine();
        r.expectStartTag(lineKey);
        // The first child tag decides the read order.
        if (r.isStartTag(lineTextKey)) {
            tl.lineText = r.readString(lineTextKey);
            tl.chrSeq = r.readInt(chrSeqKey);
        } else {
            tl.chrSeq = r.readInt(chrSeqKey);
            tl.lineText = r.readString(lineTextKey);
        }
        r.expectEndTag(lineKey);
        return tl;
    }

    /**
     * Any failure from findCharacter becomes a single exception that names the character and keeps
     * the original as its cause.
     */
    private void setCharFromString(final ParsedScript scriptParseObject, final String s)
            throws Exception {
        try {
            chrSeq = scriptParseObject.findCharacter(s);
        } catch (Exception e) {
            throw new Exception("Unable to create line - character not in list " + s, e);
        }
    }

    /**
     * Write the line to an XML stream
     *
     * @param w XML writer
     */
    public void writeXML(final TagWriter w, final int indent) {
        // Always writes the text before the index, although readFromXML accepts either order.
        w.writeStartTag(indent, lineKey);
        w.writeString(indent + 1, lineTextKey, lineText);
        w.writeInt(indent + 1, chrSeqKey, chrSeq);
        w.writeEndTag(indent, lineKey);
    }

    /**
     * Equal only when both the character index and the text match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || TextLine.class != o.getClass()) return false;

        final TextLine l2 = (TextLine) o;
        return this.chrSeq == l2.chrSeq && this.lineText.equals(l2.lineText);
    }

    @Override
    public String toString() {
        // For chrSeq 2 and text "Hi", this gives "2,Hi" followed by the line separator.
        return Integer.toString(chrSeq) + "," + lineText + FentavexUtil.lineSeparator;
    }

    /**
     * Throws when charName is not in the importer's character list.
     */
    public TextLine(final ParsedScript scriptParseObject, final String charName,
                    final String lineText)
            throws Exception {
        setCharFromString(scriptParseObject, charName);
        this.lineText = lineText;
    }

    public TextLine(int chrSeq, String lineText) {
        this.chrSeq = chrSeq;
        this.lineText = lineText;
    }
}
