package app.script;

/**
 * Plain data holder; id is package-private while the other fields are public.
 */
public class ChrRecord {
    int id;
    public int x;
    public int y;
    public String label;
    public boolean firstFlag;
    public boolean secondFlag;
    public String note;

    ChrRecord(int id, int x, int y, String label, boolean firstFlag, boolean secondFlag, String note) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.label = label;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.note = note;
    }
}
