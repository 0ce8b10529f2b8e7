/*
 * Robolectric tests of the main screen: each test prepares the app with Host.setUp, launches
 * MainActivity, taps one of its rows and checks which activity was started, or which dialog or
 * fragment is showing. The last test moves a trial license through pause and resume cycles to
 * check that each notice appears once. It then removes a database table and restarts, to check
 * that the welcome note appears once and the version text survives. lastDialogText and findList
 * read the newest dialog's texts and find its list.
 */
package com.fentavex.fentavex3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import app.script.LicenseManager;
import app.script.LicenseManager.LicenseInfo;

import com.fentavex.fentavex3free.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** M1: the Scripts row opens the script list. */
    @Test
    public void scriptsRowOpensTheScriptList() throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        // The shadow records the started intent instead of launching it, so getNextStartedActivity
        // reads what the click asked for.
        main.findViewById(R.id.layout_fentavex).performClick();
        assertEquals(ScriptListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** M2: the Help row opens the help chooser; its Forum entry opens the forum link. */
    @Test
    public void helpRowOpensTheHelpChooser() throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.layout_help).performClick();
        // Pending main-looper work runs here, so the dialog the click shows is the latest one by
        // the next line.
        Host.idle();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog && help.isShowing());
        assertTrue(Host.texts(help.getWindow().getDecorView()).containsAll(List.of("Help", "Tutorials", "Forum", "E-mail support")));
        // Position 1 is the Forum entry, right after Tutorials at 0.
        shadowOf(findList(help.getWindow().getDecorView())).performItemClick(1);
        Intent forum = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.support.example#forum", forum.getDataString());
        // Picking an entry also closes the chooser.
        assertFalse(help.isShowing());
    }

    /** M3: the Pro row opens the upgrade screen. */
    @Test
    public void proRowOpensTheUpgradeScreen() throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.layout_pro).performClick();
        Host.idle();
        // If the fragment is missing, the cast of null still passes and the instanceof check below
        // fails instead.
        DialogFragment upgrade = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment");
        assertTrue(upgrade instanceof UpgradeFragment && upgrade.getDialog().isShowing());
    }

    /** M4: the review row shows once the app has been launched more than 9 times; it opens the store chooser. */
    @Test
    public void reviewRowAfterTenLaunches() throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        // The launch above counts as the first, so this loop restarts for launches 2 to 9, nine in
        // all, and the row is still hidden; the restart below is the tenth, which is more than 9.
        for (int launches = 2; launches <= 9; launches++) main = Host.restart().get();
        assertEquals(View.GONE, main.findViewById(R.id.layout_review).getVisibility());
        main = Host.restart().get();
        View review = main.findViewById(R.id.layout_review);
        assertEquals(View.VISIBLE, review.getVisibility());
        review.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the store intent in EXTRA_INTENT; its data must point at this app's
        // own package.
        Intent store = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    /**
     * M5: version text with the short code, the same after a restart; trial expiring and expired notices,
     * each once; the welcome note after an upgrade from an old database (no voice table), once.
     */
    @Test
    public void resumeShowsVersionNoticesAndWelcome() throws Exception {
        Host.setUp();
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity main = controller.get();
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The text is "Version " + versionName + "." + the license's short code, and it is kept to
        // compare after the restart at the end.
        String versionText = Host.texts(main.findViewById(R.id.main_version)).get(0);
        assertEquals("Version " + version + "." + LicenseManager.instance.getShortCode(), versionText);
        // A fresh start with no trial shows no dialog.
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // the user starts the trial on the upgrade screen (U2); then days pass: it ends in 3 days, then it has ended
        main.findViewById(R.id.layout_pro).performClick();
        Host.idle();
        View upgrade = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment")).getView();
        upgrade.findViewById(R.id.btn_trial).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        upgrade.findViewById(R.id.btnClose).performClick();
        Host.idle();
        assertEquals(LicenseManager.LicenseType.trial, LicenseManager.instance.getLicense().type);
        // A day is 24 * 3600 * 1000 = 86,400,000 ms; the trial is set to expire three days ahead.
        long day = 24 * 3600 * 1000L;
        LicenseManager.instance.setLicense(new LicenseInfo(LicenseManager.LicenseType.trial, new Date(System.currentTimeMillis() + 3 * day), null));
        // The resume brings up the notice, so a pause/resume cycle is enough to trigger it without
        // a restart.
        controller.pause().resume();
        Host.idle();
        assertTrue(lastDialogText().contains("Your free trial ends on"));
        // The dialog count is kept so the next resume can prove the notice is not shown a second
        // time.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        Host.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // An expiry one day in the past turns the notice into the "ended" one.
        LicenseManager.instance.setLicense(new LicenseInfo(LicenseManager.LicenseType.trial, new Date(System.currentTimeMillis() - day), null));
        controller.pause().resume();
        Host.idle();
        assertTrue(lastDialogText().contains("Your free trial ended on"));

        // Dropping tblChrVoice makes the database look like one from an old version, so the next
        // start shows the welcome note.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("fentavex.sqlite.mp3").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE tblChrVoice");
        db.close();
        Host.restart();
        assertTrue(lastDialogText().contains("Welcome to version 5"));
        // A second restart must add no dialog, so the welcome appears only once.
        shown = ShadowDialog.getShownDialogs().size();
        main = Host.restart().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(versionText, Host.texts(main.findViewById(R.id.main_version)).get(0));
    }

    /**
     * The texts are joined with List.toString, so contains() below matches a phrase inside any one
     * text.
     */
    private static String lastDialogText() {
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }
}
