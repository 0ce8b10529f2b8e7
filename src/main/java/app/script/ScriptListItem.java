/*
 * One display row for a script: its id, its name and its already formatted line-count text.
 */
package app.script;

public class ScriptListItem {
    public int scriptId;
    public String name;
    public String lineCount;

    ScriptListItem(int id, String name, String lineCount) {
        this.scriptId = id;
        this.name = name;
        this.lineCount = lineCount;
    }
}
