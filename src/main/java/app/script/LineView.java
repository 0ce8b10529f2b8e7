/*
 * View contract for the line list screen: it receives line items, button enablement flags and
 * requests to show dialogs or script details.
 */
package app.script;

import java.util.ArrayList;

public interface LineView extends ListView2 {
    void showBigButtonDialog();
    void showScriptDetails(int scriptId);
    void setItems(ArrayList<LineItem> items);
    void setButtonStates(boolean canPlay, boolean isPlaying, boolean promptVisible, boolean canPause, boolean canPlayPrev, boolean canPlayNext, boolean bigButtons, boolean canShowNav, boolean recentreVisible);
}
