package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Presenter for editing the name and locale of a script, or for creating a new script.
 */
public class ScriptEditPresenter extends BasePresenter implements ScriptEditor {

    private UIScript script;
    private String name;
    private Locale locale;
    private boolean isNew;

    public static ScriptEditPresenter instance;

    private void updateView() {
        getView().setScriptData(name, SpeechSynthesizer.current.localeDisplayName(locale),
                hasName());
    }

    /**
     * The returned order is: the selected locale, then the script's locale, then supported locales
     * already in the list, then the stored script locales. When isNew is true, script is null;
     * each isNew check below short-circuits before script.info is read.
     */
    @Override
    public LocaleOption[] getLocaleOptions() {

        // Supported locales that are already in the list are put at the front
        final ArrayList<Locale> locales = new ArrayList<>();
        locales.addAll(Arrays.asList(ChrPrefs.instance.getSupportedLocales()));
        final Locale[] supportedLocales = ChrPrefs.instance.getSystemLocales();
        // Walking backwards while inserting at index 0 keeps the supported order. For supported
        // [A, B], B is inserted first, then A, giving [A, B, ...]. Entries are moved to the front.
        for (int i = supportedLocales.length - 1; i >= 0; i--) {
            final Locale l = supportedLocales[i];
            if (locales.contains(l) && (isNew || !l.equals(script.info.locale)) && !l.equals(locale))
                locales.add(0, locales.remove(locales.indexOf(l)));
        }

        // Put the script's locale and the selected locale at the front
        if (!isNew && locales.contains(script.info.locale))
            locales.add(0, locales.remove(locales.indexOf(script.info.locale)));
        // This comes after the script's locale so it ends up first. When editing without a locale
        // change, the script's locale is the one at the front.
        if (isNew || !locale.equals(script.info.locale)) {
            locales.remove(locale);
            locales.add(0, locale);
        }

        final LocaleOption[] options = new LocaleOption[locales.size()];
        for (int i = 0; i < locales.size(); i++) {
            final Locale l = locales.get(i);
            options[i] = new LocaleOption(SpeechSynthesizer.current.localeDisplayName(l), l);
        }
        return options;
    }

    void refreshView() {
        if (view != null)
            updateView();
    }

    private ScriptEditView getView() {
        return (ScriptEditView) view;
    }


    /**
     * An id of -1 means a new script, filled from defaults at once. Any other id loads the script
     * asynchronously behind a waiting message.
     */
    @Override
    public void loadScript(final ScriptEditView view, final int id) {
        super.attachView(view);
        script = null;

        isNew = id == -1;

        if (isNew) {
            // New script - use supplied defaults
            this.script = null;
            loadFromModel();
            updateView();
        } else {
            // Existing script - wait until it has been loaded
            showWaiting(ResourceProvider.instance.getString(R.string.uiscript_loading_script));
            UIScript.requestScript(id, new MessageQueue.MessageHandler() {
                @Override
                public void handleMessage(MessageQueue.Message msg) {
                    // Takes the same lock as detach(). A result that arrives after detach sees a
                    // null view and is dropped.
                    synchronized (ScriptEditPresenter.this) {
                        if (ScriptEditPresenter.this.view == null)
                            return;

                        script = (UIScript) msg.obj;
                        loadFromModel();
                        updateView();

                        hideWaiting();
                    }
                }
            });
        }
    }

    @Override
    public synchronized void detach() {
        // The view is cleared under the lock before anything else, so a pending load callback
        // returns early.
        view = null;
        if (script != null)
            script.saveAsync(null);
        super.detach();
    }

    /**
     * Only the empty string counts as no name; a name of spaces passes.
     */
    private boolean hasName() {
        return !name.equals("");
    }

    private void loadFromModel() {
        if (isNew) {
            this.name = "";
            this.locale = ChrPrefs.instance.defaultLocale();
        } else {
            final UIScript.ScriptInfo info = script.info;
            this.name = info.name;
            this.locale = info.locale;
        }
    }

    /**
     * Saves the changes: creates the script if it is new, else updates it.
     */
    private void save() {
        if (isNew)
            createScript();
        else
            updateScript();
    }

    /**
     * Returns without recording anything when the script has not loaded yet or when neither name
     * nor locale changed. A locale change resets every character's voice to the one picked for the
     * new locale. Those commands and the rename form one undo step.
     */
    private void updateScript() {
        FentavexUtil.instance.writeTrace("entered");
        if (this.script==null) return;
        // If nothing has changed then no need to record anything
        if (name.equals(this.script.info.name) && this.locale.equals(this.script.info.locale))
            return;

        // Wrap locale and name changes together
        final UndoStack.CommandGroup group = new UndoStack.CommandGroup();

        // If locale has changed then reset all character voices
        if (!locale.equals(script.info.locale)) {
            group.setLabel(ResourceProvider.instance.getString(R.string.cmd_uiscript_script_det_update_desc));
            for (final UIScript.ScriptCharacter chr : script.chars) {
                final UIScript.LocalizedNames newVoiceIds = chr.localizedNames.clone();
                newVoiceIds.setLocalized(SpeechSynthesizer.current.pickVoice(locale).voiceCode);
                script.updateChr(script.indexOfChr(chr), chr.name, chr.color, newVoiceIds,
                        chr.pitch, chr.speed, chr.hidden, chr.enabled, group);
            }
        }

        // Update locale and name
        script.renameScript(UIScript.indexOfScript(script.info), name, locale, group);
        script.undoHistory.push(group);
    }

    /**
     * The index is the current script count, so the new script goes at the end. It gets one
     * character with the default name.
     */
    private void createScript() {
        final int index = UIScript.listScripts().size();

        // Add script to the model
        this.script = UIScript.createScript(index, name, locale, true);
        // Add single person script
        script.chars.add(
                script.new ScriptCharacter(script.nextChrId(), ScriptDb.meChrName,
                        FentavexUtil.colorForName(ScriptDb.meChrName),
                        true, null,
                        SpeechSynthesizer.randomPitch(), SpeechSynthesizer.defaultSpeed(),
                        true, true));

        script.saveAsync(null);
    }

    @Override
    public void onLocaleChanged(LocaleOption option) {
        FentavexUtil.instance.writeTrace("ScriptEditPresenter.handleLocaleChange Entered");
        locale = option.locale;
        refreshView();
    }

    @Override
    public void onNameChanged(String code) {
        // An unchanged name skips the redundant refresh.
        if (code.equals(name))
            return;

        name = code;
        refreshView();
    }

    @Override
    public synchronized void onOk() {
        FentavexUtil.instance.writeTrace("ScriptEditPresenter.handleOK Entered");
        save();
        // Remember this as the locale most recently used
        ChrPrefs.instance.saveLocale(locale);
    }
}
