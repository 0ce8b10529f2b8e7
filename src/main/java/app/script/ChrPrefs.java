package app.script;

import android.util.SparseArray;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Voice and character preferences. Saved states and the enabled flag are held in memory only;
 * counters and warning flags go through AppPreferences.
 */
public abstract class ChrPrefs {
	public static ChrPrefs instance;
	/**
	 * Loaded once and shared by all instances; never cleared here.
	 */
	static VoiceManager2.Voice2[] voices;
	private final SparseArray<SavedState> savedStates = new SparseArray<SavedState>();
	private boolean enabled = false;

	public abstract void setCallback(ScriptCallback scriptCallback);
	public abstract String getVoiceName();
	public abstract VoiceManager2.Voice2[] allVoices();
	public abstract Locale[] allLocales();
	protected abstract VoiceManager2.Voice2[] loadVoices();

	static class SavedState {
		int pitch;
		int speed;
		int color;
		boolean self;

		public SavedState(int pitch, int speed, int color, boolean self) {
			this.pitch = pitch;
			this.speed = speed;
			this.color = color;
			this.self = self;
		}
	}
	public void remove(int chrId) {
		savedStates.delete(chrId);
	}
	public Locale lastLocale() {
		return AppPreferences.instance.loadLocale(ResourceProvider.instance.getString3(R.string.pref_localeLastUsed),
				Locale.getDefault());
	}
	public SavedState stateFor(int chrId) {
		// An unsaved character gets a fresh all-zero state that is not stored.
		return savedStates.get(chrId, new SavedState(0, 0, 0, false));
	}
	public boolean isEnabled() {
		return enabled;
	}
	public boolean isSubscriptionExpiredWarningGiven() {
		return AppPreferences.instance.getBoolean2(ResourceProvider.instance.getString3(R.string
				.pref_subscriptionExpiredWarningGiven_key), false);
	}
	public boolean isSubscriptionExpiresWarningGiven() {
		return AppPreferences.instance.getBoolean2(ResourceProvider.instance.getString3(R.string
				.pref_subscriptionExpiresWarningGiven_key), false);
	}
	public int getUsageCount() {
		return AppPreferences.instance.getInt(ResourceProvider.instance.getString3(R.string.pref_usageCount_key));
	}
	/**
	 * Only consecutive duplicates are dropped, so this relies on getVoices' sort keeping each
	 * locale's voices together.
	 */
	public Locale[] getAvailableLocales() {
		VoiceManager2.Voice2[] voices = getVoices();
		ArrayList<Locale> result = new ArrayList<Locale>();
		Locale previousLocale = null;

		for (VoiceManager2.Voice2 voice: voices) {
			if (!voice.locale.equals(previousLocale)) {
				result.add(voice.locale);
				previousLocale = voice.locale;
			}
		}
		return result.toArray(new Locale[0]);
	}
	public VoiceManager2.Voice2[] getVoicesFor(Locale locale) {
		VoiceManager2.Voice2[] voices = getVoices();
		ArrayList<VoiceManager2.Voice2> result = new ArrayList<VoiceManager2.Voice2>();

		for (VoiceManager2.Voice2 voice: voices) {
			if (voice.locale.equals(locale)) {
				result.add(voice);
			}
		}
		return result.toArray(new VoiceManager2.Voice2[0]);
	}
	/**
	 * Sorts the loaded array in place; Voice2 must be Comparable.
	 */
	public VoiceManager2.Voice2[] getVoices() {
		if (voices != null) {
			return voices;
		}
		voices = loadVoices();
		Arrays.sort(voices);
		return voices;
	}
	/**
	 * A read followed by a write, so two concurrent calls can lose an increment.
	 */
	public void incrementUsageCount() {
		int usageCount = getUsageCount();

		AppPreferences.instance.putInt(ResourceProvider.instance.getString3(R.string.pref_usageCount_key), ++usageCount);
	}
	public void setLastLocale(Locale locale) {
		AppPreferences.instance.saveLocale(ResourceProvider.instance.getString3(R.string.pref_localeLastUsed), locale);
	}
	public void putState(int chrId, int pitch, int speed, int color, boolean self) {
		savedStates.put(chrId, new SavedState(pitch, speed, color, self));
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setSubscriptionExpiredWarningGiven(boolean warningGiven) {
		AppPreferences.instance.putBoolean(ResourceProvider.instance.getString3(R.string
				.pref_subscriptionExpiredWarningGiven_key), warningGiven);
	}
	public void setSubscriptionExpiresWarningGiven(boolean warningGiven) {
		AppPreferences.instance.putBoolean(ResourceProvider.instance.getString3(R.string
				.pref_subscriptionExpiresWarningGiven_key), warningGiven);
	}
}
