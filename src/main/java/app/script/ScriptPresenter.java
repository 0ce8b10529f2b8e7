package app.script;

/**
 * Exports a script and is detached afterwards.
 */
public interface ScriptPresenter {
    void exportScript(int scriptId, ScriptExporter.Format format);

    void detach();
}
