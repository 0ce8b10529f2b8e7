/*
 * Exercises the line-recording screen under Robolectric. open() launches the app, optionally
 * starts the trial through the upgrade dialog, grants the microphone, fills a script with Anna and
 * Ben lines and opens LineRecActivity on it. Tests then press buttons, touch rows, fill dialogs
 * and use the action-mode and options menus. They check the in-memory script, ScriptDb, exported
 * files and toasts. await() moves the main looper's clock forward so delayed work fires. ctl's
 * intent is reused after Host.restart() to reopen the same script and check what persisted.
 */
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
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.speech.tts.TextToSpeech;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.ViewGroup;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.script.AppPreferences;
import app.script.ScriptDb;
import app.script.ScriptTypes;
import app.script.UIScript;
import com.fentavex.fentavex3free.R;

@RunWith(RobolectricTestRunner.class)
public class RecTest {
    /**
     * The script the screen edits. Tests read its lines directly to see the screen's changes.
     */
    private UIScript script;
    /**
     * Its intent reopens the same script after a restart.
     */
    private ActivityController<LineRecActivity> ctl;

    /** Starts the app, the trial (U2) if asked, and a script with Anna and Ben holding the given lines
     *  ("Anna:Hello", ...), then opens line recording on it. */
    private LineRecActivity open(boolean trial, String... lines) throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        // The trial runs through the real UI: the Pro layout opens the upgrade fragment, its trial
        // button asks for confirmation, and the positive button accepts. Recording is refused
        // without this.
        if (trial) {
            main.findViewById(R.id.layout_pro).performClick();
            Host.idle();
            UpgradeFragment upgrade = (UpgradeFragment) main.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment");
            upgrade.getView().findViewById(R.id.btn_trial).performClick();
            Host.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
        // Granted for every test. The licence test denies it again after opening.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        script = UIScript.createScript(0, "Play", Locale.US, true);
        script.addChr(script.chars.size() - 1, "Anna");
        script.addChr(script.chars.size() - 1, "Ben");
        for (String line : lines) {
            // Each entry is split at ':' into a character name and a text, so the text must not
            // contain a colon. Lines are appended in order.
            String[] parts = line.split(":");
            script.insertLine(script.lines.size(), script.chars.get(script.chars.size() - (parts[0].equals("Anna") ? 2 : 1)).chrId, parts[1]);
        }
        Intent intent = new Intent(main, LineRecActivity.class).putExtra(AppHelper.instance.objectIdKey, script.info.scriptId);
        ctl = Robolectric.buildActivity(LineRecActivity.class, intent).setup();
        LineRecActivity rec = ctl.get();
        // Speech readiness is faked after the screen is built, and the screen is ready once its
        // character buttons exist.
        Host.ttsReady();
        await(() -> rec.chrButtons.size() > 0);
        return rec;
    }

    /** The rows of the line list as the user sees them. */
    private static View row(LineRecActivity rec, int pos) {
        // Returns null for a row not laid out; one test polls for a non-null row after reopening.
        return rec.recyclerView.layoutManager.findViewByPosition(pos);
    }

    /** A tap (or a long press) on a list row, through the list's touch handling. */
    private static void touch(LineRecActivity rec, int pos, boolean longPress) {
        Host.betweenTaps();
        View row = row(rec, pos);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rec.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the clock with the finger still down lets 1000 ms pass the long-press timeout,
        // while 50 ms stays a tap. The UP event uses the advanced uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        rec.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each moving virtual time 20 ms and sleeping 20 ms real, about ten
        // seconds. This lets both delayed posts and worker threads progress. The final assertTrue
        // fails the test on timeout.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static LineRecActivity.ChrButtonChr button(LineRecActivity rec, String name) {
        // Matches by the character's name and throws AssertionError naming it if no button has it.
        for (LineRecActivity.ChrButtonChr b : rec.chrButtons) if (b.chrItem.name.equals(name)) return b;
        throw new AssertionError(name);
    }

    /** R1: the lines show with their characters and recording marks; the character buttons are there. */
    @Test
    public void opensAScriptWithRecordingMarksAndCharacterButtons() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello", "Ben:Hi there");
        // Each row gives its character name then its text, in list order.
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
        // Unfolding sets the holder's height to WRAP_CONTENT, and folding sets it to 0.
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
        // The microphone is denied only after opening.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        button(rec, "Anna").performClick();
        // With the microphone denied, the first button press asks for it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(rec).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        rec.onRequestPermissionsResult(shadowOf(rec).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The toast is posted after the permission result, so the clock is moved 1 s forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rec.getString(R.string.main_permissions_microphone_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, script.lines.size());
        // Now the microphone is granted but there is no licence, so the same press offers the
        // upgrade. The permission check comes before the licence check, and neither press adds a
        // line.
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
        // Pressing Anna starts a recording. Pressing Ben 200 ms later ends Anna's and starts
        // Ben's, so two lines exist before Stop.
        button(rec, "Anna").performClick();
        Thread.sleep(200);
        button(rec, "Ben").performClick();
        await(() -> script.lines.size() == 2 && script.lines.get(0).record != null);
        Thread.sleep(200);
        rec.findViewById(R.id.btn_stop).performClick();
        await(() -> script.lines.get(1).record != null);
        assertEquals("Anna", script.lines.get(0).getChr().name);
        assertEquals("Ben", script.lines.get(1).getChr().name);
        assertTrue(script.lines.get(1).text.startsWith("Line 2 ("));
        byte[] ben = script.lines.get(1).record;
        // A first byte of 0xff and a second byte with its top three bits set form the MPEG audio
        // frame sync, so the recording starts with an MP3 frame.
        assertEquals(0xff, ben[0] & 0xff);
        assertEquals(0xe0, ben[1] & 0xe0);

        // Every source reports 100 ms, so playback completes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        rec.findViewById(R.id.btn_play).performClick();
        await(() -> shadowOf(MyApp.instance.mediaPlayer).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        // Playback goes through a temporary file, which holds Ben's bytes once the last line
        // played.
        assertArrayEquals(ben, Files.readAllBytes(new File(AppHelper.tempRecordPath).toPath()));

        ctl.pause().stop().destroy();
        // Destroying the screen saves; the test waits until the database holds both recordings
        // before restarting.
        await(() -> Arrays.stream(ScriptDb.instance.loadLines(script.info.scriptId, true)).filter(l -> l.record != null).count() == 2);
        Host.restart();
        LineRecActivity again = Robolectric.buildActivity(LineRecActivity.class, ctl.getIntent()).setup().get();
        await(() -> row(again, 1) != null);
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.rec_ind).getVisibility());
        UIScript stored = UIScript.getScript(script.info.scriptId);
        assertArrayEquals(ben, stored.lines.get(1).record);

        shadowOf(again).clickMenuItem(R.id.menu_export_script_rhr);
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        File rhr = new File(AppHelper.filesDirPath, "Play.rhr");
        // The export is named after the script's title. It is read as UTF-8 text, and the
        // recording appears in it as upper-case hex.
        String text = new String(Files.readAllBytes(rhr.toPath()), "UTF-8");
        assertTrue(text.contains(HexFormat.of().withUpperCase().formatHex(ben)));
        assertTrue(text.contains("Anna"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(again).getNextStartedActivity().getAction());
    }

    /** R2's error path: a microphone that fails to read is reported, and Stop leaves a line without a recording. */
    @Test
    public void reportsAMicrophoneReadError() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Every microphone read fails with ERROR_INVALID_OPERATION.
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        LineRecActivity rec = open(true);
        button(rec, "Anna").performClick();
        await(() -> rec.getString(R.string.line_rec_error_audio_record).equals(ShadowToast.getTextOfLatestToast()));
        rec.findViewById(R.id.btn_stop).performClick();
        Host.idle();
        // After Stop the meter hides, Play returns, and the line keeps no recording.
        assertEquals(View.GONE, rec.findViewById(R.id.meter_group).getVisibility());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.btn_play).getVisibility());
        assertEquals(null, script.lines.get(0).record);
    }

    /** R3: Play speaks the highlighted line, then the following lines to record, then stops. */
    @Test
    public void playsTheLinesBack() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello", "Ben:Hi there");
        rec.findViewById(R.id.btn_play).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Play speaks both lines in order, each with a trailing space, and then Play shows again.
        await(() -> shadowOf(tts).getSpokenTextList().size() == 2 && rec.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Hello ", "Hi there "), shadowOf(tts).getSpokenTextList());
        assertEquals(View.GONE, rec.findViewById(R.id.btn_stop).getVisibility());
    }

    /** R4: the level slider sets the gain the meter shows, and the level is kept when recording stops. */
    @Test
    public void setsTheRecordingLevel() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Every sample read is 1000.
                Arrays.fill(buffer, offset, offset + size, (short) 1000);
                return size;
            }
        });
        LineRecActivity rec = open(true);
        SeekBar volume = rec.findViewById(R.id.volume);
        // The slider starts at level 3.
        assertEquals(3, volume.getProgress());
        volume.setProgress(7);
        Host.idle();
        assertEquals("7", ((TextView) rec.findViewById(R.id.line_rec_volume_txt)).getText().toString());
        button(rec, "Anna").performClick();
        // The meter shows samples times the gain: 1000 × 7 = 7000.
        await(() -> rec.binding.meter.amplitude == 7000);
        assertEquals(View.VISIBLE, rec.findViewById(R.id.meter_group).getVisibility());
        rec.findViewById(R.id.btn_stop).performClick();
        await(() -> script.lines.get(0).record != null);
        assertEquals(View.GONE, rec.findViewById(R.id.meter_group).getVisibility());
        // The level is stored as the float 7 under the recording-volume key and is back on the
        // slider after a restart.
        assertEquals(7f, AppPreferences.instance.getFloat2(rec.getString(R.string.pref_volumeRecording_key), 0), 0);
        Host.restart();
        LineRecActivity again = Robolectric.buildActivity(LineRecActivity.class, ctl.getIntent()).setup().get();
        Host.idle();
        assertEquals(7, ((SeekBar) again.findViewById(R.id.volume)).getProgress());
    }

    /** R5: tapping the footer row adds an unassigned line. */
    @Test
    public void addsALineFromTheFooter() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello");
        // With one line, row 1 is the footer. The adapter then counts two lines plus the footer,
        // 3.
        touch(rec, 1, false);
        await(() -> rec.lineAdapter.getItemCount() == 3);
        assertEquals(2, script.lines.size());
        // The added line has type 997, the id the refusal test selects as the unassigned
        // character.
        assertEquals(997, script.lines.get(1).type);
    }

    /** R6: a tap on the highlighted line edits it: a new character and text, then Edit Next; two
     *  newlines split it. */
    @Test
    public void editsAndSplitsALine() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello", "Ben:Hi there");
        touch(rec, 0, false);
        android.app.AlertDialog edit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        Spinner chr = edit.findViewById(R.id.line_rec_edit_dialog_chr);
        // The spinner entry with id −2 opens the new-character dialog, and the name entered there
        // becomes the line's character.
        chr.setSelection(choice(chr, -2));
        Host.idle();
        android.app.AlertDialog newChr = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) newChr.findViewById(R.id.line_rec_new_chr_dialog_text)).setText("Cleo");
        newChr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        EditText text = edit.findViewById(R.id.line_rec_edit_dialog_text);
        text.setText("GoodBen morning");
        // The neutral button is Edit Next. It saves the line and opens the next one's editor.
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals("Cleo", script.lines.get(0).getChr().name);
        assertEquals("GoodBen morning", script.lines.get(0).text);
        android.app.AlertDialog next = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hi there", ((EditText) next.findViewById(R.id.line_rec_edit_dialog_text)).getText().toString());
        next.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        touch(rec, 0, false);
        touch(rec, 0, false);
        text = ShadowDialog.getLatestDialog().findViewById(R.id.line_rec_edit_dialog_text);
        text.setSelection(4);
        text.getText().insert(4, "\n");
        text.getText().insert(5, "\n");
        Host.idle();
        assertEquals(3, script.lines.size());
        assertEquals("Good", script.lines.get(0).text);
        assertEquals("Ben", script.lines.get(1).getChr().name);
        assertEquals("morning", script.lines.get(1).text);
    }

    /** R6's refusals: empty text, an unassigned character, an empty or taken new character name. */
    @Test
    public void refusesAnIncompleteLineEdit() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello");
        touch(rec, 0, false);
        android.app.AlertDialog edit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = edit.findViewById(R.id.line_rec_edit_dialog_text);
        // Whitespace-only text counts as empty and sets an error on the field.
        text.setText(" ");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(rec.getString(R.string.line_rec_edit_error_text_empty), text.getError().toString());
        Spinner chr = edit.findViewById(R.id.line_rec_edit_dialog_chr);
        chr.setSelection(choice(chr, 997));
        text.setText("Bye");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(edit.isShowing());
        assertEquals("Hello", script.lines.get(0).text);
        chr.setSelection(choice(chr, -2));
        Host.idle();
        android.app.AlertDialog newChr = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = newChr.findViewById(R.id.line_rec_new_chr_dialog_text);
        newChr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(rec.getString(R.string.line_rec_new_chr_dialog_name_empty), name.getError().toString());
        // "anna" is refused as already taken, so names are compared without regard to case.
        name.setText("anna");
        newChr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(rec.getString(R.string.line_rec_new_chr_dialog_name_exists), name.getError().toString());
        assertTrue(newChr.isShowing());
    }

    private static int choice(Spinner spinner, int chrId) {
        // Returns the spinner position whose IdText id equals chrId, or throws when no entry has
        // it.
        for (int n = 0; n < spinner.getCount(); n++)
            if (((ScriptTypes.IdText) spinner.getItemAtPosition(n)).id == chrId) return n;
        throw new AssertionError(chrId);
    }

    /** R7: from the action bar, delete a recording, insert lines and delete lines. */
    @Test
    public void insertsAndDeletesFromTheActionBar() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello", "Ben:Hi there");
        script.updateLineRecord(0, new byte[] {1}, null);
        touch(rec, 0, true);
        action(rec, R.id.line_rec_rec_delete);
        assertEquals(null, script.lines.get(0).record);
        touch(rec, 1, true);
        action(rec, R.id.line_rec_rec_delete);
        assertEquals(rec.getString(R.string.line_rec_delete_rec_no_recs), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        touch(rec, 1, true);
        action(rec, R.id.line_rec_new_line);
        Dialog count = ShadowDialog.getLatestDialog();
        count.findViewById(R.id.line_rec_insert_cnt_dialog_up).performClick();
        ((android.app.AlertDialog) count).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(4, script.lines.size());
        assertEquals(997, script.lines.get(1).type);
        assertEquals("Hi there", script.lines.get(3).text);
        // A long press on row 1 and a tap on row 2 select both new lines, and deleting them leaves
        // the original two.
        touch(rec, 1, true);
        touch(rec, 2, false);
        action(rec, R.id.line_rec_line_delete);
        assertEquals(2, script.lines.size());
        assertEquals("Hi there", script.lines.get(1).text);
    }

    private static void action(LineRecActivity rec, int id) {
        Host.idle();
        // The assertion checks that the action mode's menu has the item and that performing it was
        // handled.
        assertTrue(rec.actionMode.getMenu().performIdentifierAction(id, 0));
        Host.idle();
    }

    /** R8: a line dragged by its handle (on the selected line) moves down. */
    @Test
    public void dragsALineToANewPlace() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello", "Ben:Hi there", "Anna:Bye");
        touch(rec, 0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = row(rec, 0), handle = row.findViewById(R.id.draghandle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rec.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        for (int n = 1; n <= 10; n++) {
            // Ten moves of 0.15 row height each drag 1.5 rows down. The list is drawn to an
            // off-screen bitmap after each move, as a real frame would be.
            rec.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 20, MotionEvent.ACTION_MOVE, x, y + n * row.getHeight() * 0.15f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            rec.recyclerView.draw(canvas);
        }
        rec.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.5f, 0));
        // Hello ends at index 1 and "Hi there" moves up to 0.
        await(() -> script.lines.get(1).text.equals("Hello"));
        assertEquals("Hi there", script.lines.get(0).text);
    }

    /** R9: renumber rewrites the "Line N" texts; undo and redo take it back and forth; its notice shows from any thread. */
    @Test
    public void renumbersAndUndoesAndRedoes() throws Exception {
        // The texts are out of order on purpose.
        LineRecActivity rec = open(true, "Anna:Line 2", "Ben:Line 1 (3 seconds)");
        Menu menu = new MenuBuilder(rec);
        rec.onCreateOptionsMenu(menu);
        rec.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_renumber).isEnabled());
        shadowOf(rec).clickMenuItem(R.id.menu_renumber);
        Host.idle();
        assertEquals("Line 1", script.lines.get(0).text);
        assertEquals("Line 2 (3 seconds)", script.lines.get(1).text);
        assertEquals("2 lines renumbered", ShadowToast.getTextOfLatestToast());
        rec.onPrepareOptionsMenu(menu);
        // onPrepareOptionsMenu refills the undo and redo submenus from the current history, so it
        // is called again before each choice.
        rec.onOptionsItemSelected(menu.findItem(R.id.menu_undo).getSubMenu().getItem(0));
        Host.idle();
        assertEquals("Line 2", script.lines.get(0).text);
        rec.onPrepareOptionsMenu(menu);
        rec.onOptionsItemSelected(menu.findItem(R.id.menu_redo).getSubMenu().getItem(0));
        Host.idle();
        assertEquals("Line 1", script.lines.get(0).text);
        rec.onPrepareOptionsMenu(menu);
        // After redo the numbers already match the order, so renumber is disabled.
        assertFalse(menu.findItem(R.id.menu_renumber).isEnabled());
        // The presenter's notice may come from a worker thread.
        Thread worker = new Thread(rec.linePresenter::handleRenumber);
        worker.start();
        worker.join();
        Host.idle();
        // The notice raised on the worker thread still reaches the toast.
        assertEquals("No lines to renumber", ShadowToast.getTextOfLatestToast());
    }

    /** R7, R9: a line deleted and one added, each saved away on leaving, come back by undo or redo and are stored again. */
    @Test
    public void linesBroughtBackAfterASaveAreStoredAgain() throws Exception {
        LineRecActivity rec = open(true, "Anna:Hello", "Ben:Hi there");
        saveAndReturn(2);
        touch(rec, 0, true);
        action(rec, R.id.line_rec_line_delete);
        saveAndReturn(1);
        undoOrRedo(rec, R.id.menu_undo);
        saveAndReturn(2);
        touch(rec, 2, false);
        saveAndReturn(3);
        undoOrRedo(rec, R.id.menu_undo);
        saveAndReturn(2);
        undoOrRedo(rec, R.id.menu_redo);
        saveAndReturn(3);
    }

    /** Leaves the screen, which saves the script, until the database holds so many lines; then comes back. */
    private void saveAndReturn(int lines) throws InterruptedException {
        ctl.pause();
        // Pausing saves the script, and the test waits until the database holds the expected
        // number of lines.
        await(() -> ScriptDb.instance.loadLines(script.info.scriptId, false).length == lines);
        ctl.resume();
        // On resume the adapter shows every line plus the footer row.
        await(() -> ctl.get().lineAdapter.getItemCount() == script.lines.size() + 1);
    }

    private static void undoOrRedo(LineRecActivity rec, int id) {
        // Builds a fresh menu each time so the submenu reflects the current history, then picks
        // its first entry.
        Menu menu = new MenuBuilder(rec);
        rec.onCreateOptionsMenu(menu);
        rec.onPrepareOptionsMenu(menu);
        rec.onOptionsItemSelected(menu.findItem(id).getSubMenu().getItem(0));
        Host.idle();
    }

    /** R11: the menus open script details, characters, settings, help and a .txt export; the Pro
     *  button (shown without a licence) and an .rhr export offer the upgrade. */
    @Test
    public void menusAndTheProButton() throws Exception {
        // No licence, so the Pro button shows and the .rhr export is gated.
        LineRecActivity rec = open(false, "Anna:Hello");
        ShadowActivity screen = shadowOf(rec);
        screen.clickMenuItem(R.id.menu_script_edit);
        Host.idle();
        assertNotNull(rec.getSupportFragmentManager().findFragmentByTag("scriptEditFragment"));
        screen.clickMenuItem(R.id.menu_chr_list);
        assertEquals(ChrListActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.menu_help_tutorials);
        Host.idle();
        assertNotNull(rec.getSupportFragmentManager().findFragmentByTag("tutorialListFragment"));
        screen.clickMenuItem(R.id.menu_export_script_txt);
        await(() -> screen.peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, screen.getNextStartedActivity().getAction());
        // The .txt export writes a file named after the script's title before offering a chooser.
        assertTrue(new File(AppHelper.filesDirPath, "Play.txt").exists());
        screen.clickMenuItem(R.id.menu_export_script_rhr);
        Host.idle();
        assertNotNull(rec.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment"));
        // The gated export writes no file.
        assertFalse(new File(AppHelper.filesDirPath, "Play.rhr").exists());
        ((DialogFragment) rec.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment")).dismiss();
        Host.idle();
        View pro = rec.findViewById(R.id.btn_pro_include);
        assertEquals(View.VISIBLE, pro.getVisibility());
        // After dismissing the first offer, the Pro button opens it again.
        pro.performClick();
        Host.idle();
        assertNotNull(rec.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment"));
    }
}
