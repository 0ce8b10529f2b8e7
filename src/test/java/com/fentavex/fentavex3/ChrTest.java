/*
 * Robolectric tests of the character list and editor, driven through the real screens. newScript
 * goes from the main screen through the script list and a manual new script to the list in Add
 * mode. normalList reaches Normal mode from the rehearsal screen's menu. Screen changes are done
 * by hand in next and back, which pause and resume activities as the system would. Touches go to
 * the window's decor view, so views handle them as real input. Background loads and saves are
 * awaited with waitFor, and results are checked in the shown texts and in ScriptDb.
 */
package com.fentavex.fentavex3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fentavex.fentavex3free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.script.EditMode;
import app.script.FentavexUtil;
import app.script.ScriptDb;
import app.script.UIScript;

@RunWith(RobolectricTestRunner.class)
public class ChrTest {
    /**
     * Polls up to 250 times, running queued main-thread work and sleeping 20 ms each round, which
     * is about five seconds of real time. It then checks once more after a last idle, and a
     * condition that never holds fails the assertion without a message.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(20);
        }
        Host.idle();
        assertTrue(done.getAsBoolean());
    }

    /** Follows the activity that from started; from is paused as the system does. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Started activities are only recorded, so the caller is paused here by hand, and its
        // onPause may save work that the next screen reads.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        // Takes the intent off the started queue, so each call sees the next activity that was
        // started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " was not started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs the new activity through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void back(Activity from, Activity to) {
        from.onBackPressed();
        // Use this only for exits the screen accepts; a refused back keeps the activity open and
        // fails here.
        assertTrue(from.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
    }

    private static ChrListActivity loaded(ChrListActivity list) throws InterruptedException {
        // Waits for the first rows, since the list fills only after the script loads.
        waitFor(() -> list.binding.list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Main screen, Scripts, footer Manual, details dialog OK: the character list in Add mode. */
    private static ChrListActivity newScript() throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        // This tile on the main screen opens the script list.
        main.findViewById(R.id.layout_fentavex).performClick();
        ScriptListActivity scripts = next(main, ScriptListActivity.class);
        scripts.onContextItemSelected(new RoboMenuItem(R.id.script_list_menu_new_script_manual));
        Host.idle();
        Host.ttsReady();
        // The details dialog is the newest dialog once the menu action has run.
        Dialog details = ShadowDialog.getLatestDialog();
        ((TextView) details.findViewById(R.id.script_name)).setText("Play");
        View ok = ((androidx.appcompat.app.AlertDialog) details).getButton(AlertDialog.BUTTON_POSITIVE);
        // OK may not be enabled right away, so the test waits for it before clicking.
        waitFor(ok::isEnabled);
        ok.performClick();
        // Waits until the script list has started the next screen, which happens after the new
        // script is created.
        waitFor(() -> shadowOf(scripts).peekNextStartedActivity() != null);
        return loaded(next(scripts, ChrListActivity.class));
    }

    private static UIScript script(Activity screen) {
        // A missing extra gives -1, which is passed to getScript unchanged.
        return UIScript.getScript(screen.getIntent().getIntExtra(AppHelper.instance.objectIdKey, -1));
    }

    /** The script's rehearsal screen, as the script list opens it. */
    private static LinePlayActivity play(Activity screen) {
        // Built directly with the script id rather than through the script list, so each call
        // gives a fresh rehearsal screen.
        return Robolectric.buildActivity(LinePlayActivity.class, new Intent(screen, LinePlayActivity.class)
                .putExtra(AppHelper.instance.objectIdKey, script(screen).info.scriptId)).setup().get();
    }

    /** Rehearsal screen, menu Characters: the list in Normal mode. */
    private static ChrListActivity normalList(ChrListActivity add) throws Exception {
        LinePlayActivity play = play(add);
        shadowOf(play).clickMenuItem(R.id.menu_chr_list);
        return loaded(next(play, ChrListActivity.class));
    }

    /** Waits, as a user does, until the list's waiting indicator (shown while the script loads) is gone. */
    private static void settled(ChrListActivity list) throws InterruptedException {
        waitFor(() -> list.findViewById(R.id.waiting_ind).getVisibility() != View.VISIBLE);
    }

    /** A touch at the centre of a view, delivered to the window as the touch screen does; held for a long press. */
    private static void touch(Activity screen, View view, boolean hold) {
        Host.betweenTaps();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The centre of the view in screen coordinates, which is what the window uses to dispatch
        // the touch.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper clock by one second passes the long-press timeout before the
        // finger lifts.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The shared down time t ties DOWN and UP into one gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private static List<String> rows(ChrListActivity list) {
        Host.idle();
        return Host.texts(list.binding.list);
    }

    /** The list's row view for the character shown as name. */
    private static View row(ChrListActivity list, String name) throws InterruptedException {
        settled(list);
        // Only attached children are searched, so the row must currently be laid out on screen.
        for (int i = 0; i < list.binding.list.getChildCount(); i++) {
            View row = list.binding.list.getChildAt(i);
            TextView chr = row.findViewById(R.id.chr);
            if (chr != null && chr.getText().toString().equals(name)) return row;
        }
        // Throws with the rows that are shown.
        throw new AssertionError(name + " not in " + rows(list));
    }

    private static boolean checked(ChrListActivity list, String name, int box) throws InterruptedException {
        return ((CheckBox) row(list, name).findViewById(box)).isChecked();
    }

    /** Footer (+), type the name, OK: the add dialog, still open if the name was refused. */
    private static AlertDialog addChr(ChrListActivity list, String name) throws InterruptedException {
        settled(list);
        // The footer is the last attached child, and touching it opens the add dialog.
        touch(list, list.binding.list.getChildAt(list.binding.list.getChildCount() - 1), false);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.line_rec_new_chr_dialog_text)).setText(name);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog is returned whether it is open or closed; callers check isShowing to tell
        // whether the name was accepted.
        Host.idle();
        return add;
    }

    /** Taps the character's row and follows to the editor, once it shows the character. */
    private static ChrEditActivity edit(ChrListActivity list, String name) throws Exception {
        touch(list, row(list, name).findViewById(R.id.chr), false);
        ChrEditActivity editor = next(list, ChrEditActivity.class);
        // The editor fills the name field only after the presenter loads, so returning earlier
        // would see an empty field.
        waitFor(() -> editor.binding.chrShortName.getText().toString().equals(name));
        return editor;
    }

    /** Waits until the database holds the character so. */
    private static void stored(Activity screen, String name, Predicate<UIScript.CharacterData> so) throws InterruptedException {
        // Gives -1 when the screen's intent has no script id.
        int scriptId = screen.getIntent().getIntExtra(AppHelper.instance.objectIdKey, -1);
        // Matches on the exact name plus the predicate, and polls because saves finish in the
        // background.
        waitFor(() -> Arrays.stream(ScriptDb.instance.getChrs(scriptId)).anyMatch(c -> c.name.equals(name) && so.test(c)));
    }

    /** The options menu as the action bar shows it. */
    private static Menu menu(Activity screen) {
        Host.idle();
        // The menu is taken from the first Toolbar found under the decor view.
        return find(screen.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String texts = Host.texts(dialog.getWindow().getDecorView()).toString();
        // Dismissed after reading, so the dialog does not stay over the screen during the next
        // steps.
        dialog.dismiss();
        return texts;
    }

    /** Long press on the row, then Delete in the action bar. */
    private static void delete(ChrListActivity list, String name) throws InterruptedException {
        // The long press selects the row and brings up the action bar with Delete.
        touch(list, row(list, name), true);
        list.findViewById(R.id.menu_delete).performClick();
        Host.idle();
    }

    /** C5, C4, X1, C1: a character added in the list, renamed and recoloured in the editor, shows so in the list and in rehearsal. */
    @Test
    public void addRenameRecolour() throws Exception {
        ChrListActivity list = newScript();
        // A closed dialog means the name was accepted.
        assertFalse(addChr(list, "Anna").isShowing());
        // Each row gives two texts, the name and its line count, and Me is present from the start.
        assertEquals("[Me, 0 lines, Anna, 0 lines]", rows(list).toString());
        ChrEditActivity editor = edit(list, "Anna");
        editor.binding.chrShortName.setText("Beth");
        editor.findViewById(R.id.chr_edit_chr_color_group).performClick();
        ViewGroup swatches = ShadowDialog.getLatestDialog().findViewById(R.id.color_picker_holder);
        ((ViewGroup) swatches.getChildAt(1)).getChildAt(2).performClick();
        back(editor, list);
        // The rename reaches the list only after the editor saves and the list reloads, so it is
        // awaited.
        waitFor(() -> rows(list).contains("Beth"));
        assertEquals("[Me, 0 lines, Beth, 0 lines]", rows(list).toString());
        int purple = FentavexUtil.highlightColors[6];
        assertEquals(purple, ((ColorDrawable) row(list, "Beth").findViewById(R.id.chr_color).getBackground()).getColor());

        UIScript script = script(list);
        // A line is given to Beth by her chrId, so the rehearsal screen has a speaker to show.
        script.insertLine(0, script.chars.stream().filter(c -> c.name.equals("Beth")).findFirst().get().chrId, "Hello");
        LinePlayActivity play = play(list);
        waitFor(() -> play.findViewById(R.id.chrName) != null);
        TextView speaker = play.findViewById(R.id.chrName);
        assertEquals("Beth", speaker.getText().toString());
        assertEquals(purple, speaker.getCurrentTextColor());
    }

    /** C1: each mode shows its characters with line counts, its instruction and columns. */
    @Test
    public void modesShowTheirCharacters() throws Exception {
        ChrListActivity add = newScript();
        addChr(add, "Anna");
        // Add mode's texts begin with its instruction, and Me appears once before the rows as well
        // as in its row.
        assertEquals("[Tap (+) to add the characters in this script., Me, Me, 0 lines, Anna, 0 lines]",
                Host.texts(add.binding.getRoot()).toString());
        UIScript script = script(add);
        // Character id 1000 is the one the next asserts count as Me, with 2 lines.
        script.insertLine(0, 1000, "Hi");
        script.insertLine(1, 1000, "Bye");
        ChrListActivity normal = normalList(add);
        // Normal mode adds the Rec column title and the system characters Scene and Notes.
        assertEquals("[Me, Rec, Scene, 0 lines, Notes, 0 lines, Me, 2 lines, Anna, 0 lines]",
                Host.texts(normal.binding.getRoot()).toString());
        assertEquals(View.VISIBLE, row(normal, "Anna").findViewById(R.id.chrRec).getVisibility());
        assertEquals(View.GONE, row(add, "Anna").findViewById(R.id.chrRec).getVisibility());
        // Opened through AppHelper in Choose mode, as another screen would open it.
        AppHelper.openChrList(normal, script.info.scriptId, EditMode.Choose);
        ChrListActivity choose = loaded(next(normal, ChrListActivity.class));
        assertEquals("[Tap the star next to each character you play., Me, 2 lines, Anna, 0 lines]",
                Host.texts(choose.binding.getRoot()).toString());
    }

    /** C2, C3: tapping the star and the rec box toggles them (my part also turns rec on); saved on leaving. */
    @Test
    public void toggleSelfAndRec() throws Exception {
        ChrListActivity add = newScript();
        addChr(add, "Anna");
        ChrListActivity list = normalList(add);
        // Tapping Anna's star makes her my part, which also ticks her rec box, as the asserts
        // below show.
        touch(list, row(list, "Anna").findViewById(R.id.chrSelf), false);
        // Me starts with rec on, so this tap turns it off.
        touch(list, row(list, "Me").findViewById(R.id.chrRec), false);
        assertTrue(checked(list, "Anna", R.id.chrSelf));
        assertTrue(checked(list, "Anna", R.id.chrRec));
        assertTrue(checked(list, "Me", R.id.chrSelf));
        assertFalse(checked(list, "Me", R.id.chrRec));
        // Pausing the list is what saves it. In the stored checks, hidden follows the star and
        // enabled follows the rec box.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        stored(list, "Anna", c -> c.hidden && c.enabled);
        stored(list, "Me", c -> c.hidden && !c.enabled);
    }

    /** C5: an empty or existing name (in any case) is refused in the add dialog, which stays open. */
    @Test
    public void addRefusesEmptyOrExistingName() throws Exception {
        ChrListActivity list = newScript();
        // Spaces alone count as an empty name.
        AlertDialog add = addChr(list, "  ");
        EditText name = add.findViewById(R.id.line_rec_new_chr_dialog_text);
        assertTrue(add.isShowing());
        assertEquals("Enter a name", name.getError().toString());
        // Lower-case me still clashes with Me.
        name.setText("me");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(add.isShowing());
        assertEquals("This name is already used", name.getError().toString());
        // Neither refused name was added.
        assertEquals("[Me, 0 lines]", rows(list).toString());
    }

    /** C6, C8: a system character or one with lines is not deleted; a delete is undone and redone from the menus. */
    @Test
    public void deleteUndoRedo() throws Exception {
        ChrListActivity add = newScript();
        addChr(add, "Anna");
        script(add).insertLine(0, 1000, "Hi");
        ChrListActivity list = normalList(add);
        // Scene is a system character and cannot be deleted; the refusal comes as a dialog.
        delete(list, "Scene");
        assertEquals("[Cannot delete character, Scene is needed by the app and cannot be deleted., OK]", dialogText());
        // Me has the line inserted above, and that line blocks its delete.
        delete(list, "Me");
        assertEquals("[Cannot delete character, Me still has lines. Give the lines to another character first., OK]", dialogText());
        String all = "[Scene, 0 lines, Notes, 0 lines, Me, 1 line, Anna, 0 lines]";
        assertEquals(all, rows(list).toString());
        delete(list, "Anna");
        assertEquals("[Scene, 0 lines, Notes, 0 lines, Me, 1 line]", rows(list).toString());
        int scriptId = script(list).info.scriptId;
        // The undo menu is checked only after a save and reload, and the database is awaited in
        // both directions.
        saveAndReturn(list, () -> Arrays.stream(ScriptDb.instance.getChrs(scriptId)).noneMatch(c -> c.name.equals("Anna")));
        // Undo and redo are submenus whose first item names the last action.
        MenuItem undo = menu(list).findItem(R.id.menu_undo).getSubMenu().getItem(0);
        assertEquals("Undo delete character Anna", undo.getTitle().toString());
        list.onOptionsItemSelected(undo);
        assertEquals(all, rows(list).toString());
        saveAndReturn(list, () -> Arrays.stream(ScriptDb.instance.getChrs(scriptId)).anyMatch(c -> c.name.equals("Anna")));
        list.onOptionsItemSelected(menu(list).findItem(R.id.menu_redo).getSubMenu().getItem(0));
        assertEquals("[Scene, 0 lines, Notes, 0 lines, Me, 1 line]", rows(list).toString());
    }

    /** Leaves the list (which saves the script) until the database shows saved, then comes back. */
    private static void saveAndReturn(ChrListActivity list, BooleanSupplier saved) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        waitFor(saved);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        // Without this idle, settled could look before the reload has raised the indicator and
        // return early.
        Host.idle(); // the waiting indicator is up while the script loads again
        settled(list);
    }

    /** Lets the screen draw a frame, as the display does while a finger drags. */
    private static void frame(ChrListActivity list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View rv = list.binding.list;
        // Drawing into a bitmap the size of the list runs any drag work that happens while the
        // list draws.
        rv.draw(new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** C7: a selected character dragged by its handle above the others stays selected; the move is undoable. */
    @Test
    public void dragToReorder() throws Exception {
        ChrListActivity list = newScript();
        addChr(list, "Anna");
        addChr(list, "Bob");
        // The long press selects Bob and shows his drag handle.
        touch(list, row(list, "Bob"), true);
        View handle = row(list, "Bob").findViewById(R.id.draghandle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        int[] from = new int[2], to = new int[2];
        handle.getLocationOnScreen(from);
        row(list, "Me").getLocationOnScreen(to);
        // With the choreographer paused, frames advance through frame rather than on their own.
        ShadowChoreographer.setPaused(true);
        View window = list.getWindow().getDecorView();
        float x = from[0] + handle.getWidth() / 2f, y = from[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves up 10 px per step until the finger is above Me's top edge, drawing a frame after
        // each step.
        for (float dy = y; dy > to[1]; dy -= 10) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, dy, 0));
            frame(list);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to[1], 0));
        // Thirty more frames let the drop and its animation finish.
        for (int i = 0; i < 30; i++) frame(list);
        assertEquals("[Bob, 0 lines, Me, 0 lines, Anna, 0 lines]", rows(list).toString());
        // The script keeps Scene, Notes, Other and (unassigned) ahead of the user characters, and
        // only Bob has moved.
        assertEquals("[Scene, Notes, Other, (unassigned), Bob, Me, Anna]", script(list).chars.toString());
        assertEquals("Undo move 1 character", menu(list).findItem(R.id.menu_undo).getSubMenu().getItem(0).getTitle().toString());
        // Bob stays selected after the move, so Delete removes him.
        list.findViewById(R.id.menu_delete).performClick();
        assertEquals("[Scene, Notes, Other, (unassigned), Me, Anna]", script(list).chars.toString());
    }

    /** C8: the settings and help menus. */
    @Test
    public void settingsAndHelpMenus() throws Exception {
        ChrListActivity list = newScript();
        // Each menu item starts a screen, which is read back from the started-activity queue.
        list.onOptionsItemSelected(menu(list).findItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(menu(list).findItem(R.id.menu_help_forum));
        assertEquals("https://www.support.example#forum", shadowOf(list).getNextStartedActivity().getDataString());
    }

    /** X1: flags, pitch and speed saved on leaving; an empty or taken name keeps the editor open; system characters keep name and colour. */
    @Test
    public void editorSavesFlagsAndRefusesNames() throws Exception {
        ChrListActivity add = newScript();
        ChrListActivity list = normalList(add);
        ChrEditActivity editor = edit(list, "Me");
        // A single space trims to an empty name.
        editor.binding.chrShortName.setText(" ");
        editor.onBackPressed();
        Host.idle();
        assertFalse(editor.isFinishing());
        assertEquals("Enter a name", editor.binding.chrShortName.getError().toString());
        // notes clashes with the system character Notes regardless of case.
        editor.binding.chrShortName.setText("notes");
        // The up arrow runs the same exit check as back.
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.idle();
        assertFalse(editor.isFinishing());
        assertEquals("This name is already used", editor.binding.chrShortName.getError().toString());
        editor.binding.chrShortName.setText("Max");
        // Me starts with star and rec on, so one click on each turns both off, as the stored check
        // expects.
        editor.binding.chrSelf.performClick();
        editor.binding.showRecBtn.performClick();
        // Set on the sliders directly; the stored check reads back the same whole numbers.
        editor.binding.voicePitch.setValue(1200);
        editor.binding.voiceSpeed.setValue(900);
        back(editor, list);
        stored(list, "Max", c -> !c.hidden && !c.enabled && c.pitch == 1200 && c.speed == 900);

        ChrEditActivity scene = edit(list, "Scene");
        assertFalse(scene.binding.chrShortName.isEnabled());
        // Remembered so that an unchanged newest dialog proves the colour click opened none.
        Dialog last = ShadowDialog.getLatestDialog();
        scene.findViewById(R.id.chr_edit_chr_color_group).performClick();
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    /** X1: when the player cannot start (audio focus refused), the editor says so and loads no character. */
    @Test
    public void editorLoadsNothingWhenThePlayerCannotStart() throws Exception {
        ChrListActivity list = newScript();
        ShadowAudioManager audio = shadowOf((AudioManager) list.getSystemService(Context.AUDIO_SERVICE));
        // Audio focus will be refused, which stops the player from starting.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        touch(list, row(list, "Me").findViewById(R.id.chr), false);
        ChrEditActivity editor = next(list, ChrEditActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText().contains(editor.getString(R.string.script_player_dialog_init_failed)));
        // Even after pending store work is done, the name field must still be empty.
        Host.finishEarlierStoreWork(); // any script request the editor made is answered
        Host.idle();
        assertEquals("", editor.binding.chrShortName.getText().toString());
    }

    /** X2: the voice chooser needs a licence; after the trial (U2) a voice is chosen and heard, and the sample button speaks. */
    @Test
    public void chooseVoiceAfterTrial() throws Exception {
        ChrListActivity list = newScript();
        ChrEditActivity editor = edit(list, "Me");
        assertEquals("Lindon", editor.binding.voiceName.getText().toString());
        editor.binding.voiceName.performClick();
        Host.idle();
        // Without a licence, tapping the voice shows the upgrade dialog instead of the chooser.
        DialogFragment upgrade = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment");
        upgrade.getDialog().findViewById(R.id.btn_trial).performClick();
        Host.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        upgrade.dismiss();
        Host.idle();

        editor.binding.voiceName.performClick();
        Host.idle();
        View chooser = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("voiceChooserFragment"))
                .getDialog().getWindow().getDecorView();
        // At first the texts show Lindon under English and no voices under French.
        assertEquals("[Choose a voice, English - United States, Lindon, French - France]", Host.texts(chooser).toString());
        ExpandableListView voices = find(chooser, ExpandableListView.class);
        voices.expandGroup(1);
        Host.idle();
        // After expanding, the visible children are English, Lindon, French and Ames, so index 3
        // is Ames.
        View ames = voices.getChildAt(3);
        voices.performItemClick(ames, voices.getPositionForView(ames), 0);
        waitFor(() -> editor.binding.voiceName.getText().toString().equals("Ames"));
        TextToSpeech tts = MyApp.instance.readyTts;
        // Choosing a voice speaks the sample through the app's ready speech engine.
        waitFor(() -> "Hello, this is how I sound. ".equals(shadowOf(tts).getLastSpokenText()));
        // Cleared so that the next wait proves the play button spoke again.
        shadowOf(tts).clearLastSpokenText();
        editor.findViewById(R.id.chr_edit_item_play).performClick();
        waitFor(() -> "Hello, this is how I sound. ".equals(shadowOf(tts).getLastSpokenText()));
        back(editor, list);
        // The chosen voice is saved by its code as the value of one of the character's localized
        // names.
        stored(list, "Me", c -> c.localizedNames.stream().anyMatch(v -> v.value.equals("fr-fr-x-host-local")));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> cls) {
        // Breadth-first search from root for the first view of cls. The loop looks at the head
        // with peek and pops only views that do not match, adding their children. If nothing
        // matches, peek gives null, isInstance is false, and pop on the empty deque throws
        // NoSuchElementException.
        ArrayDeque<View> views = new ArrayDeque<>(List.of(root));
        while (!cls.isInstance(views.peek())) {
            View v = views.pop();
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        return (T) views.peek();
    }
}
