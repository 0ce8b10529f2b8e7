package app.script;

import java.util.ArrayList;

/**
 * Script screen contract; because it extends ListPresenter, an implementation also takes the list
 * selection and move callbacks.
 */
public interface ScriptView extends ListPresenter {
    void setCurrentItem(int lineNo);
    void close();
    void enableRepeat();
    void setProgress(int promptLength);
    void hideControls();
    void highlightRange(int curPos, int lineCnt);
    ArrayList<ListItem> getItems();
    void clearItems();
    boolean isLandscape();
    void bindLine(LineView lineView, int lineNo);
    void setControls(boolean setVisible, boolean showSpeaker);
    void resetView();
    void showEmpty();
    void showLoading();
    void scrollToTop();
    void scrollToLine();
    String getItemText(int pos);
}
