package com.fentavex.fentavex3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.script.ScriptDb;
import app.script.UIScript;
import com.fentavex.fentavex3free.R;

@RunWith(RobolectricTestRunner.class)
public class RecTest {
    private UIScript script;
    private ActivityController<LineRecActivity> ctl;

    /** Starts the app, the trial (U2) if asked, and a script with Anna and Ben holding the given lines
     *  ("Anna:Hello", ...), then opens line recording on it. */
    private LineRecActivity open(boolean trial, String... lines) throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        if (trial) {
            main.findViewById(R.id.layout_pro).performClick();
            Host.idle();
            UpgradeFragment upgrade = (UpgradeFragment) main.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment");
            upgrade.getView().findViewById(R.id.btn_trial).performClick();
            Host.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        script = UIScript.createScript(0, "Play", Locale.US, true);
        script.addChr(script.chars.size() - 1, "Anna");
        script.addChr(script.chars.size() - 1, "Ben");
        for (String line : lines) {
            String[] parts = line.split(":");
            script.insertLine(script.lines.size(), script.chars.get(script.chars.size() - (parts[0].equals("Anna") ? 2 : 1)).chrId, parts[1]);
        }
        Intent intent = new Intent(main, LineRecActivity.class).putExtra(AppHelper.instance.objectIdKey, script.info.scriptId);
        ctl = Robolectric.buildActivity(LineRecActivity.class, intent).setup();
        LineRecActivity rec = ctl.get();
        Host.ttsReady();
        await(() -> rec.chrButtons.size() > 0);
        return rec;
    }

    /** The rows of the line list as the user sees them. */
    private static View row(LineRecActivity rec, int pos) {
        return rec.recyclerView.layoutManager.findViewByPosition(pos);
    }

    /** A tap (or a long press) on a list row, through the list's touch handling. */
    private static void touch(LineRecActivity rec, int pos, boolean longPress) {
        View row = row(rec, pos);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rec.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        rec.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    static Object field(Object o, Class<?> c, String name) throws Exception { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 250 && !done.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static LineRecActivity.ChrButtonChr button(LineRecActivity rec, String name) {
        for (LineRecActivity.ChrButtonChr b : rec.chrButtons) if (b.chrItem.name.equals(name)) return b;
        throw new AssertionError(name);
    }

    /** R1: the lines show with their characters and recording marks; the character buttons are there. */
    @Test
    public void opensAScriptWithRecordingMarksAndCharacterButtons() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello", "Ben:Hi there");
        assertEquals(Arrays.asList("Anna", "Hello", "Ben", "Hi there"), Host.texts(rec.recyclerView));
        assertEquals(View.INVISIBLE, row(rec, 0).findViewById(R.id.rec_ind).getVisibility());
        assertEquals(Arrays.asList("Anna", "Ben", "Other"), Host.texts(rec.findViewById(R.id.chr_btn_holder)));
        script.updateLineRecord(0, new byte[] {1}, null);
        ctl.pause().resume();
        await(() -> row(rec, 0).findViewById(R.id.rec_ind).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(rec, 1).findViewById(R.id.rec_ind).getVisibility());
    }

    /** R10: the character buttons fold away and come back; the choice is kept. */
    @Test
    public void showsAndHidesTheCharacterButtons() throws Exception {
        LineRecActivity rec = open(true);
        rec.findViewById(R.id.expand_up).performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, rec.findViewById(R.id.chr_btn_holder).getLayoutParams().height);
        assertEquals(View.VISIBLE, rec.findViewById(R.id.expand_down).getVisibility());
        assertTrue(rec.isChrBtnsVisible());
        rec.findViewById(R.id.expand_down).performClick();
        assertEquals(0, rec.findViewById(R.id.chr_btn_holder).getLayoutParams().height);
        assertEquals(View.VISIBLE, rec.findViewById(R.id.expand_up).getVisibility());
        assertFalse(rec.isChrBtnsVisible());
    }

    /** R2's gates: without a licence a character button offers the upgrade; without the microphone it asks. */
    @Test
    public void recordingNeedsALicenceAndTheMicrophone() throws Exception {
        LineRecActivity rec = open(false);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        button(rec, "Anna").performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(rec).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        rec.onRequestPermissionsResult(shadowOf(rec).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertEquals(0, script.lines.size());
        button(rec, "Anna").performClick();
        Host.idle();
        assertNotNull(rec.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment"));
        assertEquals(0, script.lines.size());
    }

    /** R2: two lines recorded one after the other with the character buttons hold MP3 recordings that
     *  play back, survive a restart of the app and go with the script in an .rhr export. */
    @Test
    public void recordsTwoLinesThatPlayBackSurviveARestartAndExport() throws Exception {
        LineRecActivity rec = open(true);
        button(rec, "Anna").performClick();
        Thread.sleep(200);
        button(rec, "Ben").performClick();
        System.out.println("PATH " + AppHelper.tempRecordPath + " " + MyApp.instance.getFilesDir() + " " + new File(AppHelper.tempRecordPath).exists());
        Thread.sleep(500);
        Object lr = field(app.script.LineRecPresenter.instance, app.script.LineRecPresenter.class, "recorder");
        Object mp = field(lr, app.script.LineRecorder.class, "recorder");
        System.out.println("MP " + field(mp, Mp3Recorder.class, "path") + " " + field(mp, Mp3Recorder.class, "thread") + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()+ " " + app.script.LineRecPresenter.instance);
        System.out.println("PATH " + AppHelper.tempRecordPath + " " + MyApp.instance.getFilesDir() + " " + new File(AppHelper.tempRecordPath).exists());
        await(() -> script.lines.size() == 2 && script.lines.get(0).record != null);
        Thread.sleep(200);
        rec.findViewById(R.id.btn_stop).performClick();
        await(() -> script.lines.get(1).record != null);
        assertEquals("Anna", script.lines.get(0).getChr().name);
        assertEquals("Ben", script.lines.get(1).getChr().name);
        byte[] ben = script.lines.get(1).record;
        assertEquals(0xff, ben[0] & 0xff);
        assertEquals(0xe0, ben[1] & 0xe0);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        rec.findViewById(R.id.btn_play).performClick();
        await(() -> shadowOf(MyApp.instance.mediaPlayer).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        assertArrayEquals(ben, Files.readAllBytes(new File(AppHelper.tempRecordPath).toPath()));

        ctl.pause().stop().destroy();
        await(() -> ScriptDb.instance.loadLines(script.info.scriptId, true).length == 2
                && ScriptDb.instance.loadLines(script.info.scriptId, true)[1].record != null);
        UIScript.initialize();
        UIScript stored = UIScript.getScript(script.info.scriptId);
        assertArrayEquals(ben, stored.lines.get(1).record);
        assertEquals("Anna", stored.lines.get(0).getChr().name);

        rec = Robolectric.buildActivity(LineRecActivity.class, ctl.getIntent()).setup().get();
        Host.idle();
        shadowOf(rec).clickMenuItem(R.id.menu_export_script_rhr);
        LineRecActivity shown = rec;
        await(() -> shadowOf(shown).peekNextStartedActivity() != null);
        File rhr = new File(AppHelper.filesDirPath, "Play.rhr");
        String text = new String(Files.readAllBytes(rhr.toPath()), "UTF-8");
        assertTrue(text.contains(HexFormat.of().withUpperCase().formatHex(ben)));
        assertTrue(text.contains("Anna"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rec).getNextStartedActivity().getAction());
    }
}
