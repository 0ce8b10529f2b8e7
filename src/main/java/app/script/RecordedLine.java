package app.script;

/**
 * Represents one line in a recording. Purely a container class, no methods other than XML
 * serialization and deserialization.
 */
public class RecordedLine {

    /**
     * XML element names
     */
    private static String lineKey = "line";
    private static String recordingKey = "recording";
    private static String lineSeqKey = "lineSeq";

    /**
     * The line number this recording belongs to
     */
    public int lineSeq;
    /**
     * The recording of the line
     */
    public String recording;

    public RecordedLine() {}

    /**
     * The children must come as recording first, then lineSeq. Unlike TextLine, this order is
     * fixed.
     */
    public static RecordedLine readFromXML(final TagReader r) throws TagException {
        RecordedLine rl = new RecordedLine();
        r.expectStartTag(lineKey);
        rl.recording = r.readString(recordingKey);
        rl.lineSeq = r.readInt(lineSeqKey);
        r.expectEndTag(lineKey);
        return rl;
    }

    /**
     * Writes in exactly the order readFromXML requires.
     */
    public void writeXML(final TagWriter w, final int indent) {
        w.writeStartTag(indent,lineKey);
        w.writeString(indent + 1, recordingKey, recording);
        w.writeInt(indent + 1, lineSeqKey, lineSeq);
        w.writeEndTag(indent,lineKey);
    }

    /**
     * Equal only when both the line number and the recording match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || RecordedLine.class != o.getClass()) return false;

        final RecordedLine l2 = (RecordedLine) o;
        return this.lineSeq == l2.lineSeq && this.recording.equals(l2.recording);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(lineSeq, recording);
    }

    @Override
    public String toString() {
        return Integer.toString(lineSeq) + FentavexUtil.lineSeparator;
    }

    public RecordedLine(int lineSeq, String recording) {
        this.lineSeq = lineSeq;
        this.recording = recording;
    }
}
