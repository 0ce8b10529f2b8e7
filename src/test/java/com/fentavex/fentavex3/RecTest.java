package com.fentavex.fentavex3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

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

    /** Starts the app, the trial (U2) and a script with Anna and Ben, then opens line recording on it. */
    private LineRecActivity open() throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.layout_pro).performClick();
        Host.idle();
        UpgradeFragment upgrade = (UpgradeFragment) main.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment");
        upgrade.getView().findViewById(R.id.btn_trial).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        script = UIScript.createScript(0, "Play", Locale.US, true);
        script.addChr(script.chars.size() - 1, "Anna");
        script.addChr(script.chars.size() - 1, "Ben");
        Intent intent = new Intent(main, LineRecActivity.class).putExtra(AppHelper.instance.objectIdKey, script.info.scriptId);
        ctl = Robolectric.buildActivity(LineRecActivity.class, intent).setup();
        LineRecActivity rec = ctl.get();
        Host.ttsReady();
        await(() -> rec.chrButtons.size() > 0);
        return rec;
    }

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

    /** R2: two lines recorded one after the other with the character buttons hold MP3 recordings that
     *  play back, survive a restart of the app and go with the script in an .rhr export. */
    @Test
    public void recordsTwoLinesThatPlayBackSurviveARestartAndExport() throws Exception {
        LineRecActivity rec = open();
        button(rec, "Anna").performClick();
        Thread.sleep(200);
        button(rec, "Ben").performClick();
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
        File rhr = new File(AppHelper.filesDirPath, "Play.rhr");
        await(rhr::exists);
        String text = new String(Files.readAllBytes(rhr.toPath()), "UTF-8");
        System.out.println("RHR " + text.substring(0, Math.min(3000, text.length())));
        assertTrue(text.contains(HexFormat.of().withUpperCase().formatHex(ben)));
        assertTrue(text.contains("Anna"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rec).getNextStartedActivity().getAction());
    }
}
