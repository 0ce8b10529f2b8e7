package app.script;

/**
 * Receives an opened script's data and is detached afterwards.
 */
public interface ScriptPresenter {
    void onScriptOpened(int scriptId, ScriptImporter.ScriptData scriptData);

    void detach();
}
