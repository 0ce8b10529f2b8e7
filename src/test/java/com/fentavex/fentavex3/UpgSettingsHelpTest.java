/*
 * Robolectric tests for the settings screen, the help chooser with its tutorial viewer and e-mail
 * option, the tips dialog shown at start, and the hint dialogs. Navigation follows a user's path.
 * A row or menu item is clicked, the intent it started is taken from the activity's shadow, and
 * that intent is built with Robolectric. Dialogs are found through ShadowDialog and
 * ShadowAlertDialog as the most recently shown, so the order in which the screens open matters.
 * Debug mode comes from a "Debug" file created before Host.restart, and the static flags it can
 * set are cleared after each test.
 */
package com.fentavex.fentavex3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.script.AppPreferences;
import app.script.EditMode;
import app.script.FentavexUtil;
import app.script.LicenseManager;
import app.script.TutorialLibrary;
import app.script.UIScript;
import com.fentavex.fentavex3free.R;

@RunWith(RobolectricTestRunner.class)
public class UpgSettingsHelpTest {
    private MainActivity main;

    @After
    public void leaveDebugMode() {
        // The three flags are static, so they are reset here so that a debug-mode test does not
        // leave them set for the next test.
        FentavexUtil.testMode = FentavexUtil.debugEnabled = FentavexUtil.traceEnabled = false;
    }

    /** Starts the app (in debug mode: with a Debug file in the files folder). */
    private void start(boolean debug) throws Exception {
        Host.setUp();
        // createNewFile returns false when the file already exists, so the assert ensures a new
        // file. Host.restart is used so the app starts again with the file present.
        if (debug) assertTrue(new File(Host.app().getFilesDir(), "Debug").createNewFile());
        main = (debug ? Host.restart() : Host.launch()).get();
    }

    /** Script list, menu Settings: the settings screen. */
    private ActivityController<SettingsActivity> settings() {
        main.findViewById(R.id.layout_fentavex).performClick();
        // The script list is built from the intent the main screen's click started; its Settings
        // menu item starts the settings screen the same way.
        ScriptListActivity list = Robolectric.buildActivity(ScriptListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /**
     * Walks nested groups depth first and keeps only the leaf preferences, so the counts of 13 and
     * 18 below count settings, not categories.
     */
    private static List<Preference> prefs(PreferenceGroup group) {
        List<Preference> all = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) all.addAll(prefs((PreferenceGroup) p));
            else all.add(p);
        }
        return all;
    }

    /** Taps the setting's row on the settings screen. */
    private static void tap(SettingsActivity s, int key) {
        ListView rows = s.getListView();
        ListAdapter a = rows.getAdapter();
        // A row is matched by identity between its adapter item and the Preference object; an
        // unlisted key clicks nothing.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) == s.findPreference(s.getString(key))) rows.performItemClick(a.getView(i, null, rows), i, a.getItemId(i));
        Host.idle();
    }

    /** Taps a list setting and picks an entry in its dialog. */
    private static void choose(SettingsActivity s, int key, String entry) {
        tap(s, key);
        // indexOf gives the entry's position in the list preference's entries, which is also its
        // position in the dialog's items; an unknown entry gives -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(((ListPreference) s.findPreference(s.getString(key))).getEntries()).indexOf(entry));
        Host.idle();
    }

    private static int textColor(android.app.Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.textColor, v, true);
        // With reference resolution on, data holds the resolved colour value, which is compared
        // with the light and dark text colours.
        return v.data;
    }

    /** T1: every list setting shows its choice as summary; a changed choice is what the rehearsal uses; Dark recreates the screen dark. */
    @Test
    public void settingsShowTheirChoicesAndDarkRecreatesTheScreen() throws Exception {
        start(false);
        ActivityController<SettingsActivity> c = settings();
        SettingsActivity s = c.get();
        List<Preference> prefs = prefs(s.getPreferenceScreen());
        assertEquals(13, prefs.size());
        for (Preference p : prefs)
            if (p instanceof ListPreference) assertEquals(p.getKey(), ((ListPreference) p).getEntry(), p.getSummary());
        choose(s, R.string.pref_linePlayRepeat_key, "Repeat the scene");
        assertEquals("Repeat the scene", s.findPreference(s.getString(R.string.pref_linePlayRepeat_key)).getSummary());
        // Picking "Repeat the scene" must set repeatScene and leave repeatScript off.
        assertTrue(AppPreferences.instance.repeatScene && !AppPreferences.instance.repeatScript);
        assertEquals(s.getColor(R.color.light_text), textColor(s));
        choose(s, R.string.pref_theme_key, "Dark");
        // The controller is expected to hand back a new instance; assertNotSame shows the screen
        // was recreated, not restyled in place.
        SettingsActivity dark = c.get();
        assertNotSame(s, dark);
        assertEquals(dark.getColor(R.color.dark_text), textColor(dark));
        assertEquals("Dark", dark.findPreference(dark.getString(R.string.pref_theme_key)).getSummary());
    }

    /** T1: in debug mode the developer settings follow, with summaries; ticking Show tips offers a tip now. */
    @Test
    public void debugModeAddsDeveloperSettingsAndTipsReact() throws Exception {
        start(true);
        SettingsActivity s = settings().get();
        List<Preference> prefs = prefs(s.getPreferenceScreen());
        // Five more leaf settings than the 13 of normal mode.
        assertEquals(18, prefs.size());
        assertEquals("2025-12-31", s.findPreference(s.getString(R.string.devpref_subscriptionRenewalDate_key)).getSummary());
        assertTrue(s.findPreference(s.getString(R.string.pref_usageCount_key)).getSummary().toString().matches("\\d+"));
        ListPreference type = (ListPreference) s.findPreference(s.getString(R.string.devpref_subscriptionType_key));
        assertEquals(type.getEntry(), type.getSummary());
        // The first tap turns tips off. The second turns them on again, and only that second tap
        // brings up the question dialog checked next.
        tap(s, R.string.pref_showTipsDialog_key);
        assertFalse(AppPreferences.instance.showTips);
        tap(s, R.string.pref_showTipsDialog_key);
        assertTrue(AppPreferences.instance.showTips);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("Show a tip now?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Accepting the offer must show a dialog whose texts include "Tip".
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Tip"));
    }

    /** A horizontal fling across a view; dx < 0 is to the left. */
    private static void fling(View root, int dx) {
        long t = SystemClock.uptimeMillis();
        // Four events 10 ms apart at x = 200, 200 + 100·dx, 200 + 200·dx and 200 + 300·dx, with a
        // fixed y of 5. The first is DOWN, the last is UP, and the two between are MOVE. With dx =
        // 1 the finger goes from 200 to 500 in 30 ms.
        for (int i = 0; i <= 3; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 200 + dx * 100 * i, 5, 0));
        Host.idle();
    }

    /** Main screen, Help row, an entry of the help chooser. */
    private void help(String entry) {
        main.findViewById(R.id.layout_help).performClick();
        Host.idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's entries are the first child of its custom view, and the entry is found by
        // its position in the fixed list of the three names.
        ListView entries = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.custom)).getChildAt(0);
        shadowOf(entries).performItemClick(Arrays.asList("Tutorials", "Forum", "E-mail support").indexOf(entry));
        Host.idle();
    }

    /** H1: Tutorials lists the tutorials by category; a tutorial opens on its first card; Next, a swipe back, dots; Cancel closes. */
    @Test
    public void tutorialListOpensTheViewer() throws Exception {
        start(false);
        help("Tutorials");
        HelpDialog.TutorialListFragment list = (HelpDialog.TutorialListFragment) main.getSupportFragmentManager().findFragmentByTag("tutorialListFragment");
        ExpandableListView rows = list.listView;
        // Before any group is expanded, only the two category rows show.
        assertEquals(List.of("Quick Start", "Importing and Exporting"), Host.texts(rows));
        // Clicking group 0 expands it, so position 1 becomes its first tutorial, which the next
        // click opens.
        rows.performItemClick(null, 0, 0);
        TutorialLibrary.Tutorial first = TutorialLibrary.instance.getCategories()[0].getTutorials()[0];
        assertEquals(first.name, ((TextView) rows.getAdapter().getView(1, null, rows)).getText().toString());
        rows.performItemClick(null, 1, 0);
        Host.idle();
        TutorialDialogFragment viewer = (TutorialDialogFragment) main.getSupportFragmentManager().findFragmentByTag("tutorialDialogFragment");
        // The switcher's parent serves as the root for finding the buttons, text and dots.
        View root = (View) viewer.getDialog().findViewById(R.id.tutorial_view_switcher).getParent();
        assertTrue(Host.texts(root.getRootView()).contains(first.name));
        assertCard(root, first.getCard(0).text, 0, first.getCardCount());
        // On the first card Prev is disabled; after Next it is enabled, and a fling to the right
        // goes back to card 0.
        assertFalse(root.findViewById(R.id.btnPrev).isEnabled());
        root.findViewById(R.id.btnNext).performClick();
        assertCard(root, first.getCard(1).text, 1, first.getCardCount());
        assertTrue(root.findViewById(R.id.btnPrev).isEnabled());
        fling(root, 1);
        assertCard(root, first.getCard(0).text, 0, first.getCardCount());
        root.findViewById(R.id.btnCancel).performClick();
        Host.idle();
        // The dialog may be gone entirely or just no longer showing; either counts as closed.
        assertFalse(viewer.getDialog() != null && viewer.getDialog().isShowing());
    }

    private static void assertCard(View root, String text, int dot, int dots) {
        ViewGroup switcher = root.findViewById(R.id.tutorial_view_switcher);
        // The test reads the current card's text from the switcher's second child.
        assertEquals(text, ((TextView) switcher.getChildAt(1).findViewById(R.id.tutorial_dialog_text)).getText().toString());
        ViewGroup holder = root.findViewById(R.id.tutorial_progress_holder);
        assertEquals(dots, holder.getChildCount());
        // The current dot must have a different drawable from a reference dot, which is child 1
        // when dot is 0 and child 0 otherwise. With three dots and dot 1, child 0 is the
        // reference: children 0 and 2 match it, and child 1 differs.
        for (int i = 0; i < dots; i++)
            assertEquals(i == dot, ((android.widget.ImageView) holder.getChildAt(i)).getDrawable()
                    != ((android.widget.ImageView) holder.getChildAt(dot == 0 ? 1 : 0)).getDrawable());
    }

    /** H3: E-mail support writes to support with the version and the short code in the subject. */
    @Test
    public void emailCarriesVersionAndShortCode() throws Exception {
        start(false);
        help("E-mail support");
        // The started activity wraps the mail intent, which is carried in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The subject joins the version name and the short code with a dot.
        assertEquals("Support request (Android, " + version + "." + LicenseManager.instance.getShortCode() + ")",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** H4, H2: the tips dialog at start can be turned off (then none after a restart); its Forum button opens the forum. */
    @Test
    public void tipsCanBeTurnedOff() throws Exception {
        start(false);
        main.findViewById(R.id.layout_fentavex).performClick();
        Robolectric.buildActivity(ScriptListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) tip.findViewById(R.id.alert_dialog_checkbox)).performClick();
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("https://www.support.example#forum", shadowOf(main).getNextStartedActivity().getDataString());
        // tipsDone is reset by hand so the next start behaves like a new process; only the
        // unticked setting may then stop the tip.
        MyApp.instance.tipsDone = false; // as in a new process, which Host.restart does not reset
        main = Host.restart().get();
        main.findViewById(R.id.layout_fentavex).performClick();
        Robolectric.buildActivity(ScriptListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Host.idle();
        // No new dialog after the restart, so the latest one is still the old tip.
        assertSame(tip, ShadowDialog.getLatestDialog());
    }

    /** The character list of a script (Normal mode, as line recording opens it); returns the hint dialog it brings up, if any. */
    private Dialog chrList(int scriptId) throws InterruptedException {
        // The last dialog before opening is kept so a newly shown hint can be told apart; null
        // means none appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        ChrListActivity list = Robolectric.buildActivity(ChrListActivity.class, new Intent(main, ChrListActivity.class)
                .putExtra(AppHelper.instance.objectIdKey, scriptId).putExtra(AppHelper.instance.screenModeKey, EditMode.Normal.ordinal())).setup().get();
        // The list fills later, so the hint check waits until it has at least one character.
        await(() -> list.binding.list.getAdapter().getItemCount() > 0);
        Host.idle();
        return ShadowDialog.getLatestDialog() == before ? null : ShadowDialog.getLatestDialog();
    }

    /** H4, T1: a hint shows once per run until ticked off; the Always setting brings ticked hints back. */
    @Test
    public void hintsShowOnceUntilTickedOff() throws Exception {
        start(false);
        int id = UIScript.createScript(0, "Play", Locale.US, true).info.scriptId;
        AlertDialog hint = (AlertDialog) chrList(id);
        String text = main.getResources().getStringArray(R.array.hints)[0];
        assertTrue(Host.texts(hint.getWindow().getDecorView()).containsAll(List.of("Hint", text)));
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissed without ticking, the hint stays away for the rest of this run but comes back
        // after the restart.
        assertNull(chrList(id));
        main = Host.restart().get();
        hint = (AlertDialog) chrList(id);
        ((android.widget.CheckBox) hint.findViewById(R.id.alert_dialog_checkbox)).performClick();
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main = Host.restart().get();
        // Once ticked off, the hint stays away even after a restart, until the Always setting
        // brings it back.
        assertNull(chrList(id));
        SettingsActivity s = settings().get();
        assertEquals("Until ticked off", s.findPreference(s.getString(R.string.pref_showHintDialog_key)).getSummary());
        choose(s, R.string.pref_showHintDialog_key, "Always");
        assertTrue(Host.texts(chrList(id).getWindow().getDecorView()).contains(text));
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about five seconds, then asserts, so a condition
     * that never holds fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 250 && !done.getAsBoolean(); n++) {
            Host.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
