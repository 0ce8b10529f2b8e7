package app.script;

/**
 * One row of the line-play list, as built by LinePlayPresenter. A textColor of 0 marks a line
 * that is not played; repeatCount is null when the line has no duration.
 */
public class LineItem {
    public int id;
    public ScriptViewMode type;
    public int textColor;
    public int fillColor;
    public int outlineColor;
    public String text;
    public int chrColor;
    public String chrName;
    public boolean indented;
    public Integer repeatCount;

    LineItem(int id, ScriptViewMode type, int textColor, int fillColor, int outlineColor, String text,
             int chrColor, String chrName, boolean indented, Integer repeatCount) {
        this.id = id;
        this.type = type;
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.text = text;
        this.chrColor = chrColor;
        this.chrName = chrName;
        this.indented = indented;
        this.repeatCount = repeatCount;
    }
}
