/*
 * Pairs a voice name with its locale in two public fields.
 */
package app.script;

import java.util.Locale;

public class VoiceEntry {
	public String name;
	public Locale locale;
	
	VoiceEntry(String name, Locale locale) {
		this.name = name;
		this.locale = locale;
	}
}
