package app.script;

import java.util.ArrayList;

public interface LineView extends ListView2 {
    void showLine();
    void setLineNo(int lineNo);
    void setItems(ArrayList<LineItem> items);
    void setFlags(boolean holdPlay, boolean canLoop, boolean canPause, boolean canResume, boolean canReset, boolean isPaused, boolean canStop, boolean canPrompt, boolean canDelete);
}
