/*
 * Exercises the line-play screen under Robolectric. Each test builds a script with seed(), opens
 * LinePlayActivity with open(), then presses buttons, taps rows, picks menu items, sends media
 * buttons or changes audio focus. waitFor() polls until the highlighted row, the buttons shown and
 * the shadow speech engine's spoken list reach the expected state. The controller field and the
 * app-wide scriptPlayer persist across each test's steps, so leave() stops both after every test.
 * seed() must run before open(), because seed() starts the app.
 */
package com.fentavex.fentavex3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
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
public class PlayTest {
    /**
     * seed() gives the even indices 0, 2 and 4 to ANNA and the odd indices 1 and 3 to BEN. Tests
     * therefore read indices 1 and 3 as the user's own lines.
     */
    private static final String[] LINES = {"Hello Ben, how are you today?", "I am fine thank you very much.",
            "Good to hear.", "Thanks.", "Bye."};
    /**
     * Set by open() or by a test that rebuilds the screen itself. A test that destroys the screen
     * midway must assign a new controller before leave() runs.
     */
    private ActivityController<LinePlayActivity> controller;

    /** Stops the player and leaves the screen, so that no playback of this test reaches the next one. */
    @After
    public void leave() {
        // Both null checks let the teardown still run after a test that failed before the player
        // or the screen existed.
        if (MyApp.instance.scriptPlayer != null) MyApp.instance.scriptPlayer.stop();
        if (controller != null) controller.pause().stop().destroy();
        // Drains work the stopped player or the destroyed screen has posted, so it runs now rather
        // than during the next test.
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
        // No completion callback is given. open() waits for the adapter to fill, not for the save
        // to finish.
        s.saveAsync(null);
        return s.info.scriptId;
    }

    /**
     * setup() takes the activity through create, start and resume, with the script id in the
     * intent. The method returns only once rows are laid out, because tap() and highlight() need
     * them.
     */
    private LinePlayActivity open(int scriptId) throws Exception {
        Intent intent = new Intent(Host.app(), LinePlayActivity.class).putExtra(AppHelper.instance.objectIdKey, scriptId);
        controller = Robolectric.buildActivity(LinePlayActivity.class, intent).setup();
        // Engine readiness is faked only once per app. A second open() in the same test keeps the
        // same engine, so spoken counts keep adding up.
        if (MyApp.instance.readyTts == null) Host.ttsReady();
        LinePlayActivity act = controller.get();
        waitFor(() -> act.adapter.getItemCount() > 0 && act.recyclerView.getChildCount() > 0);
        return act;
    }

    /** Runs one main-looper task per step: the engine's posted completion waits behind the screen's updates. */
    private static final Runnable STEP = () -> shadowOf(Looper.getMainLooper()).runOneTask();

    /**
     * The default step drains the main looper between checks.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(Host::idle, condition);
    }

    /**
     * Polls up to 250 times with a 20 ms real sleep, about five seconds, so background threads can
     * progress between looper steps. The closing assertTrue fails the test if the condition never
     * held, so every waitFor is also an assertion.
     */
    private static void waitFor(Runnable step, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            step.run();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A row counts as highlighted when its outline colour differs from its fill. Returns the first
     * such index, or -1 when no row differs.
     */
    private static int highlight(LinePlayActivity act) {
        for (int i = 0; i < act.adapter.getItemCount(); i++)
            if (act.adapter.lines.get(i).outlineColor != act.adapter.lines.get(i).fillColor) return i;
        return -1;
    }

    private static ShadowTextToSpeech tts() {
        // Tests rely on the screen's engine being the most recently created TextToSpeech instance.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static int spoken(int line) {
        return Collections.frequency(tts().getSpokenTextList(), LINES[line] + " ");
    }

    private static boolean shown(LinePlayActivity act, int id) {
        View v = act.findViewById(id);
        // A button that is visible but disabled counts as not shown.
        return v.getVisibility() == View.VISIBLE && v.isEnabled();
    }

    /** A finger tap on a row of the list. */
    private static void tap(LinePlayActivity act, int pos) {
        Host.betweenTaps();
        // findViewByPosition returns null for a row that is not laid out, so the row at pos must
        // be on screen.
        View row = act.recyclerView.layoutManager.findViewByPosition(pos);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the row's centre, 50 ms apart, go through the list's own touch dispatch
        // rather than performClick. The list's gesture handling therefore decides what the tap
        // does.
        act.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        act.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    /**
     * A media button as the system hands it to the session (the hidden MediaSession.dispatchMediaButton);
     * Robolectric's media controller does not pass commands on to the session.
     */
    private static void mediaButton(int keyCode) {
        // Reads the private session from the running media service. The service must already
        // exist, which playing a line ensures.
        MediaSessionCompat session = ReflectionHelpers.getField(MediaBrowserService.instance, "mMediaSession");
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Calls the hidden framework method with a local RemoteUserInfo as sender. Only an
        // ACTION_DOWN key event is sent.
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("host", 0, 0)),
                ClassParameter.from(Intent.class, intent));
        Host.idle();
    }

    /** P2-P5: Play speaks ANNA and waits at my line; Prompt speaks part of it; Play continues; Stop. */
    @Test
    public void playWaitsAtMyLinePromptsAndContinues() throws Exception {
        LinePlayActivity act = open(seed());
        // P12 settings: my lines wait for Play
        shadowOf(act).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(act).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        ((ListPreference) settings.findPreference(settings.getString(R.string.pref_selfLineSpeak_key)))
                .setValue(settings.getString(R.string.pref_selfLineSpeakOnPlay));
        // Before Play, the first row is highlighted.
        assertEquals(0, highlight(act));

        act.findViewById(R.id.btn_play).performClick();
        waitFor(STEP, () -> spoken(0) == 1 && highlight(act) == 0 && shown(act, R.id.btn_stop) && !shown(act, R.id.btn_prompt));
        waitFor(() -> highlight(act) == 1 && shown(act, R.id.btn_prompt) && shown(act, R.id.btn_play));

        // Prompt: the engine stays busy (main looper held) until the prompt's timer cuts my line short
        act.findViewById(R.id.btn_prompt).performClick();
        waitFor(() -> { }, () -> spoken(1) == 1 && tts().isStopped());
        waitFor(() -> highlight(act) == 1 && shown(act, R.id.btn_prompt)
                && MyApp.instance.scriptPlayer.getState().prevPromptLength == 2);

        act.findViewById(R.id.btn_play).performClick();
        waitFor(STEP, () -> spoken(2) == 1 && highlight(act) == 2 && shown(act, R.id.btn_stop));
        act.findViewById(R.id.btn_stop).performClick();
        waitFor(() -> tts().isStopped() && shown(act, R.id.btn_play) && !shown(act, R.id.btn_stop));
        assertEquals(2, highlight(act));
        assertEquals(0, spoken(3) + spoken(4));
    }

    /** P1, P7, P13: lines shown; a tap moves the highlight, a tap on it plays; the position is kept on leaving. */
    @Test
    public void opensTapsAndRestoresPosition() throws Exception {
        int id = seed();
        LinePlayActivity act = open(id);
        List<String> texts = Host.texts(act.binding.list);
        // The failure message is the full list of texts found.
        assertTrue(texts.toString(), texts.containsAll(List.of("ANNA", "BEN", LINES[0], LINES[1])));
        // The first tap on row 2 only moves the highlight; nothing is spoken.
        tap(act, 2);
        waitFor(() -> highlight(act) == 2);
        assertEquals(0, spoken(2));
        // A tap on the row already highlighted plays from it.
        tap(act, 2);
        waitFor(() -> spoken(2) == 1);
        act.findViewById(R.id.btn_stop).performClick();
        controller.pause().stop().destroy();
        // Reopening the same script brings the highlight back to row 2, so the position is stored
        // per script.
        LinePlayActivity again = open(id);
        waitFor(() -> highlight(again) == 2);
    }

    /** P2: notes in parentheses are not spoken, nor one holding two notes side by side. */
    @Test
    public void notesInParenthesesAreNotSpoken() throws Exception {
        int id = seed();
        UIScript s = UIScript.getScript(id);
        // The outer parenthesised group holds nested groups.
        s.updateLine(0, s.lines.get(0).type, "Hello Ben (waves (left) and (right)), how are you today?", null);
        open(id).findViewById(R.id.btn_play).performClick();
        waitFor(() -> tts().getSpokenTextList().size() > 0);
        // The whole outer group is removed but the space before it stays. "Hello Ben (waves (left)
        // and (right)), how…" becomes "Hello Ben , how are you today? " with the engine's trailing
        // space.
        assertEquals("Hello Ben , how are you today? ", tts().getSpokenTextList().get(0));
    }

    /** P6: Next plays from the cue before my next line; Previous from the cue before my previous one. */
    @Test
    public void nextAndPreviousCue() throws Exception {
        LinePlayActivity act = open(seed());
        act.findViewById(R.id.btn_next_track).performClick();
        waitFor(STEP, () -> spoken(2) == 1 && highlight(act) == 2);
        assertEquals(act.getString(R.string.line_play_toast_next_track), ShadowToast.getTextOfLatestToast());
        assertEquals(0, spoken(0));
        act.findViewById(R.id.btn_prev_track).performClick();
        waitFor(STEP, () -> spoken(0) == 1 && highlight(act) == 0);
        assertEquals(act.getString(R.string.line_play_toast_prev_track), ShadowToast.getTextOfLatestToast());
    }

    /** P8, P9: dragging the list shows Recentre, which recentres; the drawer lists top and bottom and moves there. */
    @Test
    public void manualScrollRecentreAndDrawer() throws Exception {
        LinePlayActivity act = open(seed());
        assertTrue(!shown(act, R.id.btn_recentre));
        View list = act.recyclerView;
        long t = SystemClock.uptimeMillis();
        // One finger drags 200 px upward: DOWN at y 300, five MOVEs of 40 px each 10 ms apart,
        // then UP at y 100.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 5; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 300 - i * 40, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 100, 0));
        // A manual drag takes the list off the highlight, which brings up Recentre.
        waitFor(() -> shown(act, R.id.btn_recentre));
        act.findViewById(R.id.btn_recentre).performClick();
        waitFor(() -> !shown(act, R.id.btn_recentre));

        act.findViewById(R.id.navigation_marker).performClick();
        // The drawer's first item holds a submenu whose entries are Top and Bottom, in that order.
        android.view.Menu menu = act.binding.navigation.getMenu().getItem(0).getSubMenu();
        assertEquals(act.getString(R.string.line_play_nav_top), menu.getItem(0).getTitle().toString());
        assertEquals(act.getString(R.string.line_play_nav_bottom), menu.getItem(1).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        // Choosing Bottom moves the highlight to the last line, index 4.
        waitFor(() -> highlight(act) == LINES.length - 1);
    }

    /** Two fingers on the list moving apart. */
    private static void pinch(View list) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own pointer id, 1; the first keeps the default.
        props[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // The sequence is: first finger down, second finger down (pointer index 1 shifted into the
        // action), two moves, then the second finger up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // At step i the fingers sit at 150−40i and 170+40i. The gap grows 20, 100, 180, 260,
            // 340 px, which reads as a spread.
            coords[0].x = 150 - 40 * i;
            coords[1].x = 170 + 40 * i;
            coords[0].y = coords[1].y = 200;
            // The first event carries one pointer and the rest carry two. All share downTime t,
            // with event times 20 ms apart.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], i == 0 ? 1 : 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** P10: a pinch enlarges the text, and the size is kept for the next visit. */
    @Test
    public void pinchTextSizeIsKept() throws Exception {
        int id = seed();
        LinePlayActivity act = open(id);
        // The scene-name header's text size serves as the measure of the list's text size.
        float before = act.binding.sceneNameHeader.getTextSize();
        pinch(act.recyclerView);
        float after = act.binding.sceneNameHeader.getTextSize();
        assertTrue(after + " " + before, after > before);
        controller.pause().stop().destroy();
        // The reopened size is compared with the rounded value, so the size kept is a whole number
        // of pixels.
        assertEquals(Math.round(after), open(id).binding.sceneNameHeader.getTextSize(), 0.01);
    }

    /** P11: big-button mode (asked, then applied) shows the big Play; normal mode brings the small buttons back. */
    @Test
    public void bigButtonModeAndBack() throws Exception {
        LinePlayActivity act = open(seed());
        shadowOf(act).clickMenuItem(R.id.menu_big_button);
        Host.idle();
        // Big-button mode first asks for confirmation, and the positive button applies it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(act, R.id.btn_play_big) && act.findViewById(R.id.btn_play).getVisibility() == View.GONE);
        // Big-button mode also turns on speakOnPlay; normal mode turns it off again.
        assertTrue(app.script.AppPreferences.instance.speakOnPlay);
        shadowOf(act).clickMenuItem(R.id.menu_normal_button);
        waitFor(() -> shown(act, R.id.btn_play) && act.findViewById(R.id.btn_play_big).getVisibility() == View.GONE);
        assertTrue(!app.script.AppPreferences.instance.speakOnPlay);
    }

    /** P12: the menus open the character list, line recording, script details, the upgrade offer (.rhr) and help. */
    @Test
    public void menusOpenTheirScreens() throws Exception {
        int id = seed();
        LinePlayActivity act = open(id);
        shadowOf(act).clickMenuItem(R.id.menu_chr_list);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ChrListActivity.class.getName(), next.getComponent().getClassName());
        // The character list receives the same script id through the shared extra key.
        assertEquals(id, next.getIntExtra(AppHelper.instance.objectIdKey, -1));
        shadowOf(act).clickMenuItem(R.id.menu_line_rec);
        next = shadowOf(act).getNextStartedActivity();
        assertEquals(LineRecActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(act).clickMenuItem(R.id.menu_script_edit);
        Host.idle();
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("scriptEditFragment") instanceof ScriptEditFragment);
        shadowOf(act).clickMenuItem(R.id.menu_export_script_rhr);
        Host.idle();
        // In this build the .rhr export opens an UpgradeFragment instead of exporting.
        assertTrue(act.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UpgradeFragment));
        shadowOf(act).clickMenuItem(R.id.menu_help_email);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        // Help by e-mail starts a chooser whose wrapped intent is SENDTO.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** P2 with a recording: the media player plays it, and its completion goes on to the next line. */
    @Test
    public void recordedLinePlaysThroughTheMediaPlayer() throws Exception {
        int id = seed();
        UIScript.getScript(id).updateLineRecord(0, new byte[]{1, 2, 3}, null);
        // Every media source reports a 500 ms duration, so the shadow player can reach completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        LinePlayActivity act = open(id);
        act.findViewById(R.id.btn_play).performClick();
        waitFor(() -> shadowOf(MyApp.instance.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        // A recorded line goes to the media player, never to the speech engine.
        assertEquals(0, spoken(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> spoken(2) == 1 && highlight(act) >= 2);
    }

    /** P2 before the speech engine has answered: nothing is spoken, and the player goes on past the line. */
    @Test
    public void playBeforeTheEngineAnswers() throws Exception {
        Intent intent = new Intent(Host.app(), LinePlayActivity.class).putExtra(AppHelper.instance.objectIdKey, seed());
        // Built directly rather than through open(), so Host.ttsReady() is never called and the
        // engine never reports ready.
        controller = Robolectric.buildActivity(LinePlayActivity.class, intent).setup();
        LinePlayActivity act = controller.get();
        waitFor(() -> act.adapter.getItemCount() > 0 && act.recyclerView.getChildCount() > 0);
        act.findViewById(R.id.btn_play).performClick();
        waitFor(() -> highlight(act) >= 1);
        assertEquals(0, tts().getSpokenTextList().size());
    }

    /** Error paths: an empty script offers no Play and no cue; past the last or first cue the highlight goes to the end. */
    @Test
    public void emptyScriptAndNoCueLeft() throws Exception {
        int id = seed();
        // A second script with no lines, created before the first screen opens.
        int empty = UIScript.createScript(UIScript.listScripts().size(), "Empty", Locale.US, true).info.scriptId;
        LinePlayActivity act = open(id);
        tap(act, 3);
        waitFor(() -> highlight(act) == 3);
        act.findViewById(R.id.btn_next_track).performClick();
        waitFor(() -> highlight(act) == 4);
        assertEquals(act.getString(R.string.line_play_no_next_line_found), ShadowToast.getTextOfLatestToast());
        tap(act, 1);
        // From row 1 there is no earlier cue, so Previous moves to row 0.
        act.findViewById(R.id.btn_prev_track).performClick();
        waitFor(() -> highlight(act) == 0);
        assertEquals(act.getString(R.string.line_play_no_prev_line_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, tts().getSpokenTextList().size());
        controller.pause().stop().destroy();

        Intent intent = new Intent(Host.app(), LinePlayActivity.class).putExtra(AppHelper.instance.objectIdKey, empty);
        controller = Robolectric.buildActivity(LinePlayActivity.class, intent).setup();
        LinePlayActivity none = controller.get();
        // With no lines the empty view shows, and Play and Next are disabled.
        waitFor(() -> none.binding.empty.getVisibility() == View.VISIBLE);
        assertTrue(!none.findViewById(R.id.btn_play).isEnabled() && !none.findViewById(R.id.btn_next_track).isEnabled());
    }

    /** Error paths: audio focus refused at opening closes the screen after a message; focus lost while playing stops. */
    @Test
    public void audioFocusRefusedOrLost() throws Exception {
        int id = seed();
        LinePlayActivity act = open(id);
        act.findViewById(R.id.btn_play).performClick();
        waitFor(STEP, () -> spoken(0) == 1 && shown(act, R.id.btn_stop));
        ShadowAudioManager audio = shadowOf((AudioManager) act.getSystemService(Context.AUDIO_SERVICE));
        // Calls the listener of the screen's last focus request directly with AUDIOFOCUS_LOSS, as
        // the system would on a permanent loss.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> tts().isStopped() && shown(act, R.id.btn_play));
        controller.pause().stop().destroy();

        // The reopened screen's focus request is refused. It shows the init-failed dialog, and its
        // positive button finishes the activity.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        Intent intent = new Intent(Host.app(), LinePlayActivity.class).putExtra(AppHelper.instance.objectIdKey, id);
        controller = Robolectric.buildActivity(LinePlayActivity.class, intent).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(act.getString(R.string.script_player_dialog_init_failed)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(controller.get().isFinishing());
    }

    /** V1: the player service bound at launch hands its one ScriptPlayer to the app and the rehearsal screen. */
    @Test
    public void playerServiceHandsOverThePlayer() throws Exception {
        open(seed());
        ScriptPlayerService[] service = new ScriptPlayerService[1];
        // Binding with flags 0 after open() reaches the service the launch already started, and
        // getService returns that instance.
        Host.app().bindService(new Intent(Host.app(), ScriptPlayerService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) {
                service[0] = ((ScriptPlayerService.LocalBinder) b).getService();
            }
            @Override public void onServiceDisconnected(ComponentName n) { }
        }, 0);
        Host.idle();
        // The app and the presenter's private field both hold the service's one player instance.
        assertSame(service[0].player, MyApp.instance.scriptPlayer);
        assertSame(service[0].player, ReflectionHelpers.getField(LinePlayPresenter.instance, "player"));
    }

    /** V2: playing puts up the media notification; media buttons reach the rehearsal through the session callback. */
    @Test
    public void mediaButtonsReachTheSessionCallback() throws Exception {
        LinePlayActivity act = open(seed());
        act.findViewById(R.id.btn_play).performClick();
        waitFor(STEP, () -> spoken(0) == 1 && shown(act, R.id.btn_stop));
        MediaBrowserService media = MediaBrowserService.instance;
        // Playing makes the media service put up a foreground notification.
        assertTrue(shadowOf(media).getLastForegroundNotification() != null);
        // Pause stops speech and brings Play back.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        waitFor(() -> tts().isStopped() && shown(act, R.id.btn_play));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor(STEP, () -> spoken(0) == 2);
    }

    /** V2: the notification keeps its four buttons however often it is put up, and opens the script being played, after another one too. */
    @Test
    public void notificationOpensTheScriptBeingPlayed() throws Exception {
        LinePlayActivity act = open(seed());
        act.findViewById(R.id.btn_play).performClick();
        waitFor(STEP, () -> spoken(0) == 1 && shown(act, R.id.btn_stop));
        MyApp.instance.scriptPlayer.stop();
        // The first screen is paused and stopped but stays alive while the second script is
        // opened.
        controller.pause().stop();
        UIScript other = UIScript.createScript(UIScript.listScripts().size(), "Other", Locale.US, true);
        other.insertLine(0, other.addChr(other.chars.size(), "CARL").chrId, "Hi there.");
        other.saveAsync(null);
        LinePlayActivity second = open(other.info.scriptId);
        second.findViewById(R.id.btn_play).performClick();
        waitFor(STEP, () -> shown(second, R.id.btn_stop));
        // The notification has exactly four actions after being put up for a second script.
        assertEquals(4, shadowOf(MediaBrowserService.instance).getLastForegroundNotification().actions.length);
        // the session's activity, as the system holds it (Robolectric's session keeps it to itself)
        PendingIntent opens = PendingIntent.getActivity(Host.app(), 0, new Intent(Host.app(), LinePlayActivity.class)
                .addCategory(Intent.CATEGORY_DEFAULT), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE makes getActivity return only an existing matching PendingIntent, so this
        // reads the one the app registered. Its saved intent must name the second script, not the
        // first.
        assertEquals(other.info.scriptId, shadowOf(opens).getSavedIntent().getIntExtra(AppHelper.instance.objectIdKey, -1));
    }
}
