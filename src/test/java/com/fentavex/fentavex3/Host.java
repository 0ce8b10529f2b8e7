package com.fentavex.fentavex3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.script.MessageQueue;
import app.script.UIScript;

/** The host's part under Robolectric: a text-to-speech engine and the services' binders. */
public class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a speech engine and the player service's binder with Robolectric's shadows. */
    public static void setUp() {
        finishEarlierStoreWork();
        Application app = app();
        ComponentName engine = new ComponentName("com.example.tts", "com.example.tts.Engine");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        IntentFilter ttsFilter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        ttsFilter.addCategory(Intent.CATEGORY_DEFAULT); // the engines are looked up with MATCH_DEFAULT_ONLY
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine, ttsFilter);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-host-local", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, new java.util.HashSet<>()));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-host-local", Locale.FRANCE, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, new java.util.HashSet<>())); // a second language (E2)
        ScriptPlayerService service = Robolectric.setupService(ScriptPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ScriptPlayerService.class),
                new ComponentName(app, ScriptPlayerService.class), service.onBind(null));
        MediaBrowserService media = Robolectric.setupService(MediaBrowserService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaBrowserService.class),
                new ComponentName(app, MediaBrowserService.class), media.onBind(new Intent()));
        followFilesDir();
        // FileProvider caches the folders it shares from, which are this test's no more
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /**
     * Waits until the script store's worker has done what was queued so far (it answers in order). The
     * worker is static, so Robolectric keeps it between tests: setUp lets it finish what an earlier test
     * queued before this test's database is made.
     */
    static void finishEarlierStoreWork() {
        if (org.robolectric.util.ReflectionHelpers.getStaticField(UIScript.class, "handler") == null) return;
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        UIScript.requestScript(0, new MessageQueue.MessageHandler() {
            @Override public void handleMessage(MessageQueue.Message msg) { done.countDown(); }
        });
        try {
            done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric keeps static state between tests but gives each test its own files dir: point
     * AppHelper.filesDirPath (exports) at this test's, as FileProvider shares only from there.
     */
    static void followFilesDir() {
        try {
            java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            java.lang.reflect.Field f = AppHelper.class.getField("filesDirPath");
            unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), app().getFilesDir().getPath());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Answers the last TextToSpeech's start-up as the engine does. */
    public static void ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the double-tap timeout pass, so that the next tap is never taken as the second of a double tap. */
    public static void betweenTaps() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** Starts the app's launcher activity through the manifest's launcher intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<MainActivity> main = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(main, launcher).setup();
        idle();
        return controller;
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Starts the app again as a new process would: MyApp.onCreate, then the launcher activity (launch() runs anew). */
    public static ActivityController<MainActivity> restart() throws Exception {
        java.lang.reflect.Field launched = MyApp.class.getDeclaredField("launched");
        launched.setAccessible(true);
        launched.set(MyApp.instance, false);
        MyApp.instance.onCreate();
        return launch();
    }
}
