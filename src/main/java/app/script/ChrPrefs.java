/*
 * Keeps the voice list, each script's reading position and a few stored counters and flags for the
 * script screens. A subclass supplies the platform parts: the player, the engine, the default and
 * available voices, and the system locales. getVoices fetches the available voices once, sorts
 * them and caches them in a static field, and getSupportedLocales and getVoicesFor both filter
 * that cache. Reading positions sit in a SparseArray keyed by script id. The usage count, warning
 * flags and last locale are stored under resource-string keys, so AppPreferences.instance and
 * ResourceProvider.instance must be set before those methods run.
 */
package app.script;

import android.util.SparseArray;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Voice and character preferences. Saved states and the upgrade welcome flag are held in memory only;
 * counters and warning flags go through AppPreferences.
 */
public abstract class ChrPrefs {
	/**
	 * Shared instance that ScriptDb.initialise reads and writes to track the upgrade welcome flag,
	 * so it must be set before the database initialises.
	 */
	public static ChrPrefs instance;
	/**
	 * Static, so the sorted list is cached for all instances until the process ends; null means it
	 * has not been loaded yet.
	 */
	static SpeechSynthesizer.Voice2[] voices;
	private final SparseArray<SavedState> savedStates = new SparseArray<SavedState>();
	private boolean upgradeWelcomePending = false;

	public abstract void getScriptPlayer(ScriptCallback scriptCallback);
	public abstract String getTtsEngine();
	public abstract SpeechSynthesizer.Voice2[] getDefaultVoices();
	public abstract Locale[] getSystemLocales();
	protected abstract SpeechSynthesizer.Voice2[] getAvailableVoices();

	static class SavedState {
		int scrollPosition;
		int scrollOffset;
		int lineNo;
		boolean manualScroll;

		public SavedState(int scrollPosition, int scrollOffset, int lineNo, boolean manualScroll) {
			this.scrollPosition = scrollPosition;
			this.scrollOffset = scrollOffset;
			this.lineNo = lineNo;
			this.manualScroll = manualScroll;
		}
	}
	public void deleteScript(int scriptId) {
		savedStates.delete(scriptId);
	}
	/**
	 * Uses the device's default locale as the fallback when nothing was saved under the last-used
	 * key.
	 */
	public Locale defaultLocale() {
		return AppPreferences.instance.loadLocale(ResourceProvider.instance.getString3(R.string.pref_localeLastUsed),
				Locale.getDefault());
	}
	public SavedState getSavedState(int scriptId) {
		// An unsaved script gets a fresh all-zero state that is not stored.
		return savedStates.get(scriptId, new SavedState(0, 0, 0, false));
	}
	public boolean isUpgradeWelcomePending() {
		return upgradeWelcomePending;
	}
	/**
	 * Both warning flags read as false until a setter stores a value.
	 */
	public boolean isExpiredShown() {
		return AppPreferences.instance.getBoolean2(ResourceProvider.instance.getString3(R.string
				.pref_subscriptionExpiredWarningGiven_key), false);
	}
	public boolean isExpiringShown() {
		return AppPreferences.instance.getBoolean2(ResourceProvider.instance.getString3(R.string
				.pref_subscriptionExpiresWarningGiven_key), false);
	}
	public int getUsageCount() {
		return AppPreferences.instance.getInt(ResourceProvider.instance.getString3(R.string.pref_usageCount_key));
	}
	/**
	 * Drops a locale only when it equals the one just before it, so one entry per locale relies on
	 * the sort keeping a locale's voices together. For example, voices in en_US, en_US and fr_FR
	 * give [en_US, fr_FR].
	 */
	public Locale[] getSupportedLocales() {
		SpeechSynthesizer.Voice2[] voices = getVoices();
		ArrayList<Locale> result = new ArrayList<Locale>();
		Locale previousLocale = null;

		for (SpeechSynthesizer.Voice2 voice: voices) {
			if (!voice.locale.equals(previousLocale)) {
				result.add(voice.locale);
				previousLocale = voice.locale;
			}
		}
		return result.toArray(new Locale[0]);
	}
	/**
	 * Matches locales exactly, so asking for en does not return en_GB voices; an unknown locale
	 * gives an empty array.
	 */
	public SpeechSynthesizer.Voice2[] getVoicesFor(Locale locale) {
		SpeechSynthesizer.Voice2[] voices = getVoices();
		ArrayList<SpeechSynthesizer.Voice2> result = new ArrayList<SpeechSynthesizer.Voice2>();

		for (SpeechSynthesizer.Voice2 voice: voices) {
			if (voice.locale.equals(locale)) {
				result.add(voice);
			}
		}
		return result.toArray(new SpeechSynthesizer.Voice2[0]);
	}
	public SpeechSynthesizer.Voice2[] getVoices() {
		if (voices != null) {
			return voices;
		}
		voices = getAvailableVoices();
		// Sorts in place by Voice2's natural ordering, and the cached array keeps that order for
		// every later caller.
		Arrays.sort(voices);
		return voices;
	}
	/**
	 * Each load counts as one use.
	 */
	public void load() {
		incrementUsageCount();
	}
	public void incrementUsageCount() {
		// Reads the stored count and writes it back one higher, e.g. 4 becomes 5.
		int usageCount = getUsageCount();

		AppPreferences.instance.putInt(ResourceProvider.instance.getString3(R.string.pref_usageCount_key), ++usageCount);
	}
	public void saveLocale(Locale locale) {
		AppPreferences.instance.saveLocale(ResourceProvider.instance.getString3(R.string.pref_localeLastUsed), locale);
	}
	public void savePosition(int scriptId, int scrollPosition, int scrollOffset, int lineNo, boolean manualScroll) {
		savedStates.put(scriptId, new SavedState(scrollPosition, scrollOffset, lineNo, manualScroll));
	}
	public void setUpgradeWelcomePending(boolean pending) {
		upgradeWelcomePending = pending;
	}
	public void setExpiredShown(boolean warningGiven) {
		AppPreferences.instance.putBoolean(ResourceProvider.instance.getString3(R.string
				.pref_subscriptionExpiredWarningGiven_key), warningGiven);
	}
	public void setExpiringShown(boolean warningGiven) {
		AppPreferences.instance.putBoolean(ResourceProvider.instance.getString3(R.string
				.pref_subscriptionExpiresWarningGiven_key), warningGiven);
	}
}
