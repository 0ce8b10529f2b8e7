package com.fentavex.fentavex3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.fentavex.fentavex3free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.script.LinePlayPresenter;
import app.script.UIScript;

@RunWith(RobolectricTestRunner.class)
public class PlayScratchTest {
    private static final String[] LINES = {"Hello Ben, how are you today?", "I am fine thank you very much.",
            "Good to hear.", "Thanks.", "Bye."};
    private ActivityController<LinePlayActivity> controller;

    /** Stops the player and leaves the screen, so that no playback of this test reaches the next one. */
    @After
    public void leave() {
        if (MyApp.instance.scriptPlayer != null) MyApp.instance.scriptPlayer.stop();
        if (controller != null) controller.pause().stop().destroy();
        Host.idle();
    }

    /** Starts the app and makes a script as the importer does: ANNA and BEN ("mine") take turns. */
    private int seed() throws Exception {
        Host.setUp();
        Host.launch();
        UIScript s = UIScript.createScript(UIScript.listScripts().size(), "Play", Locale.US, true);
        int anna = s.addChr(s.chars.size(), "ANNA").chrId;
        int ben = s.addChr(s.chars.size(), "BEN").chrId;
        s.setChrHidden(s.indexOfChrId(ben), true);
        for (int i = 0; i < LINES.length; i++) s.insertLine(i, i % 2 == 0 ? anna : ben, LINES[i]);
        s.loadAsync(null);
        return s.info.scriptId;
    }

    private LinePlayActivity open(int scriptId) throws Exception {
        Intent intent = new Intent(Host.app(), LinePlayActivity.class).putExtra(AppHelper.instance.objectIdKey, scriptId);
        controller = Robolectric.buildActivity(LinePlayActivity.class, intent).setup();
        if (MyApp.instance.readyTts == null) Host.ttsReady();
        LinePlayActivity act = controller.get();
        waitFor(() -> act.adapter.getItemCount() > 0 && act.recyclerView.getChildCount() > 0);
        return act;
    }

    /** Runs one main-looper task per step: the engine's posted completion waits behind the screen's updates. */
    private static final Runnable STEP = () -> shadowOf(Looper.getMainLooper()).runOneTask();

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(Host::idle, condition);
    }

    private static void waitFor(Runnable step, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            step.run();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int highlight(LinePlayActivity act) {
        for (int i = 0; i < act.adapter.getItemCount(); i++)
            if (act.adapter.lines.get(i).outlineColor != act.adapter.lines.get(i).fillColor) return i;
        return -1;
    }

    private static ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static int spoken(int line) {
        return Collections.frequency(tts().getSpokenTextList(), LINES[line] + " ");
    }

    private static boolean shown(LinePlayActivity act, int id) {
        View v = act.findViewById(id);
        return v.getVisibility() == View.VISIBLE && v.isEnabled();
    }

    /** A finger tap on a row of the list. */
    private static void tap(LinePlayActivity act, int pos) {
        View row = act.recyclerView.layoutManager.findViewByPosition(pos);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        act.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        act.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    /**
     * A media button as the system hands it to the session (the hidden MediaSession.dispatchMediaButton);
     * Robolectric's media controller does not pass commands on to the session.
     */
    private static void mediaButton(int keyCode) {
        MediaSessionCompat session = ReflectionHelpers.getField(MediaBrowserService.instance, "mMediaSession");
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("host", 0, 0)),
                ClassParameter.from(Intent.class, intent));
        Host.idle();
    }

    @Test
    public void menuLoop() throws Exception {
        LinePlayActivity act = open(seed());
        int n = 0;
        android.view.MenuItem prev = shadowOf(act).getOptionsMenu().findItem(R.id.menu_settings);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            android.view.MenuItem cur = shadowOf(act).getOptionsMenu().findItem(R.id.menu_settings);
            if (cur != prev) n++;
            prev = cur;
        }
        System.out.println("MENULOOP rebuilt " + n);
    }
}
