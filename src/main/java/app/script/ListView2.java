/*
 * List screen contract for selection queries and updates, title text, scrolling and selecting one
 * item.
 */
package app.script;

public interface ListView2 extends ScreenView {
    void clearSelection();
    void setTitleText(String s);
    int[] getSelectedIndexes();
    void setSelectionEnabled(boolean enable);
    void setSingleSelection(Integer i);
    void scrollTo(int position, int offset);
    void selectItem(int pos);
}
