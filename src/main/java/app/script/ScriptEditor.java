package app.script;

/**
 * Actions the script edit dialog sends to its presenter; an id of -1 loads a new script.
 */
public interface ScriptEditor extends ScriptPresenter {
    void loadScript(ScriptEditView view, int id);

    LocaleOption[] getLocaleOptions();

    void onLocaleChanged(LocaleOption option);

    void onNameChanged(String name);

    void onOk();
}
