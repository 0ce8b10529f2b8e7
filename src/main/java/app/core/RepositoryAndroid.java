/*
 * Supplies Android platform data to ChrPrefs: text-to-speech voices and the engine name from the
 * app's TTS objects, the system locale list, and the script player once it exists. Voices and
 * locales are cut down to language and country. getAvailableVoices keeps offline voices, sorts
 * them and names each one through VoiceNames, or with a numbered label when VoiceNames has no
 * name. getScriptPlayer waits on a background thread and hands the result to its callback.
 */
package app.core;

import android.content.res.Resources;
import android.os.SystemClock;
import android.speech.tts.Voice;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import app.script.ChrPrefs;
import app.script.MessageQueue;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.ScriptCallback;
import app.script.SpeechSynthesizer;

import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RepositoryAndroid extends ChrPrefs
{
  private SpeechSynthesizer.Voice2 toLanguageVoice(Voice voice)
  {
    Locale locale = voice.getLocale();
    // Rebuilding the Locale from language and country drops any script or variant, so such a voice
    // groups with the plain en_US voices, for example.
    locale = new Locale(locale.getLanguage(), locale.getCountry());
    return new SpeechSynthesizer.Voice2(
        voice.getName(),
        locale,
        SpeechSynthesizer.current.localeDisplayName(locale),
        "");

  }
  @Override
  public SpeechSynthesizer.Voice2[] getDefaultVoices()
  {
    Voice defaultVoice = MyApp.instance.readyTts.getDefaultVoice();
    // The platform's default voice is matched by name against the synthesizer's list, and a miss
    // is reported through require.
    SpeechSynthesizer.Voice2 voice = SpeechSynthesizer.current.findVoice(defaultVoice.getName());
    FentavexUtil.instance.require(voice != null, "RepositoryAndroid.getDefaultVoice voiceCode not found");
    SpeechSynthesizer.Voice2[] defaults = new SpeechSynthesizer.Voice2[1];
    defaults[0] = voice;
    return defaults;
  }

  @Override
  public Locale[] getSystemLocales()
  {
    LocaleListCompat lang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
    Locale[] result = new Locale[lang.size()];
    for (int i = 0; i < lang.size(); ++i)
    {
      Locale locale = lang.get(i);
      result[i] = new Locale(locale.getLanguage(), locale.getCountry());
    }
    return result;
  }

  @Override
  public void getScriptPlayer(ScriptCallback callback)
  {
    // Polls every 100 ms for at most 150 tries, about 15 seconds, and always sleeps at least once;
    // the callback therefore runs on this new thread, not on the caller's.
    new Thread()
    {
      @Override
      public void run()
      {
        int count = 0;
        do
        {
          ++count;
          FentavexUtil.instance.writeTrace("Sleeping for scriptPlayer");
          SystemClock.sleep(100);
        }
        while (MyApp.instance.scriptPlayer == null && count < 150);
        if (MyApp.instance.scriptPlayer == null)
        {
          FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "LinePlayActivity.onResume scriptPlayer did not initialise");
          // A null payload tells the callback that no player is available.
          callback.onCallback(new MessageQueue.Message((Object) null));
          return;
        }
        // A player that exists but did not get audio focus is also reported as a null player.
        if (!SpeechSynthesizer.current.requestAudioFocus())
        {
          FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "LinePlayActivity.onResume Did not obtain audio focus");
          callback.onCallback(new MessageQueue.Message((Object) null));
          return;
        }
        callback.onCallback(new MessageQueue.Message(MyApp.instance.scriptPlayer));
      }
    }.start();
  }
  @Override
  public String getTtsEngine()
  {
    return MyApp.instance.ttsEngine;
  }
  @Override
  public SpeechSynthesizer.Voice2[] getAvailableVoices()
  {
    //region Filter & sort available voices, and name them
    ArrayList<SpeechSynthesizer.Voice2> voices = new ArrayList<>();
    Set<Voice > avail = MyApp.instance.readyTts.getVoices();
    if (avail == null)
      avail = new HashSet<>();
    for (Voice v : avail)
      if (v.isNetworkConnectionRequired() == false)
        voices.add(toLanguageVoice(v));
    SpeechSynthesizer.Voice2[] voiceArray = voices.toArray(new SpeechSynthesizer.Voice2[0]);

    // Sorting follows Voice2's natural order, which sets the runs of locales that the numbering
    // below counts within.
    Arrays.sort(voiceArray);

    // Give each voice a friendly name for allocating to characters
    Locale currentLocale = null;
    int currentVoiceNumber = 0;
    for (SpeechSynthesizer.Voice2 v : voiceArray)
    {
      // The counter restarts whenever the locale differs from the previous voice's, so fallback
      // numbers count within each run of equal locales.
      if (!v.locale.equals(currentLocale))
      {
        currentLocale = v.locale;
        currentVoiceNumber = 0;
      }
      v.displayName = VoiceNames.pickVoiceName(v.locale, v.voiceCode);
      // Only a language VoiceNames has no list for, such as de_DE, gets a numbered name; two such
      // voices get numbers 1 and 2.
      if (v.displayName == null)
      {
        ++currentVoiceNumber;
        // "female" is tested first because it contains "male"; otherwise a code like en-us-female
        // would be labelled male.
        if (v.voiceCode.toLowerCase().contains("female"))
          v.displayName = ResourceProvider.instance.getString3(R.string.chr_edit_voice_name_female, currentVoiceNumber);
        else if (v.voiceCode.toLowerCase().contains("male"))
          v.displayName = ResourceProvider.instance.getString3(R.string.chr_edit_voice_name_male, currentVoiceNumber);
        else
          v.displayName = ResourceProvider.instance.getString3(R.string.chr_edit_voice_name, currentVoiceNumber);
      }
    }
    //endregion
    return voiceArray;
  }
}
