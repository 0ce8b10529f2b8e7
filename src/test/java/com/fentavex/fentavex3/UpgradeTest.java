package com.fentavex.fentavex3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.script.LicenseManager;
import app.script.UIScript;
import com.fentavex.fentavex3free.R;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private MainActivity main;

    /** Main screen, Pro row: the upgrade screen's view. */
    private View open() throws Exception {
        Host.setUp();
        main = Host.launch().get();
        main.findViewById(R.id.layout_pro).performClick();
        Host.idle();
        return upgrade(main).getView();
    }

    private static UpgradeFragment upgrade(androidx.fragment.app.FragmentActivity screen) {
        return (UpgradeFragment) screen.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert after a click and the answers it waits for (a purchase result comes 100 ms later). */
    private static String alertAfter(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /** A horizontal fling across the cards, as the touch screen delivers it; dx < 0 is to the left. */
    private static void fling(View root, int dx) {
        long t = SystemClock.uptimeMillis() + 3_600_000; // later than any touch an earlier test left behind
        float x = root.getWidth() / 2f, y = root.findViewById(R.id.view_switcher).getTop() + 5;
        for (int i = 0; i <= 3; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + dx * 100 * i, y, 0));
        Host.idle();
    }

    /** The card shown (the switcher's child 1 takes each card) and the one dot that differs from the others. */
    private static void assertCard(View root, String heading, int dot) {
        assertEquals(heading, text(((ViewGroup) root.findViewById(R.id.view_switcher)).getChildAt(1), R.id.dialog_heading));
        ViewGroup dots = root.findViewById(R.id.progress_holder);
        for (int i = 0; i < dots.getChildCount(); i++)
            assertEquals(i == dot, ((ImageView) dots.getChildAt(i)).getDrawable() != ((ImageView) dots.getChildAt(dot == 0 ? 1 : 0)).getDrawable());
    }

    /** U1: an unpaid user sees four cards with a dot each, browses them by swipes (stopping at the ends), and the offer buttons. */
    @Test
    public void cardsAreBrowsedBySwipes() throws Exception {
        View root = open();
        assertEquals(4, ((ViewGroup) root.findViewById(R.id.progress_holder)).getChildCount());
        assertCard(root, "Record your lines", 0);
        fling(root, -1);
        assertCard(root, "Choose voices", 1);
        for (int i = 0; i < 3; i++) fling(root, -1);
        assertCard(root, "Free trial", 3);
        assertEquals("Try every feature free for 31 days. No signup is required.", text(((ViewGroup) root.findViewById(R.id.view_switcher)).getChildAt(1), R.id.dialog_text));
        fling(root, 1);
        assertCard(root, "Share scripts", 2);
        assertEquals(View.GONE, root.findViewById(R.id.existingSub).getVisibility());
        assertEquals(List.of("Start free trial", "Annual $19.99", "Lifetime $49.99"),
                List.of(text(root, R.id.btn_trial), text(root, R.id.btn_annual), text(root, R.id.btn_lifetime)));
        for (int id : new int[]{R.id.btn_trial, R.id.btn_annual, R.id.btn_lifetime, R.id.btn_restore, R.id.btn_manage})
            assertTrue(root.findViewById(id).isEnabled());
        root.findViewById(R.id.btnClose).performClick();
        Host.idle();
        assertNull(upgrade(main));
    }

    /** U2: the trial asks first (Cancel leaves the user unpaid); OK licenses the app for 31 days, kept over a restart. */
    @Test
    public void trialLicensesTheAppFor31Days() throws Exception {
        View root = open();
        root.findViewById(R.id.btn_trial).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(LicenseManager.instance.isLicensed());
        startTrial(upgrade(main));
        assertTrue(text(root, R.id.existingSub).startsWith("Your free trial ends on"));
        assertFalse(root.findViewById(R.id.btn_trial).isEnabled());
        assertTrue(root.findViewById(R.id.btn_annual).isEnabled());
        Host.restart();
        assertTrue(LicenseManager.instance.isLicensed());
        assertEquals(31, Math.round((LicenseManager.instance.getLicense().expiry.getTime() - System.currentTimeMillis()) / 864e5));
    }

    private static void startTrial(UpgradeFragment upgrade) {
        upgrade.getView().findViewById(R.id.btn_trial).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** U3: buying annual or lifetime is refused by the billing stand-in; the failure is shown and the user stays unpaid. */
    @Test
    public void purchaseIsRefused() throws Exception {
        View root = open();
        assertEquals("The purchase failed.", alertAfter(root.findViewById(R.id.btn_annual)));
        assertEquals("The purchase failed.", alertAfter(root.findViewById(R.id.btn_lifetime)));
        assertFalse(LicenseManager.instance.isLicensed());
    }

    /** U4, U5: restore finds no purchase (the waiting indicator goes); Manage opens the store's subscriptions page. */
    @Test
    public void restoreFindsNoneAndManageOpensTheStore() throws Exception {
        View root = open();
        assertEquals("No purchases were found.", alertAfter(root.findViewById(R.id.btn_restore)));
        assertEquals(View.GONE, root.findViewById(R.id.waiting_ind).getVisibility());
        root.findViewById(R.id.btn_manage).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", store.getDataString());
    }

    /**
     * U6: unpaid, line recording shows the Pro button, offers the upgrade on a character button and marks .rhr export for
     * subscribers, and the character editor offers it on the voice; after the trial the Pro button goes, .rhr export runs
     * and the voice opens the voice chooser.
     */
    @Test
    public void licenceGatesOpenWithTheTrial() throws Exception {
        Host.setUp();
        main = Host.launch().get();
        UIScript script = UIScript.createScript(0, "Play", Locale.US, true);
        script.addChr(script.chars.size() - 1, "Anna");
        Intent intent = new Intent(main, LineRecActivity.class).putExtra(AppHelper.instance.objectIdKey, script.info.scriptId);
        ActivityController<LineRecActivity> c = Robolectric.buildActivity(LineRecActivity.class, intent).setup();
        LineRecActivity rec = c.get();
        Host.ttsReady();
        await(() -> rec.chrButtons.size() > 0);
        View pro = rec.binding.proInclude.button;
        assertEquals(View.VISIBLE, pro.getVisibility());
        assertEquals("Script file (rhr) – subscribers", rhrTitle(rec));
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        rec.chrButtons.get(0).performClick();
        Host.idle();
        upgrade(rec).dismiss();

        Intent chr = new Intent(main, ChrEditActivity.class).putExtra(AppHelper.instance.objectIdKey, script.info.scriptId)
                .putExtra(AppHelper.instance.objectId2Key, script.chars.get(script.chars.size() - 1).chrId);
        ChrEditActivity edit = Robolectric.buildActivity(ChrEditActivity.class, chr).setup().get();
        await(() -> edit.binding.voiceName.getText().length() > 0);
        assertEquals(View.VISIBLE, edit.binding.proInclude.button.getVisibility());
        edit.binding.voiceName.performClick();
        Host.idle();
        startTrial(upgrade(edit));
        upgrade(edit).dismiss();
        edit.binding.voiceName.performClick();
        Host.idle();
        assertNotNull(edit.getSupportFragmentManager().findFragmentByTag("voiceChooserFragment"));

        c.pause().resume();
        await(() -> pro.getVisibility() == View.GONE);
        assertEquals("Script file (rhr)", rhrTitle(rec));
        shadowOf(rec).clickMenuItem(R.id.menu_export_script_rhr);
        await(() -> shadowOf(rec).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rec).getNextStartedActivity().getAction());
    }

    private static String rhrTitle(LineRecActivity rec) {
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(rec);
        rec.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_export_script_rhr).getTitle().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 750 && !done.getAsBoolean(); n++) {
            Host.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
