package app.script;

import com.fentavex.fentavex3free.R;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SpeechSynthesizer {

	public static class Voice2 implements Comparable<Voice2> {
		public String voiceCode;
		public Locale locale;
		public String displayName;
		public String sortPrefix; // compared ahead of the display name when sorting

		@Override
		public int compareTo(Voice2 that) {
			// Sorts on prefix, then name, then code, ignoring case. A null field concatenates as
			// "null".
			String thisDisplay = this.sortPrefix + this.displayName + this.voiceCode;
			String thatDisplay = that.sortPrefix + that.displayName + that.voiceCode;
			return thisDisplay.compareToIgnoreCase(thatDisplay);
		}

		public Voice2(){}

		@Override
		public String toString() {
			return "Voice{" +
					"voiceCode='" + voiceCode + '\'' +
					", displayName='" + displayName + '\'' +
					'}';
		}

		public Voice2(String name, Locale locale, String sortPrefix, String displayName){
			this.voiceCode = name;
			this.locale = locale;
			this.displayName = displayName;
			this.sortPrefix = sortPrefix;
		}
	}

	public static class UtteranceTimer extends Timer {
		TimerTask pendingTask;   //null if no task is pending
		public void runPending() {
			if (pendingTask != null) {
				// Cancelled first so the timer thread does not also run it, then run on the
				// calling thread unless the timer thread has already started it. Cleared before
				// the run, so a task that the run schedules stays pending.
				TimerTask task = pendingTask;
				pendingTask = null;
				if (task.cancel()) task.run();
			}
		}
		@Override
		public void schedule(TimerTask task, long delay) {
			// Only one task may be pending at a time.
			if (pendingTask != null) {
				FentavexUtil.instance.require(false, "FentavexUtil.UtteranceTimer Attempt to schedule more than one task");
			}
			pendingTask = task;
			super.schedule(task, delay);
		}
		// cancels the pending task only; the timer stays usable for the next one
		public void cancelPending() {
			if (pendingTask != null) {
				pendingTask.cancel();
				pendingTask = null;
			}
		}
	}

	public static class UtteranceTask extends TimerTask {
		MessageQueue.MessageHandler utterance;
		UtteranceTask(MessageQueue.MessageHandler utterance) {
			this.utterance = utterance;
		}
		@Override
		public void run() {
			FentavexUtil.instance.writeTrace("entered");
			// Cleared before stopping so the handler stopUtterance calls can schedule the next
			// utterance without tripping the one-task check.
			utteranceTimer.pendingTask = null;
			current.stopUtterance(utterance);
		}
	}

	public static SpeechSynthesizer current;

	//base of the random default pitch, in thousandths
	public static int PITCH_BASE = 200 + 2 * 8 * 25;
	//upper bound of the random part of the default pitch
	public static int PITCH_SPREAD = 500;
	//base of the default speech rate, in thousandths
	public static int SPEED_BASE = 600;
	//half of this is added to the default speech rate
	public static int SPEED_SPREAD = 1000;

	// return a random default pitch
	public static final Random random = new Random();
	public static int randomPitch() {
		// PITCH_BASE is 200 + 400 = 600, so this returns 600 to 1099. PITCH_SPREAD must be positive
		// or nextInt throws.
		return PITCH_BASE + random.nextInt(PITCH_SPREAD);
	}
	public static int defaultSpeed() {
		// 600 + 500 = 1100.
		return SPEED_BASE + SPEED_SPREAD / 2;
	}

	//set to 1 when speaking with a handler
	public static int callbackActive = 0;

	// timer that delays utterances
	public static UtteranceTimer utteranceTimer = new UtteranceTimer();

	private static final Pattern SILENCE_TAG_PATTERN = Pattern.compile("(\\(beat\\))|(\\(pause\\))",Pattern.CASE_INSENSITIVE);
	/**
	 * One shared Matcher holds the match state, so speakSegments calls must not overlap.
	 */
	private static final Matcher SILENCE_TAG_MATCHER = SILENCE_TAG_PATTERN.matcher("");

	Voice2 pickVoice(Locale locale) {
			// Falls back to US voices, then to the fallback list. The pick is random, so repeated
			// calls can return different voices.
			Voice2[] voices = ChrPrefs.instance.getVoicesFor(locale);
			if (voices.length == 0) {
				voices = ChrPrefs.instance.getVoicesFor(Locale.US);
			}
			if (voices.length == 0) {
				voices = ChrPrefs.instance.getDefaultVoices();
			}
			FentavexUtil.instance.require(voices.length > 0, "No TTS voices found");
			Random random = new Random();
			return voices[random.nextInt(voices.length)];
		}

		/**
		 * Returns the first voice with this code, or null if none matches.
		 */
		public Voice2 findVoice(String voiceCode) {
			 Voice2 result = null;
			 Voice2[] voices = ChrPrefs.instance.getVoices();
			 for (Voice2 voice : voices) {
				 if (voice.voiceCode.equals(voiceCode)) {
					 result = voice;
					 break;
				 }
			 }
			 return result;
		}

		/**
		 * null when no voice has this code.
		 */
		public Integer indexOfVoice(String voiceCode) {
			Voice2[] voices = ChrPrefs.instance.getVoices();
			Integer result = null;
			for (int i = 0; i < voices.length; i++) {
				if(voices[i].voiceCode.equals(voiceCode)) {
					result = i;
					break;
				}
			}
			return result;
		}

		public abstract void playSelfLineBeep();

		public abstract void playIntroBeep();

		public abstract void release();

		public abstract void acquireWakeLock();

		public abstract String localeDisplayName(java.util.Locale locale);

		// plays the line's recorded audio if it has any, else speaks its text
		public void speak(UIScript.ScriptLine line, UIScript.ScriptCharacter character, Boolean forceOn, MessageQueue.MessageHandler handler) {
			// Recorded audio takes precedence over the text.
			if (line.record == null) {
				speakSegments(character, line.text, forceOn, handler);
			} else {
				playAudio(line.record, forceOn,handler);
			}
		}

		void speakSegments(UIScript.ScriptCharacter character, String text, Boolean forceOn, MessageQueue.MessageHandler handler) {
			if (handler != null) {
				callbackActive = 1;
			}
			final int theatreplay_id = 999;
			final int theatreplay_alternate_id = 998;
			// beat and pause tags are hidden in braces so that stripping parentheses keeps them
			if (character.chrId != theatreplay_id &&
			        character.chrId != theatreplay_alternate_id &&
					!AppPreferences.instance.notesLineSpeakAlways) {
				// Restored tags are lower case whatever their original case, as in "(BEAT)"
				// becoming "(beat)".
				text = FentavexUtil.stripParentheses(text.replaceAll("(?i)\\(beat\\)", "{beat}")
						.replaceAll("(?i)\\(pause\\)", "{pause}"))
						.replaceAll("\\{beat\\}", "(beat)")
						.replaceAll("\\{pause\\}", "(pause)");
			}
			String id = ResourceProvider.instance.getString(R.string.tts_id);
			String id2 = ResourceProvider.instance.getString(R.string.tts_id_last);
			// Keeps the final segment non-empty even when the text ends with a tag.
			text = text + " ";
			float textPitch = character.pitch;
			float textSpeed = character.speed;

			SILENCE_TAG_MATCHER.reset(text);
			int end = 0;
			// speak the text between silence tags, unless the tags are to be spoken
			while (AppPreferences.instance.pausesSpeak == false &&
					SILENCE_TAG_MATCHER.find()) {
				// Every segment but the last uses id. A leading tag makes this first segment
				// empty.
				speakText(text.substring(end, SILENCE_TAG_MATCHER.start()), id, forceOn, character.getVoice(), textPitch, textSpeed, handler);
				if (AppPreferences.instance.pausesObserve) {
					int delay;
					if (SILENCE_TAG_MATCHER.group().equalsIgnoreCase("(beat)")) {
						delay = 1000;
					} else {
						delay = 3000;
					}
					FentavexUtil.instance.writeTrace("Playing silence tag:" + SILENCE_TAG_MATCHER.group()  + " delay:" + delay);
					playSilence(delay, id, handler);
				}
				// The tag text is dropped even when pausesObserve is off and no silence is played.
				end = SILENCE_TAG_MATCHER.end();
			}
			String lastText =  end < text.length() ?  text.substring(end) : " ";
			// Only the final segment uses id2.
			speakText(lastText, id2, forceOn, character.getVoice(), textPitch, textSpeed, handler);
		}

		public abstract void playSilence(int ms, String id, MessageQueue.MessageHandler handler);

		public abstract void speakText(String text, String id, boolean forceOn, Voice2 voice, float textPitch, float textSpeed, MessageQueue.MessageHandler handler);

		public abstract void stopUtterance(MessageQueue.MessageHandler utteranceFinished);

		public abstract boolean requestAudioFocus();

		public abstract void playAudio(byte[] audio, boolean forceOn, MessageQueue.MessageHandler handler);
 }
