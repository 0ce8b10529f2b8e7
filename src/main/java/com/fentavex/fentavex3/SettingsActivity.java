/*
 * Shows the preference screen, keeps each list preference's summary set to its chosen entry, and
 * reacts to saved changes. While resumed it listens to the shared preferences. Every change
 * refreshes the summaries and reloads AppPreferences, and some keys do more: offer the tips
 * dialog, reset hint flags, or apply a new theme and recreate the screen. A set of developer
 * preferences is added and summarised only when FentavexUtil.traceEnabled is true. The theme used
 * at creation is remembered, so a change made while the screen was not listening still takes
 * effect on resume.
 */
package com.fentavex.fentavex3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import app.script.AppPreferences;
import app.script.FentavexUtil;
import app.core.MenuHelper;

import com.fentavex.fentavex3free.R;

import java.util.Arrays;

public class SettingsActivity extends PreferenceActivityAppCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference lineBeepPref;
    private ListPreference selfLineSpeakPref;
    private ListPreference selfLineSpeak2Pref;
    private ListPreference selfLineDisplayPref;
    private ListPreference notesLineSpeakPref;
    private ListPreference pausesSpeakPref;
    private CheckBoxPreference showTipsPref;
    private ListPreference showHintPref;
    private ListPreference bigButtonPref;
    private ListPreference linePlayRepeatPref;
    private ListPreference dialogRecordingPref;
    private ListPreference notesRecordingPref;
    private ListPreference themePref;
    private ListPreference subscriptionTypePref;
    private EditTextPreference subscriptionRenewalDatePref;
    private EditTextPreference usageCountPref;
    /**
     * Theme resource set in onCreate. onResume compares it with the current theme to catch a
     * change made while this screen was not listening.
     */
    private int appliedTheme;


    /**
     * Each list preference shows the label of its current entry as its summary. showTipsPref is a
     * checkbox and is left out.
     */
    protected void updateSummaries() {
        lineBeepPref.setSummary(lineBeepPref.getEntry());
        selfLineDisplayPref.setSummary(selfLineDisplayPref.getEntry());
        selfLineSpeakPref.setSummary(selfLineSpeakPref.getEntry());
        selfLineSpeak2Pref.setSummary(selfLineSpeak2Pref.getEntry());
        notesLineSpeakPref.setSummary(notesLineSpeakPref.getEntry());
        pausesSpeakPref.setSummary(pausesSpeakPref.getEntry());
        linePlayRepeatPref.setSummary(linePlayRepeatPref.getEntry());
        showHintPref.setSummary(showHintPref.getEntry());
        bigButtonPref.setSummary(bigButtonPref.getEntry());
        dialogRecordingPref.setSummary(dialogRecordingPref.getEntry());
        notesRecordingPref.setSummary(notesRecordingPref.getEntry());
        themePref.setSummary(themePref.getEntry());

        // These fields are assigned in onCreate only when traceEnabled is true, so the same check
        // guards them here.
        if( FentavexUtil.traceEnabled) {
            subscriptionTypePref.setSummary(subscriptionTypePref.getEntry());
            subscriptionRenewalDatePref.setSummary(subscriptionRenewalDatePref.getText());
            usageCountPref.setSummary(usageCountPref.getText());
        }

    }

    @Override
    public void onBackPressed() {
        FentavexUtil.instance.writeTrace("entered");
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to this activity. Its value is kept
        // for the check in onResume.
        setTheme(appliedTheme = MenuHelper.getThemeResource());
        super.onCreate(savedInstanceState);
        FentavexUtil.instance.writeTrace("entered");
        MyApp.instance.launch();
        addPreferencesFromResource(R.xml.preferences);
        setTitle(getResources().getString(R.string.settings_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each key string must match a preference declared in the preferences resource, and each
        // cast relies on the type declared there.
        lineBeepPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_selfLineBeep_key));

        selfLineSpeakPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_selfLineSpeak_key));

        selfLineSpeak2Pref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_selfLineSpeak2_key));

        selfLineDisplayPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_selfLineDisplay_key));

        notesLineSpeakPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_notesLineSpeak_key));

        pausesSpeakPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_pausesSpeak_key));


        showTipsPref =
                (CheckBoxPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_showTipsDialog_key));


        showHintPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_showHintDialog_key));

        linePlayRepeatPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_linePlayRepeat_key));

        bigButtonPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_bigButtonChange_key));

        dialogRecordingPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_dialogRecording_key));

        notesRecordingPref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_notesRecording_key));

        themePref =
                (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_theme_key));

        // The developer preferences are appended to the same screen only when traceEnabled is
        // true.
        if( FentavexUtil.traceEnabled) {


            addPreferencesFromResource(R.xml.devpreferences);

            subscriptionTypePref =
                    (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.devpref_subscriptionType_key));

            CheckBoxPreference subscriptionRenewsPref =
                    (CheckBoxPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.devpref_subscriptionRenews_key));

            subscriptionRenewalDatePref =
                    (EditTextPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.devpref_subscriptionRenewalDate_key));


            usageCountPref =
                    (EditTextPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_usageCount_key));

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, including the closing animation.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        // The listener is removed while paused. onResume re-registers it and refreshes the
        // summaries, so changes made in the meantime still show.
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        // A theme changed elsewhere since onCreate is applied app-wide, and the screen is
        // recreated before it resumes.
        if( appliedTheme != MenuHelper.getThemeResource())
        {
            MyApp.instance.applyTheme();
            recreate();
        }
        super.onResume();
        // Summaries are refreshed before the listener is registered, so they match the stored
        // values when the screen shows.
        updateSummaries();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is ignored. Any other key first refreshes all summaries and then reloads
        // AppPreferences, so app code sees the new values.
        if (key == null) {
            return;
        } else {
            updateSummaries();
        }
        AppPreferences.instance.loadPreferences();
        // Offered only when the tips checkbox is on after the change. OK shows the tips at once;
        // Cancel does nothing.
        if( key.equals(getString(R.string.pref_showTipsDialog_key)) && showTipsPref.isChecked()) {
            AppHelper.showTwoButtonDialog(SettingsActivity.this, getString(R.string.pref_showTipsDialog_title),  getString(R.string.pref_showTipsDialog_now),
                    getString(R.string.btn_ok),
                    (d , i) -> {
                        AppHelper.instance.showTipsDialogSimple(SettingsActivity.this);
                    },
                    getString(R.string.btn_cancel),
                    (d , i) -> {
                    });
        }
        // Choosing "always" clears every stored hint key and the in-memory hintShownFlags, both set
        // to false.
        if( key.equals(getString(R.string.pref_showHintDialog_key)) && showHintPref.getEntry().equals(getString(R.string.pref_showHintDialogAlways_entry)) ) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            for( String k : AppHelper.hintKeys) {
                editor.putBoolean(k, false);
            }
            editor.apply();
            Arrays.fill(MyApp.instance.hintShownFlags, false);
        }
        // Choosing the sometimes entry only shows an explanatory alert and leaves the stored hint
        // flags as they are.
        if( key.equals(getString(R.string.pref_showHintDialog_key)) && showHintPref.getEntry().equals(getString(R.string.pref_showHintDialogSometimes_entry))) {
            AppHelper.showAlertDialog(this, getString(R.string.pref_showHintDialog_title), getString(R.string.pref_showHintDialog_hint), getString(R.string.btn_ok), null);
        }
        if( key.equals(getString(R.string.pref_theme_key)))
        {
            // The theme is applied app-wide, and recreating the screen also records the new theme
            // in appliedTheme through onCreate.
            MyApp.instance.applyTheme();
            recreate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();


        // The screen view is tracked on start and the screen name is logged on stop, as in
        // ScriptListActivity.
        AppHelper.trackScreenView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHelper.logScreenName( this);

    }





}
