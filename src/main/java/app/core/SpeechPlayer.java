/*
 * Carries out the SpeechSynthesizer hooks on Android. Text goes to the app's shared text-to-speech
 * engine, recordings to its shared MediaPlayer, and beeps to a ToneGenerator created on first use;
 * the class also manages a wake lock and audio focus. Callers learn of completion through a
 * Message(1) passed to the handler they supply. For speech this happens only for the utterance
 * whose id equals the tts_id_last string, and for recordings it comes from the media player's
 * completion listener. The static callbackActive flag decides what stopUtterance stops. release
 * stops both outputs, cancels the utterance timer and frees the tone generator.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.script.ChrPrefs;
import app.script.MessageQueue;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.SpeechSynthesizer;

import com.fentavex.fentavex3.AppHelper;
import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Encapsulates all speech functionality into a single class.<br>
 * Responsible for Text-to-Speech and Audio Playback.<br>
 */
public class SpeechPlayer extends SpeechSynthesizer
{
    /**
     * A FULL_WAKE_LOCK created once per instance in the constructor.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * 5 × 60 × 1000 = 300000 ms, after which the system releases the lock on its own.
     */
    private long wakeLockTimeoutMs = 5 * 60 * 1000;         // 5 mins

    /**
     * Null until the first beep and again after release.
     */
    private ToneGenerator toneGenerator;

    public SpeechPlayer()
    {
        // Create a wake lock for this app
        PowerManager pm = (PowerManager) MyApp.instance.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.fentavex.fentavex3:ScriptPlayer");
    }

    private Voice findTtsVoice(Voice2 voice2)
    {
        Set<Voice> ttsVoices;

        // The voice set may be null; it is then treated as empty, so the lookup falls through to
        // the default voice.
        ttsVoices = MyApp.instance.readyTts.getVoices();
        if (ttsVoices == null)
        {
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "No ttsVoices found for engine:" + ChrPrefs.instance.getTtsEngine());
            ttsVoices = new HashSet<>();
        }

        for (Voice voice : ttsVoices)
        {
            // Matches on the exact engine voice name held in voiceCode.
            if (voice.getName().equals(voice2.voiceCode))
            {
                return voice;
            }
        }

        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "ttsVoice not found for voice:" + voice2.voiceCode);
        // When no name matches, the engine's default voice is used after logging an error.
        return MyApp.instance.readyTts.getDefaultVoice();
    }

    private static void setUtteranceCallback(MessageQueue.MessageHandler utteranceFinished)
    {
        // Setting the listener replaces the previous one, so only the handler from the latest
        // playSilence or speakText call is notified.
        MyApp.instance.readyTts.setOnUtteranceCompletedListener((String utteranceId) ->
        {
            // Only the last utterance of a batch moves the player on
            if (utteranceId.equals(ResourceProvider.instance.getString(R.string.tts_id_last)) && utteranceFinished != null)
            {
                utteranceFinished.handleMessage(new MessageQueue.Message(1));
            }
        });
    }

    @Override
    public void playSelfLineBeep()
    {
        if (toneGenerator == null)
        {
            // The generator is created lazily at volume 100, the top of its 0 to 100 range, and
            // both beeps share it.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    @Override
    public void playIntroBeep()
    {
        if (toneGenerator == null)
        {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        // The intro beep differs from the self-line beep so the two can be told apart.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
    }

    @Override
    public void stopUtterance(MessageQueue.MessageHandler utteranceFinished)
    {
        // 1: TTS callback active, otherwise recording playback
        if (SpeechSynthesizer.callbackActive == 1)
        {
            MyApp.instance.stopTts();
        }
        else
        {
            MyApp.instance.mediaPlayer.stop();
            // MediaPlayer.stop does not fire the completion listener, so the handler is called
            // directly to let the player move on.
            utteranceFinished.handleMessage(new MessageQueue.Message(1));
        }
    }

    @Override
    public void acquireWakeLock()
    {
        // Use a WakeLock to keep scripts playing
        wakeLock.acquire(wakeLockTimeoutMs);
    }

    @Override
    public String localeDisplayName(Locale locale)
    {
        if (locale == null)
        {
            return "";
        }

        // Both names depend on the default locale. For example, with an English default,
        // Locale("en", "US") gives "English - United States", while Locale("fr") gives just
        // "French".
        String countryDisplay = locale.getDisplayCountry();

        // The display name has the format shown below
        return locale.getDisplayLanguage() + (!countryDisplay.equals("") ? " - " + locale.getDisplayCountry() : "");
    }

    @Override
    public boolean requestAudioFocus()
    {
        AudioManager audioManager = (AudioManager) MyApp.instance.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
        {
            return false;
        }

        // Asks for lasting focus on the music stream; a false return means either no audio service
        // or a refused request.
        int result = audioManager.requestAudioFocus(SpeechPlayer.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void playAudio(byte[] audioBlob, boolean volumeOn, MessageQueue.MessageHandler utteranceFinished)
    {
        if (utteranceFinished != null)
        {
            // Setting the flag to 2 sends stopUtterance down the media-player branch for this
            // recording.
            SpeechSynthesizer.callbackActive = 2;
        }

        FileInputStream inStream;
        ByteArrayInputStream byteASInputStream;
        File lclTempFile;
        // The blob is copied in 2048-byte chunks until read signals the end of the array.
        int buffSize = 2048;
        int readCount;
        byte[] lclMp3AudioBuff = new byte[buffSize];

        byteASInputStream = new ByteArrayInputStream(audioBlob);
        // One fixed temp path is reused, so each recording overwrites the previous one.
        lclTempFile = new File(AppHelper.tempRecordPath);

        try (FileOutputStream lclOutputStream = new FileOutputStream(lclTempFile))
        {
            // Copy the audio into a temp file for the media player
            while ((readCount = byteASInputStream.read(lclMp3AudioBuff, 0, buffSize)) > 0)
            {
                lclOutputStream.write(lclMp3AudioBuff, 0, readCount);
            }

            // Resetting returns the player to its idle state, which setDataSource needs after an
            // earlier playback.
            MyApp.instance.mediaPlayer.reset();
            MyApp.instance.mediaPlayer.setOnCompletionListener(mp ->
            {
                if (utteranceFinished != null)
                {
                    utteranceFinished.handleMessage(new MessageQueue.Message(1));
                }
            });

            // The file is flushed and closed before it is reopened for reading, so the player sees
            // all bytes; the try block closes it again harmlessly.
            lclOutputStream.flush();
            lclOutputStream.close();
            inStream = new FileInputStream(lclTempFile);
            // Android allows the descriptor to be closed as soon as setDataSource returns.
            MyApp.instance.mediaPlayer.setDataSource(inStream.getFD());
            inStream.close();

            // volumeOn picks full or silent volume for both channels.
            float volume = volumeOn ? 1.0f : 0.0f;
            MyApp.instance.mediaPlayer.setVolume(volume, volume);
            MyApp.instance.mediaPlayer.prepare();
            MyApp.instance.mediaPlayer.start();
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it is caught here first and
            // the handler is not called on this path.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            FentavexUtil.instance.writeTrace("IOError trying to play recording");
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "IOError trying to play recording");
            // Unstick the player
            if (utteranceFinished != null)
            {
                utteranceFinished.handleMessage(new MessageQueue.Message(1));
            }
        }
    }

    @Override
    public void playSilence(int lengthMs, String utteranceId, MessageQueue.MessageHandler utteranceFinished)
    {
        if (MyApp.instance.readyTts == null)
        {
            // No engine: the segment that follows the silence unsticks the player
            return;
        }
        HashMap<String, String> dictionary = new HashMap<>();
        // The legacy parameter map takes the id under "utteranceId", which the completion listener
        // then compares with tts_id_last.
        dictionary.put("utteranceId", utteranceId);

        setUtteranceCallback(utteranceFinished);
        FentavexUtil.instance.writeTrace("Queueing silence lengthMs:" + lengthMs);
        // QUEUE_ADD appends the silence after anything already queued.
        MyApp.instance.readyTts.playSilence(lengthMs, TextToSpeech.QUEUE_ADD, dictionary);
    }

    @Override
    public void speakText(String text, String utteranceId, boolean volumeOn, Voice2 voice, float pitch, float speechRate, MessageQueue.MessageHandler utteranceFinished)
    {
        if (MyApp.instance.readyTts == null)
        {
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "FentavexUtil.speakOut TTS Null");
            // Unstick the player: the last segment reports itself finished, as the engine would
            if (utteranceId.equals(ResourceProvider.instance.getString(R.string.tts_id_last)) && utteranceFinished != null)
            {
                utteranceFinished.handleMessage(new MessageQueue.Message(1));
            }
            return;
        }

        // Rate and pitch arrive in thousandths: 1000 gives 1.0, the normal value, and 1500 gives
        // 1.5.
        speechRate = speechRate / 1000f;
        pitch = pitch / 1000f;

        HashMap<String, String> dictionary = new HashMap<>();

        dictionary.put("utteranceId", utteranceId);
        // Speech plays at volume 0.4 of the engine's 0 to 1 range when on, and at 0 when off.
        dictionary.put("volume", Float.toString(volumeOn ? 0.4f : 0.0f));

        // Voice, rate and pitch are engine-wide settings, so they apply to this and later
        // utterances until they are set again.
        MyApp.instance.readyTts.setVoice(findTtsVoice(voice));
        MyApp.instance.readyTts.setSpeechRate(speechRate);
        MyApp.instance.readyTts.setPitch(pitch);

        // Text over the engine's limit is cut; with a limit of 4000, a 5000-character text keeps
        // its first 4000 characters.
        text = text.substring(0, Math.min(text.length(), TextToSpeech.getMaxSpeechInputLength()));

        setUtteranceCallback(utteranceFinished);
        MyApp.instance.readyTts.speak(text, TextToSpeech.QUEUE_ADD, dictionary);
    }

    @Override
    public void release()
    {
        // stop is only called while playback is running.
        if (MyApp.instance.mediaPlayer.isPlaying())
        {
            MyApp.instance.mediaPlayer.stop();
        }

        MyApp.instance.stopTts();
        // Any pending utterance timeout is cancelled so it cannot fire after release.
        SpeechSynthesizer.utteranceTimer.cancelPending();
        if (toneGenerator != null)
        {
            // the beeps make a new one when they next play
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    // This listener is registered at AudioManager.requestAudioFocus() in SpeechPlayer.requestAudioFocus,
    // and it will be activated when another app requests Audio Focus.
    // If that happens OnAudioFocusChangeListener.onAudioFocusChange() gets called with Audio Focus being lost.
    // That is when you are supposed to release your Audio resources.
    private static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            AudioManager am = (AudioManager) MyApp.instance.getSystemService(Context.AUDIO_SERVICE);
            if (am == null)
            {
                return;
            }
            switch (focusChange)
            {
                case (AudioManager.AUDIOFOCUS_LOSS):
                    // Stop playback
                    MyApp.instance.scriptPlayer.stop();
                    // Only a lasting loss gives up focus; transient losses stop playback but keep
                    // the focus request registered.
                    am.abandonAudioFocus(audioFocusListener);
                    break;

                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                    // Pause playback
                    MyApp.instance.scriptPlayer.stop();
                    break;

                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                    // Pause playback
                    MyApp.instance.scriptPlayer.stop();
                    break;
            }
        }
    };
}
