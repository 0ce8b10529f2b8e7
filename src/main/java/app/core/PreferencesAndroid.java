/*
 * Stores app preferences in the default SharedPreferences of the application instance and writes
 * each change with apply(). Ints and longs are saved as strings and parsed back when read, while
 * booleans, floats and strings use their own types. Building the object loads preferences. Loading
 * first rewrites the selfLineSpeak setting and then runs the base class's loading step.
 */
package app.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.script.AppPreferences;
import app.script.FentavexUtil;
import app.script.ResourceProvider;

import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;

public class PreferencesAndroid extends AppPreferences
{
  public PreferencesAndroid()
  {
    super();
    loadPreferences();
  }
  @Override
  public void putString(String key, String value)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.apply();
  }
  public int getIntOr(String prefName, int defaultValue)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    // The default is turned into a string so that a stored value and a missing one are both parsed
    // the same way; a non-numeric stored value throws NumberFormatException.
    String prefValue = prefs.getString(prefName, Integer.toString(defaultValue));
    return Integer.parseInt(prefValue);
  }
  @Override
  public boolean getBoolean2(String key, boolean defaultValue)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    return prefs.getBoolean(key, defaultValue);
  }
  @Override
  public float getFloat2(String key, float defaultValue)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    return prefs.getFloat(key, defaultValue);
  }
  @Override
  public int getInt(String key)
  {
    // A missing key is reported through require instead of quietly yielding a default.
    Integer r = getIntOrNull(key);
    if ( r == null)
      FentavexUtil.instance.require(false, "FentavexDb.prefGetInt Preference not found. key=" + key);
    return r;
  }
  @Override
  public Integer getIntOrNull(String key)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    // The sentinel default is not a number, so getting it back means the key is absent and null is
    // returned; a stored "3" gives 3.
    String queryResult = prefs.getString(key, "qazwsx");  // Non-existant string value
    if (queryResult.equals("qazwsx"))
      return null;
    return Integer.parseInt(queryResult);
  }
  @Override
  public long getLong(String prefName, long defaultValue)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    String prefValue = prefs.getString(prefName, Long.toString(defaultValue));
    return Long.parseLong(prefValue);
  }
  @Override
  public String getString2(String key, String defaultValue)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    return prefs.getString(key, defaultValue);
  }
  @Override
  public void loadPreferences()
  {
    // The migration runs first, so the base class load runs against values already rewritten.
    migrateSelfLineSpeak();
    super.loadPreferences();
  }
  @Override
  public void putBoolean(String key, boolean value)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(key, value);
    editor.apply();
  }
  @Override
  public void putFloat(String key, float value)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putFloat(key, value);
    editor.apply();
  }
  @Override
  public void putInt(String key, int value)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    SharedPreferences.Editor editor = prefs.edit();
    // Ints are written as strings to match getInt, getIntOr and getIntOrNull, which read with
    // getString; a value stored with putInt would make those calls throw ClassCastException.
    editor.putString(key, Integer.toString(value));
    editor.apply();
  }
  @Override
  public void putLong(String prefName, long value)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
    SharedPreferences.Editor editor = prefs.edit();
    // Longs are kept as strings too, matching getLong.
    editor.putString(prefName, Long.toString(value));
    editor.apply();
  }

  private void migrateSelfLineSpeak()
  {
    // The selfLineSpeak key must already exist, since getInt reports a missing key. When it holds
    // the Never code, it is set to the Always code and selfLineSpeak2 is set to its own Never
    // code. All codes are parsed from string resources.
    int value = getInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeak_key));
    if (value == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeakNever)))
    {
      putInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeak_key), Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeakAlways)));
      putInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeak2_key), Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_selfLineSpeak2Never)));
    }
  }
}
