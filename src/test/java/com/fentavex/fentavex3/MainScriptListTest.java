/*
 * Robolectric tests of the script list. openList creates scripts directly through UIScript and
 * then opens ScriptListActivity from the main screen's row. press and footer send touches to the
 * RecyclerView rows, and preparedMenu with menu builds the options menu to pick undo or redo
 * entries. Script-store work finishes off the main thread, so results are checked with waitFor,
 * which polls while running the main looper. The list and rv fields are set by reopenList and read
 * by every helper, so each test opens the list first.
 */
package com.fentavex.fentavex3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.script.EditMode;
import app.script.MessageQueue;
import app.script.ScriptDb;
import app.script.UIScript;

import com.fentavex.fentavex3free.R;

@RunWith(RobolectricTestRunner.class)
public class MainScriptListTest {
    /**
     * The open ScriptListActivity, set by reopenList.
     */
    private ScriptListActivity list;
    /**
     * The list's RecyclerView, set by reopenList; its last adapter position is the footer row.
     */
    private MyRecyclerView rv;

    /** S4, E1, S1: a script made through the footer's Manual entry is listed with its line count and kept over a restart. */
    @Test
    public void manualScriptIsListedAndKept() throws Exception {
        openList("Macbeth", 2);
        // Each script row gives two texts, its name and its line count; the footer adds none.
        assertEquals(List.of("Macbeth", "2 lines"), Host.texts(rv));
        footer("Create Script on Device");
        Host.ttsReady();
        ScriptEditFragment details = details();
        details.binding.scriptName.setText("Hamlet");
        Host.idle();
        // OK starts ChrListActivity in Add mode, and the extras carry the new script's id.
        ok(details).performClick();
        Host.idle();
        Intent chrList = shadowOf(list).getNextStartedActivity();
        assertEquals(ChrListActivity.class.getName(), chrList.getComponent().getClassName());
        assertEquals(EditMode.Add.ordinal(), chrList.getIntExtra(AppHelper.instance.screenModeKey, -1));
        int id = chrList.getIntExtra(AppHelper.instance.objectIdKey, 0);
        assertEquals("Hamlet", UIScript.getScriptInfo(id).name);
        // The list and the store update asynchronously, so both are polled rather than asserted at
        // once.
        waitFor(() -> Host.texts(rv).equals(List.of("Macbeth", "2 lines", "Hamlet", "0 lines")));
        // The store must hold five characters for the new script.
        waitFor(() -> ScriptDb.instance.getChrs(id).length == 5);
        // After a restart the list is opened again from the new main screen, and both scripts must
        // still be there.
        reopenList(Host.restart().get());
        assertEquals(List.of("Macbeth", "2 lines", "Hamlet", "0 lines"), Host.texts(rv));
    }

    /** E1: OK only with a name (spaces are no name); the new script gets the system characters and "Me" as my part. */
    @Test
    public void newScriptNeedsANameAndGetsItsCharacters() throws Exception {
        openList();
        footer("Create Script on Device");
        Host.ttsReady();
        ScriptEditFragment details = details();
        // A new script defaults to US English.
        assertEquals("English - United States", details.binding.language.getText().toString());
        assertFalse(ok(details).isEnabled());
        // Only spaces count as no name, so OK stays disabled; " Lear " enables it, and the name is
        // stored trimmed, as checked below.
        details.binding.scriptName.setText("   ");
        Host.idle();
        assertFalse(ok(details).isEnabled());
        details.binding.scriptName.setText(" Lear ");
        Host.idle();
        assertTrue(ok(details).isEnabled());
        ok(details).performClick();
        Host.idle();
        // Lear is the only script, so position 0 finds it.
        UIScript lear = UIScript.getScript(UIScript.listScripts().get(0).scriptId);
        assertEquals("Lear", lear.info.name);
        assertEquals(Locale.US, lear.info.locale);
        StringBuilder chars = new StringBuilder();
        // Each character name is followed by "*" if hidden; the expected text has only Me hidden.
        for (UIScript.ScriptCharacter c : lear.chars) chars.append(c.name).append(c.hidden ? "* " : " ");
        assertEquals("Scene Notes Other (unassigned) Me* ", chars.toString());
    }

    /** S2: tapping a script opens it for rehearsal. */
    @Test
    public void tapOpensTheScriptForRehearsal() throws Exception {
        // openList returns the ids in argument order, so [1] is Lear's id, and row 1 is Lear.
        int lear = openList("Macbeth", 2, "Lear", 1)[1];
        press(1, false);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(LinePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(lear, play.getIntExtra(AppHelper.instance.objectIdKey, 0));
    }

    /** S5: the footer's Other sources and Help entries show their help texts. */
    @Test
    public void footerHelpEntries() throws Exception {
        openList();
        footer("Other ways to import");
        assertTrue(lastDialogText().contains(list.getString(R.string.script_list_import_other_help)));
        footer("Help");
        assertTrue(lastDialogText().contains(list.getString(R.string.script_list_new_script_help)));
    }

    /** S6: long press selects; one selected offers the single menu, more the multiple menu; Up clears the selection. */
    @Test
    public void longPressSelectsWithSingleOrMultipleMenu() throws Exception {
        openList("A", 1, "B", 1, "C", 1);
        // A long press on row 0 starts the action mode with one selected row and shows that row's
        // drag handle.
        press(0, true);
        assertEquals("1 selected", list.actionMode.getTitle().toString());
        assertEquals(List.of(R.id.menu_script_edit, R.id.menu_export_script, R.id.menu_delete), menuIds(list.actionMode.getMenu()));
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.draghandle).getVisibility());
        // While the action mode is on, a short tap adds row 2 to the selection and cuts the menu
        // down to delete.
        press(2, false);
        assertEquals("2 selected", list.actionMode.getTitle().toString());
        assertEquals(List.of(R.id.menu_delete), menuIds(list.actionMode.getMenu()));
        // Up ends the action mode and clears the selection without finishing the activity.
        shadowOf(list).clickMenuItem(android.R.id.home);
        Host.idle();
        assertNull(list.actionMode);
        assertEquals(0, list.recyclerView.selectionTracker.getSelection().size());
        assertFalse(list.isFinishing());
    }

    /** S7, E2: edit details of the selected script: rename and change language (voices reset); kept and undoable. */
    @Test
    public void editDetailsRenamesAndChangesLanguage() throws Exception {
        int id = openList("Macbeth", 2)[0];
        press(0, true);
        list.actionMode.getMenu().performIdentifierAction(R.id.menu_script_edit, 0);
        Host.idle();
        Host.ttsReady();
        ScriptEditFragment details = details();
        // The details load asynchronously, so the name is polled before it is overwritten.
        waitFor(() -> details.binding.scriptName.getText().toString().equals("Macbeth"));
        details.binding.scriptName.setText("Scottish Play");
        details.binding.language.performClick();
        Host.idle();
        ListView languages = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(languages).performItemClick(indexOf(languages, "French - France"));
        Host.idle();
        assertEquals("French - France", details.binding.language.getText().toString());
        ok(details).performClick();
        waitFor(() -> Host.texts(rv).equals(List.of("Scottish Play", "2 lines")));
        UIScript script = UIScript.getScript(id);
        assertEquals(Locale.FRANCE, script.info.locale);
        // After the language change, the first character's first localized name holds this value.
        assertEquals("fr-fr-x-host-local", script.chars.get(0).localizedNames.get(0).value);
        waitFor(() -> "Scottish Play".equals(ScriptDb.instance.getScript(id).name));
        // undone on the script's own history, which its character and line-recording screens offer
        assertEquals("change script details", script.undoHistory.getUndo(0).describe());
        // Undoing one level brings back both the old name and the old locale, since one entry
        // recorded both.
        script.undoHistory.undo(1);
        assertEquals("Macbeth", UIScript.getScriptInfo(id).name);
        assertEquals(Locale.US, UIScript.getScriptInfo(id).locale);
    }

    /** S9: delete the selected scripts; undo brings them back in place. */
    @Test
    public void deleteSelectedScriptsUndoably() throws Exception {
        openList("A", 1, "B", 2, "C", 3);
        // A and C are selected, so after the delete only B remains.
        press(0, true);
        press(2, false);
        list.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        waitFor(() -> Host.texts(rv).equals(List.of("B", "2 lines")));
        waitFor(() -> ScriptDb.instance.getScripts().length == 1);
        // Depth 0 of the undo submenu is the most recent change, the delete.
        menu(R.id.menu_undo, 0);
        waitFor(() -> Host.texts(rv).equals(List.of("A", "1 line", "B", "2 lines", "C", "3 lines")));
        waitFor(() -> ScriptDb.instance.getScripts().length == 3);
    }

    /** S9: a delete undone before the script store has removed the rows keeps them, and the script's place. */
    @Test
    public void deleteUndoneBeforeTheRowsGoKeepsThem() throws Exception {
        int a = openList("A", 1, "B", 2)[0];
        // The first hold blocks the store's queue, so later store work can only line up behind it.
        CountDownLatch first = hold();
        // The queue list is read by reflection from UIScript's static handler field, and it
        // depends on the field names "handler" and "messages".
        List<?> queue = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(UIScript.class, "handler"), "messages");
        // The queue empties once the first hold has been taken off it and is blocking while it
        // answers.
        waitFor(queue::isEmpty); // the store is answering the first hold
        press(0, true);
        list.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        waitFor(() -> queue.size() == 1); // the delete's request for the script waits behind it
        CountDownLatch second = hold(); // and the row deletion that follows the request waits behind this one
        // Releasing the first hold lets the delete's request through; its row deletion then waits
        // behind the second hold, while the list already drops A.
        first.countDown();
        waitFor(() -> Host.texts(rv).equals(List.of("B", "2 lines")));
        // The undo happens while the rows are still in the store, so A returns to the list before
        // the deletion runs.
        menu(R.id.menu_undo, 0);
        waitFor(() -> Host.texts(rv).equals(List.of("A", "1 line", "B", "2 lines")));
        second.countDown();
        Host.finishEarlierStoreWork(); // the row deletion has had its turn
        // After the held deletion has run, the store must still hold both scripts, A must keep its
        // one line and stay first.
        waitFor(() -> ScriptDb.instance.getScripts().length == 2 && ScriptDb.instance.getScript(a).lineCount == 1);
        assertEquals("A", ScriptDb.instance.getScripts()[0].name);
    }

    /** Holds the script store's queue with a request whose answer waits until the latch is counted down. */
    private static CountDownLatch hold() {
        CountDownLatch release = new CountDownLatch(1);
        UIScript.requestScript(0, new MessageQueue.MessageHandler() {
            @Override public void handleMessage(MessageQueue.Message msg) {
                try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        });
        return release;
    }

    /** S10: drag the selected scripts (a block of two) by the handle below another; kept in order and undoable. */
    @Test
    public void dragReordersUndoably() throws Exception {
        openList("A", 1, "B", 1, "C", 1);
        // A and B are selected, so dragging A's handle moves both as a block.
        press(0, true);
        press(1, false);
        View handle = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.draghandle);
        // The drag starts at the centre of row 0's handle and ends 1 pixel above the bottom of row
        // 2.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
        float end = rv.findViewHolderForAdapterPosition(2).itemView.getBottom() - 1;
        long t = SystemClock.uptimeMillis();
        // The bitmap is sized to the list, so each step draws a whole frame of it.
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Step 0 is DOWN, steps 1 to 10 are MOVEs along a straight line (step 5 is halfway, y +
        // (end - y) * 5 / 10), and step 11 is UP at the end. Steps 12 to 21 send no events and
        // only idle and draw. Every step idles 50 ms, 1100 ms in all.
        for (int i = 0; i <= 21; i++) { // down, moves, up; then the rows settle and the move is reported
            if (i <= 11) rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y + (end - y) * Math.min(i, 10) / 10, 0));
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            rv.draw(screen); // the display's frame
        }
        // names() reads the model's order and listed() the shown rows; both must put C before the
        // moved A and B.
        waitFor(() -> names().equals("C A B") && listed().equals("C A B"));
        StringBuilder stored = new StringBuilder();
        // The stored order is joined without spaces, so it is checked as "CAB".
        for (UIScript.ScriptInfo info : ScriptDb.instance.getScripts()) stored.append(info.name);
        assertEquals("CAB", stored.toString());
        menu(R.id.menu_undo, 0);
        waitFor(() -> names().equals("A B C") && listed().equals("A B C"));
    }

    /** S11: undo several levels from the undo menu, redo one from the redo menu. */
    @Test
    public void undoAndRedoSeveralLevels() throws Exception {
        openList("A", 1, "B", 1, "C", 1);
        for (int i = 0; i < 2; i++) {
            press(0, true);
            list.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
            // Each pass deletes row 0, first A and then B, so one and then two scripts are gone;
            // the adapter counts one extra row for the footer.
            int left = 2 - i;
            waitFor(() -> UIScript.listScripts().size() == left && rv.getAdapter().getItemCount() == left + 1);
        }
        Menu menu = preparedMenu();
        // Item 0 undoes the latest delete (B) alone; item 1 undoes everything back to the delete
        // of A.
        assertEquals("Undo delete script B", menu.findItem(R.id.menu_undo).getSubMenu().getItem(0).getTitle().toString());
        assertEquals("Undo up to: delete script A", menu.findItem(R.id.menu_undo).getSubMenu().getItem(1).getTitle().toString());
        // Depth 1 undoes both deletes; the redo at depth 0 then redoes the delete of A first,
        // leaving B and C, and the next redo offered is B's.
        menu(R.id.menu_undo, 1);
        waitFor(() -> listed().equals("A B C"));
        menu(R.id.menu_redo, 0);
        waitFor(() -> listed().equals("B C"));
        assertEquals("Redo delete script B", preparedMenu().findItem(R.id.menu_redo).getSubMenu().getItem(0).getTitle().toString());
    }

    /** S12: the tips dialog on start (next tip, once per run); the settings and help menus. */
    @Test
    public void tipsOnStartAndSettingsAndHelpMenus() throws Exception {
        openList();
        String[] tips = list.getResources().getStringArray(R.array.tips);
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first start shows tips[0]; the neutral button moves on to tips[1].
        assertTrue(Host.texts(tip.getWindow().getDecorView()).containsAll(List.of("Tip", tips[0], "Show tips at start")));
        tip.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(tip.getWindow().getDecorView()).contains(tips[1]));
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // A second list screen opened in the same run shows no new tip, so the closed tip stays
        // the latest dialog.
        Robolectric.buildActivity(ScriptListActivity.class).setup();
        Host.idle();
        assertSame(tip, ShadowDialog.getLatestDialog());

        shadowOf(list).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.menu_help_forum);
        assertEquals("https://www.support.example#forum", shadowOf(list).getNextStartedActivity().getDataString());
        shadowOf(list).clickMenuItem(R.id.menu_help_tutorials);
        Host.idle();
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("tutorialListFragment"));
    }

    /** Starts the app, adds scripts (name, line count) as the importer does, then opens the list from the main screen. */
    private int[] openList(Object... scripts) throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        int[] ids = new int[scripts.length / 2];
        for (int i = 0; i < ids.length; i++) {
            UIScript s = UIScript.createScript(UIScript.listScripts().size(), (String) scripts[2 * i], Locale.US, true);
            for (int line = 0; line < (Integer) scripts[2 * i + 1]; line++) s.insertLine(line, 996, "Line " + line);
            s.saveToDatabase();
            ids[i] = s.info.scriptId;
        }
        reopenList(main);
        return ids;
    }

    /**
     * Clicking the main screen's row records an intent; the list activity is built from it. The
     * wait ends when the list shows every script plus the footer.
     */
    private void reopenList(MainActivity main) throws Exception {
        main.findViewById(R.id.layout_fentavex).performClick();
        list = Robolectric.buildActivity(ScriptListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        rv = list.recyclerView;
        waitFor(() -> rv.getChildCount() == UIScript.listScripts().size() + 1);
    }

    /** Taps (or long-presses) the row at a position. */
    private void press(int pos, boolean hold) {
        Host.betweenTaps();
        View row = rv.getLayoutManager().findViewByPosition(pos);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    /** Taps the footer and picks an entry of its new-script menu. */
    private void footer(String entry) {
        // The footer is the last adapter position.
        press(rv.getAdapter().getItemCount() - 1, false);
        // The footer's menu is a framework AlertDialog, not the androidx one used by the other
        // dialogs.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(entries).performItemClick(indexOf(entries, entry));
        Host.idle();
    }

    /**
     * Matches each item's toString exactly, and fails the test if the text is not offered.
     */
    private static int indexOf(ListView entries, String text) {
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(text)) return i;
        throw new AssertionError(text + " not offered");
    }

    /** Opens the options menu (prepared as on opening) and picks the undo/redo submenu entry at a depth. */
    private void menu(int id, int depth) {
        // The chosen submenu item goes straight to onOptionsItemSelected.
        list.onOptionsItemSelected(preparedMenu().findItem(id).getSubMenu().getItem(depth));
    }

    /**
     * A new menu is created and prepared on each call, so the undo and redo submenus reflect the
     * current history.
     */
    private Menu preparedMenu() {
        Menu menu = new androidx.appcompat.view.menu.MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        return menu;
    }

    private ScriptEditFragment details() {
        return (ScriptEditFragment) list.getSupportFragmentManager().findFragmentByTag("scriptEditFragment");
    }

    private static Button ok(ScriptEditFragment details) {
        return ((AlertDialog) details.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Ids come back in menu order, so the assertions also check the order.
     */
    private static List<Integer> menuIds(Menu menu) {
        Integer[] ids = new Integer[menu.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = menu.getItem(i).getItemId();
        return Arrays.asList(ids);
    }

    /**
     * Script names in the model's order, joined with single spaces.
     */
    private static String names() {
        StringBuilder names = new StringBuilder();
        for (UIScript.ScriptInfo info : UIScript.listScripts()) names.append(names.length() > 0 ? " " : "").append(info.name);
        return names.toString();
    }

    /** The names the list shows, in order. */
    private String listed() {
        // The texts alternate name and line count, so the even indexes are the names.
        List<String> texts = Host.texts(rv);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < texts.size(); i += 2) names.append(i > 0 ? " " : "").append(texts.get(i));
        return names.toString();
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private static String lastDialogText() {
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    /**
     * Polls up to 250 times, running the main looper and sleeping 20 ms between checks, at least 5
     * s in all. It then runs the looper once more and asserts, so a condition that never holds
     * fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) { Host.idle(); Thread.sleep(20); }
        Host.idle();
        assertTrue(ok.getAsBoolean());
    }
}
