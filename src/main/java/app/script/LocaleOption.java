package app.script;

import java.util.Locale;

/**
 * One entry of the language chooser.
 */
public class LocaleOption {
    public String label;
    public Locale locale;

    LocaleOption(String label, Locale locale) {
        this.label = label;
        this.locale = locale;
    }
}
