package app.script;

/**
 * Calls the script edit presenter makes on its dialog.
 */
public interface ScriptEditView extends ScreenView {
    void setScriptData(String name, String languageLabel, boolean nameValid);
}
