package com.fentavex.fentavex3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;

import app.script.AppPreferences;
import app.script.ChrEditPresenter;
import app.script.ChrListPresenter;
import app.script.ChrPrefs;
import app.script.LicenseManager;
import app.script.LineRecPresenter;
import app.script.LinePlayPresenter;
import app.script.MainPresenter;
import app.script.PageTextParser;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.ScriptDb;
import app.script.ScriptEditPresenter;
import app.script.ScriptListPresenter;
import app.script.ScriptLoader;
import app.script.ScriptPlayer;
import app.script.SpeechSynthesizer;
import app.script.TutorialLibrary;
import app.script.UIScript;
import app.script.UpgradePresenter;
import app.core.AppLogger;
import app.core.LineFileStore;
import app.core.DatabaseBase;
import app.core.MenuHelper;
import app.core.PdfTextExtractor;
import app.core.PreferencesAndroid;
import app.core.RepositoryAndroid;
import app.core.ResourceResolver;
import app.core.SpeechPlayer;
import app.core.SqliteDb;
import app.core.SubscriptionManagerAndroid;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fentavex.fentavex3free.R;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

/** A Singleton class representing the application */
public class MyApp extends androidx.multidex.MultiDexApplication {

    /** MyApp is a Singleton class. Use MyApp.instance to access it's variables. */
    public static MyApp instance;
    public String ttsEngine;
    public ScriptPlayer scriptPlayer = null;
    public Boolean tipsDone = false;
    private Boolean launched = false;
    public MediaPlayer mediaPlayer;

    // Help box flags
    public Boolean[] hintShownFlags;

    // Code should not access readyTts until the TtsCallback is received (it will be non-null if the synthesizer is available)
    public void initTts(Activity activity, TtsCallback callback) {
        // Once a TTS instance has passed the language check, it is reused and reported at once,
        // with no engine probe or dialog.
        if (readyTts != null) {
                callback.onTtsReady(readyTts);
                return;
            }
        // Once initialization is complete or has timed out, we don't want to respond to other callbacks that may be received
        final AtomicBoolean initCompleted = new AtomicBoolean(false);
        // This instance has no listener and is not stored. It is used only to list the installed
        // engines, then shut down.
        TextToSpeech engineList = new TextToSpeech(this, null);
        List<TextToSpeech.EngineInfo> engines = engineList.getEngines();
        engineList.shutdown();
        if (engines.size() == 0) {
            // Any status other than TextToSpeech.SUCCESS sends onTtsInitialized down its failure
            // path, which shows the install dialog.
            onTtsInitialized(activity, initCompleted, 11, callback);
            return; // No engines - need to install a TTS app
        }

        ProgressDialog progressDialog = AppHelper.createProgressDialog(activity, getString(R.string.tts_init_title), getString(R.string.tts_init_progress_message));
        progressDialog.show();
        // Search available TTS engines for 'google'.  If not found, use first installed.
        for (TextToSpeech.EngineInfo ei : engines) {
            // The last engine whose name contains GOOGLE in any case wins. ttsEngine is a field,
            // so if nothing matches, a name kept from an earlier call stays, because the fallback
            // below only fills a null.
            if (ei.name.toUpperCase().contains("GOOGLE"))
                ttsEngine = ei.name;
        }
        if (ttsEngine == null)
            ttsEngine = engines.get(0).name;
        // The init listener and the timeout below race. Whichever reaches onTtsInitialized first
        // does the work, and the later one only logs.
        // An instance left by an earlier failed or unsupported initialization is shut down first.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(this, status -> {
                    try {
                        // dismiss() throws IllegalArgumentException when the dialog's window is
                        // already detached. Here that exception is swallowed, and onTtsInitialized
                        // still runs.
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) { }
                    onTtsInitialized(activity, initCompleted, status, callback);
        }, ttsEngine);
        // If we don't get a response from TTS engine after 30 seconds, assume engine is not working.
        mainHandler.postDelayed( ()-> {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) { }
                    // onTtsInitialized treats 10 as the timeout marker, so a timeout arriving
                    // after completion is not logged as a late completion.
                    onTtsInitialized(activity, initCompleted, 10, callback); // Report timeout
        }, 30 * 1000L);
    }
    private void onTtsInitialized(Context context, AtomicBoolean initCompleted, int status, TtsCallback callback) {
        if (initCompleted.get()) { // If already complete (in timeout handler)
            if (status != 10)
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "TTS Initialization completed after timeout - status:" + status);
            return;
        }
        initCompleted.set(true);
        // This clears every pending callback on mainHandler, including the 30-second timeout, so
        // the timeout cannot fire after a real result.
        mainHandler.removeCallbacksAndMessages(null);
        if (status != TextToSpeech.SUCCESS || tts == null) { // TTS engine failed to start
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "TTS Initialization Failed - status:" + status + " tts:" + (readyTts==null?"null":"not null"));
            showTtsInstallDialog(context, callback, getString(R.string.tts_dialog_init_failed), false);
            return;
        }
        // The device locale is tried first, then US English. The install dialog appears here only
        // when neither locale is supported.
        if (!setLocaleIfAvailable(context, callback, Locale.getDefault())) {
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "TTS Initialization - setting Locale to US");
            if (!setLocaleIfAvailable(context, callback, Locale.US))
                showTtsInstallDialog(context, callback, getString(R.string.tts_init_install_data), false);
        }
    }
    /**
     * Returns true when the locale was handled, either made ready or with the install dialog
     * shown. Returns false only when another locale should be tried. readyTts is set and the
     * callback fired only for the three available results.
     */
    private boolean setLocaleIfAvailable(Context context, TtsCallback callback, Locale locale) {
        switch(tts.isLanguageAvailable(locale)) {
            case TextToSpeech.LANG_AVAILABLE:
            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                tts.setLanguage(locale);
                readyTts = tts;
                callback.onTtsReady(readyTts);
                return true;
            case TextToSpeech.LANG_MISSING_DATA:
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "Installing tts data");
                showTtsInstallDialog(context, callback, getString(R.string.tts_init_install_data), true);
                return true;
            case TextToSpeech.LANG_NOT_SUPPORTED:
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "TTS Initialization language not supported. Locale:" + locale.getDisplayName(locale));
                return false;
        }
        // Any result code not listed above ends up here.
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "TTS Initialization Failed - unknown reason. Locale:" + locale.getDisplayName(locale));
        return false;
    }
    /**
     * A no-argument Handler binds to the looper of the thread that builds MyApp, which is the main
     * thread for an Application.
     */
    final Handler mainHandler = new Handler();
    /**
     * After OK is tapped, the callback receives null in both branches, even when the data install
     * is started.
     */
    private void showTtsInstallDialog(Context context, TtsCallback callback, String message, Boolean installData) {
        // Showing a dialog for a finished activity throws BadTokenException. In that case no
        // dialog appears and the callback is never called.
        try {
            AppHelper.showAlertDialog(context, getString(R.string.tts_init_title), message, getString(R.string.btn_ok),
            (dialog, id) -> {
                if (installData) {
                    // Start platform-specific TTS installation process
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    context.startActivity(installIntent);
                } else
                    FentavexUtil.instance.logEvent("processing", "ttsGet", "fail");
                // Return callback with null - no TTS engine is ready
                callback.onTtsReady(null);
            });
        } catch (WindowManager.BadTokenException e) {}
    }
    public void stopTts() {
        if (readyTts != null)
            readyTts.stop();
    }

    private TextToSpeech tts;
    public TextToSpeech readyTts = null;
    public FirebaseAnalytics analytics;

    public interface TtsCallback {
        void onTtsReady(TextToSpeech tts);
    }

    /**
     * scriptPlayer is null until the service connects and becomes null again on disconnect, so
     * readers check it before use.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScriptPlayerService playerService = ((ScriptPlayerService.LocalBinder)service).getService();
            scriptPlayer = playerService.player;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scriptPlayer = null;
        }
    };
    void bindScriptService() {
        // bindService returns false when the service cannot be bound. That case is reported
        // through FentavexUtil.require.
        if (!bindService(new Intent(this, ScriptPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE))
        FentavexUtil.instance.require(false, "Unable to bind to ScriptPlayerService");
    }
    /**
     * launched is set only at the end, so an exception before then leaves the next call to run the
     * whole sequence again.
     */
    public void launch() {
        if (launched)
            return;
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "Launching");
        // One-time Initialization for entire application (don't reinitialize app on rotation or re-entry)
        try {
            ScriptDb.instance = new SqliteDb();
        } catch (IOException e) {
            FentavexUtil.instance.logEvent("processing", "Initialize FentavexDb", "fail");
            FentavexUtil.instance.fail(getString(R.string.main_activity_db_copy_fail) + " " + e.getMessage());
        }
        if (ScriptDb.instance.getSchemaVersion() == 0) {
            // First run: set the initial schema version
            ScriptDb.instance.setSchemaVersion(1);
        }
        // Load preferences (one-time only)
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        AppPreferences.instance = new PreferencesAndroid();

        mediaPlayer = new MediaPlayer();
        // Configure the AudioManager to use the phone speaker (not Bluetooth device)
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);

        bindScriptService();

        UIScript.initialize();

        launched = true;
        FentavexUtil.instance.logEvent("state", "preference showTipsDialog", AppPreferences.instance.showTips?"true":"false");
        // There is one flag per entry in AppHelper.hints, all starting false, so the array length
        // follows hints.
        hintShownFlags = new Boolean[AppHelper.hints.length];
        Arrays.fill(hintShownFlags, false);
    }

    /** Set the application theme */
    public void applyTheme() {
        getApplicationContext().setTheme(MenuHelper.getThemeResource());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is assigned first so that objects created later in onCreate can reach
        // MyApp.instance.
        instance = this;
        FirebaseCrashlytics.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        Log.d("Fentavex", "MyApp onCreate Entering");

        // Debug mode is enabled by the presence of a Debug file
        final String fentavexDirectoryPath = AppHelper.filesDirPath;

        String debugfilename = fentavexDirectoryPath + "/Debug";
        boolean fileExists = new File(debugfilename).exists();
        if (fileExists) {
            FentavexUtil.testMode = true;
            FentavexUtil.debugEnabled = true;
            FentavexUtil.traceEnabled = true;
        }

        FentavexUtil.instance = new AppLogger();
        AppHelper.instance = new AppHelper();
        ResourceProvider.instance = new ResourceResolver();
        // With readAgain true, the defaults are applied again on every call, but values the user
        // has already set are never overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.devpreferences, true);
        AppPreferences.instance = new PreferencesAndroid();
        SpeechSynthesizer.current = new SpeechPlayer();
        ChrPrefs.instance = new RepositoryAndroid();
        ScriptLoader.instance = new LineFileStore();
        PageTextParser.instance = new PdfTextExtractor();
        TutorialLibrary.instance = new TutorialLibrary();
        LicenseManager.instance = new SubscriptionManagerAndroid();
        MainPresenter.instance = new MainPresenter();
        ScriptListPresenter.instance = new ScriptListPresenter();
        ScriptEditPresenter.instance = new ScriptEditPresenter();
        LinePlayPresenter.instance = new LinePlayPresenter();
        LineRecPresenter.instance = new LineRecPresenter(new DatabaseBase());
        ChrListPresenter.instance = new ChrListPresenter();
        ChrEditPresenter.instance = new ChrEditPresenter();
        UpgradePresenter.instance = new UpgradePresenter();
        // ChrPrefs is loaded only after every singleton above has been assigned.
        ChrPrefs.instance.load();

        // Update the security provider and set up a TLSv1.2 SSL context
        try
        {
            ProviderInstaller.installIfNeeded(getApplicationContext());

            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");

            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        }
        catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException
                exception)
        {
            // Failures here are only printed, and startup continues.
            exception.printStackTrace();
        }

        // Apply Android Theme to Application
        applyTheme();

    }

}
