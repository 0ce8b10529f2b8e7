package app.script;

import com.fentavex.fentavex3free.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Access to the stored preferences */
public abstract class AppPreferences {
    public static AppPreferences instance;

    public boolean subscriptionOverride = false;

    //Developer preferences

    /** Subscription level of the app */
    public LicenseManager.LicenseInfo subscription;

    //User preferences

    /** True if self lines should be hidden */
    public boolean selfLineHidden;
    /** True if self lines should be shown after speaking */
    public boolean selfLineAfterSpeak;
    /** True if self line should be spoken after pause */
    public boolean speakAfterPause;
    /** True if self line should be spoken on play */
    public boolean speakOnPlay;
    /** True if all self lines should be spoken (player 2) */
    public boolean selfLineSpeak2Always;
    /** True if all notes lines should be spoken */
    public boolean notesLineSpeakAlways;
    /** True if pauses should be observed */
    public boolean pausesObserve;
    /** True if pauses should be spoken */
    public boolean pausesSpeak;
    /** True if beeps should be added to self line */
    public boolean selfLineBeepAlways;
    /** True if repeat mode is set to scene repeat */
    public boolean repeatScene;
    /** True if repeat mode is set to script repeat */
    public boolean repeatScript;
    /** True if hint should always be shown */
    public boolean hintAlways;
    /** True if hint should never be shown */
    public boolean hintNever;
    /** True if self lines are to be recorded */
    public boolean recordSelfLines;
    /** True if other lines are to be recorded */
    public boolean recordOtherLines;
    /** True if notes lines are to be recorded */
    public boolean recordNotes;
    /** True if tips are to be shown */
    public boolean showTips;
    /** Current theme (light or dark used for UI) */
    public Theme theme;

    /** Keys for storing and loading language code from preferences file */
    String languageKey = "_languageCode";
    String countryKey = "_countryCode";

    public abstract float getFloat2(String key, float defValue);

    public abstract int getInt(String key);

    public abstract Integer getIntOrNull(String key);

    public abstract String getString2(String key, String defValue);

    public abstract boolean getBoolean2(String key, boolean defValue);

    public abstract long getLong(String key, long defValue);

    public abstract void putString(String key, String value);

    public abstract void putBoolean(String key, boolean value);

    public abstract void putFloat(String key, float value);

    public abstract void putInt(String key, int value);

    public abstract void putLong(String key, long value);

    /** Loads the locale saved for the given purpose, or returns the default */
    public Locale loadLocale(String purpose, Locale defaultLocale) {
        // Keys are the purpose followed by the suffix, so purpose "reading" uses
        // "reading_languageCode". When no language is stored, defaultLocale is returned and the
        // country is not read.
        String language = getString2(purpose + languageKey, "");
        if (!language.equals("")) {
            String country = getString2(purpose + countryKey, "");
            defaultLocale = new Locale(language, country);
        }
        return defaultLocale;
    }

    /** Loads all preferences */
    public void loadPreferences() {
        //get the preferences values and set the "setting" fields
        ResourceProvider resources = ResourceProvider.instance;
        // Each stored int is compared with integer values held as string resources. The first
        // unmatched value calls fail, which throws, so later preferences are not loaded.
        setSelfLineDisplay(getInt(resources.getString3(R.string.pref_selfLineDisplay_key)));
        setSelfLineSpeak(getInt(resources.getString3(R.string.pref_selfLineSpeak_key)));
        setSelfLineSpeak2(getInt(resources.getString3(R.string.pref_selfLineSpeak2_key)));
        setNotesLineSpeak(getInt(resources.getString3(R.string.pref_notesLineSpeak_key)));
        setPausesSpeak(getInt(resources.getString3(R.string.pref_pausesSpeak_key)));
        setSelfLineBeep(getInt(resources.getString3(R.string.pref_selfLineBeep_key)));
        setLinePlayRepeat(getInt(resources.getString3(R.string.pref_linePlayRepeat_key)));
        setShowHintDialog(getInt(resources.getString3(R.string.pref_showHintDialog_key)));
        setDialogRecording(getInt(resources.getString3(R.string.pref_dialogRecording_key)));
        setNotesRecording(getInt(resources.getString3(R.string.pref_notesRecording_key)));
        // showTips is true when the key is absent.
        showTips = getBoolean2(resources.getString3(R.string.pref_showTipsDialog_key), true);
        setTheme(getInt(resources.getString3(R.string.pref_theme_key)));
        // Developer preferences load only in trace mode, after the user preferences.
        if (FentavexUtil.traceEnabled) {
            loadDeveloperPrefs();
        }
    }

    /** Helper for loadPreferences() */
    public void setSelfLineSpeak(int pref) {
        // Flags are cleared first so only the matched option is set. The Always value is valid and
        // leaves both flags false.
        speakAfterPause = false;
        speakOnPlay = false;
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeakAfterPause))) {
            speakAfterPause = true;
        } else if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeakOnPlay))) {
            speakOnPlay = true;
        } else if (pref != Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeakAlways))) {
            FentavexUtil.instance.fail("Prefs.publishActionBeforeSpeaking Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void loadDeveloperPrefs() {
        int subscriptionType = getInt(ResourceProvider.instance.getString3(R.string.devpref_subscriptionType_key));
        // An unrecognised subscription type silently stays none and does not call fail, unlike the
        // user settings.
        LicenseManager.LicenseType licenseType = LicenseManager.LicenseType.none;
        if (subscriptionType == Integer.parseInt(ResourceProvider.instance.getString3(R.string.devpref_subscriptionTypeLifetime))) {
            licenseType = LicenseManager.LicenseType.lifetime;
        } else if (subscriptionType == Integer.parseInt(ResourceProvider.instance.getString3(R.string.devpref_subscriptionTypeAnnual))) {
            licenseType = LicenseManager.LicenseType.annual;
        } else if (subscriptionType == Integer.parseInt(ResourceProvider.instance.getString3(R.string.devpref_subscriptionTypeTrial))) {
            licenseType = LicenseManager.LicenseType.trial;
        }
        String renewalDateStr = getString2(ResourceProvider.instance.getString3(R.string.devpref_subscriptionRenewalDate_key), "2025-12-31");
        // The pattern accepts one- or two-digit month and day. SimpleDateFormat is lenient by
        // default, so out-of-range fields roll over instead of failing.
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-M-d");
        Date renewalDate = null;
        try {
            renewalDate = dateParser.parse(renewalDateStr);
        } catch (ParseException e) {
            // bad data display an error and leave date null
            FentavexUtil.instance.fail("Prefs.publishDeveloperPrefs Date invalid:" + renewalDateStr);
        }
        subscriptionOverride = getBoolean2(ResourceProvider.instance.getString3(R.string.devpref_subscriptionOverride_key), false);
        subscription = new LicenseManager.LicenseInfo(licenseType, renewalDate,
                getBoolean2(ResourceProvider.instance.getString3(R.string.devpref_subscriptionRenews_key), false));
    }

    /** Helper for loadPreferences() */
    public void setDialogRecording(int pref) {
        // There is no option that turns off both kinds of recording; any value other than the
        // three fails.
        recordSelfLines = false;
        recordOtherLines = false;
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_dialogRecordingAll))) {
            recordSelfLines = true;
            recordOtherLines = true;
        } else if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_dialogRecordingSelf))) {
            recordSelfLines = true;
        } else if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_dialogRecordingOthers))) {
            recordOtherLines = true;
        } else {
            FentavexUtil.instance.fail("Prefs.dialogRecording Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void setLinePlayRepeat(int pref) {
        repeatScene = false;
        repeatScript = false;
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_linePlayRepeatScene))) {
            repeatScene = true;
        } else if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_linePlayRepeatScript))) {
            repeatScript = true;
        } else if (pref != Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_linePlayRepeatNone))) {
            FentavexUtil.instance.fail("Prefs.publishLinePlayRepeat Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void setNotesLineSpeak(int pref) {
        notesLineSpeakAlways = false;
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_notesLineSpeakAlways))) {
            notesLineSpeakAlways = true;
        } else if (pref != Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_notesLineSpeakNever))) {
            FentavexUtil.instance.fail("Prefs.publishNotesLineSpeak Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void setNotesRecording(int pref) {
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_notesRecordingRecord))) {
            recordNotes = true;
        } else if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_notesRecordingDontRecord))) {
            recordNotes = false;
        } else {
            FentavexUtil.instance.fail("Prefs.notesRecording Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void setPausesSpeak(int pref) {
        pausesObserve = false;
        pausesSpeak = false;
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_pausesSpeakObserve))) {
            pausesObserve = true;
        } else if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_pausesSpeakSpeak))) {
            pausesSpeak = true;
        } else if (pref != Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_pausesSpeakNever))) {
            FentavexUtil.instance.fail("Prefs.publishPausesSpeak Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void setSelfLineBeep(int pref) {
        selfLineBeepAlways = false;
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineBeepAlways))) {
            selfLineBeepAlways = true;
        } else if (pref != Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineBeepNever))) {
            FentavexUtil.instance.fail("Prefs.setSelfLineBeep Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void setSelfLineDisplay(int pref) {
        selfLineHidden = false;
        selfLineAfterSpeak = false;
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineDisplayNever))) {
            selfLineHidden = true;
        } else if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineDisplayAfterSpeak))) {
            selfLineAfterSpeak = true;
        } else if (pref != Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineDisplayAlways))) {
            FentavexUtil.instance.fail("Prefs.publishSelfLineDisplay Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void setSelfLineSpeak2(int pref) {
        selfLineSpeak2Always = false;
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeak2Always))) {
            selfLineSpeak2Always = true;
        } else if (pref != Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeak2Never))) {
            FentavexUtil.instance.fail("Prefs.publishSelfLineSpeak2 Invalid value:" + pref);
        }
    }

    /** Helper for loadPreferences() */
    public void setShowHintDialog(int pref) {
        hintAlways = false;
        hintNever = false;
        // Sometimes leaves both flags false; only Never sets hintNever.
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_showHintDialogAlways))) {
            hintAlways = true;
        } else if (pref != Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_showHintDialogSometimes))) {
            if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_showHintDialogNever))) {
                hintNever = true;
            } else {
                FentavexUtil.instance.fail("Prefs.publishShowHintDialog Invalid value:" + pref);
            }
        }
    }

    /**
     * Called during loading of preferences.
     * @param pref Code for preferred theme
     */
    public void setTheme(int pref) {
        // There is no default, so theme stays null until a valid value is loaded.
        if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_themeLight))) {
            theme = Theme.LIGHT;
        } else if (pref == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_themeDark))) {
            theme = Theme.DARK;
        } else {
            FentavexUtil.instance.fail("Prefs.publishTheme Invalid value:" + pref);
        }
    }

    public static enum Theme {
        LIGHT,
        DARK
    }

    public void setInt(String preferenceKey, String preferenceValue) {
        // A non-numeric value throws NumberFormatException.
        putInt(preferenceKey, Integer.parseInt(preferenceValue));
    }

    /** Saves the locale for the given purpose */
    public void saveLocale(String purpose, Locale locale) {
        // Writes the keys that loadLocale reads for the same purpose.
        putString(purpose + languageKey, locale.getLanguage());
        putString(purpose + countryKey, locale.getCountry());
    }
}
