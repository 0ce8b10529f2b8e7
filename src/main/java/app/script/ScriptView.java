/*
 * Presenter contract for the script play screen, adding play, pause, prompt and previous/next
 * controls, navigation items, big-button mode and position saving to a list presenter; attach
 * binds a LineView and a script id.
 */
package app.script;

import java.util.ArrayList;

public interface ScriptView extends ListPresenter {
    void onScriptDetailsEdit(int scriptId);
    void onManualScrollStarted();
    void onPlayClick();
    void onNavigationItemActivated(int index);
    void onPauseClick();
    void savePosition(int topItem, int itemOffset);
    ArrayList<ListItem> getNavItems();
    void onRecenterClick();
    boolean isBigButtonMode();
    void attach(LineView view, int scriptId);
    void enterBigButtonMode(boolean applyHideAndBeep, boolean rememberChoice);
    void onPrevClick();
    void onPromptClick();
    void onNextClick();
    void onBigButtonModeSelected();
    void onNormalButtonModeSelected();
    String getHeaderText(int pos);
}
