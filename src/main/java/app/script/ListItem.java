/*
 * Pairs an index with a display label, as returned for navigation entries.
 */
package app.script;

public class ListItem {
    public int index;
    public String label;

    ListItem(int index_, String label_) {
        index = index_;
        label = label_;
    }
}
