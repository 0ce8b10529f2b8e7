package app.core;

/**
 * Calls the assistant repository makes on its screen; they may come from any thread.
 */
public interface AssistantView
{
    void setControlsEnabled(boolean recyclerViewEnabled, boolean bottomControlsEnabled);
    void onClearRequested();
    void onReloadRequested();
    void onItemUpdated(int position);
}
