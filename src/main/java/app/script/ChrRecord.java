/*
 * Plain holder of one character record's fields, all public and mutable, set together by the
 * package-private constructor; it has no behaviour of its own.
 */
package app.script;

public class ChrRecord {
    public int id;
    public int chrId;
    public int color;
    public String label;
    public boolean self;
    public boolean rec;
    public String note;

    ChrRecord(int id, int chrId, int color, String label, boolean self, boolean rec, String note) {
        this.id = id;
        this.chrId = chrId;
        this.color = color;
        this.label = label;
        this.self = self;
        this.rec = rec;
        this.note = note;
    }
}
