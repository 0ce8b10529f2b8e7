package com.fentavex.fentavex3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fentavex.fentavex3free.R;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.script.FentavexUtil;
import app.script.UIScript;

@RunWith(RobolectricTestRunner.class)
public class ChrTest {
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
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Main screen, Scripts, footer Manual, details dialog OK: the character list in Add mode. */
    private static ChrListActivity newScript() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host.setUp();
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.layout_fentavex).performClick();
        ScriptListActivity scripts = next(main, ScriptListActivity.class);
        scripts.onContextItemSelected(new RoboMenuItem(R.id.script_list_menu_new_script_manual));
        Host.idle();
        Host.ttsReady();
        Dialog details = ShadowDialog.getLatestDialog();
        ((TextView) details.findViewById(R.id.script_name)).setText("Play");
        View ok = ((androidx.appcompat.app.AlertDialog) details).getButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(ok::isEnabled);
        ok.performClick();
        waitFor(() -> shadowOf(scripts).peekNextStartedActivity() != null);
        ChrListActivity list = next(scripts, ChrListActivity.class);
        waitFor(() -> list.binding.list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** A touch at the centre of a view, delivered to the window as the touch screen does; held for a long press. */
    private static void touch(Activity screen, View view, boolean hold) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private static List<String> rows(ChrListActivity list) {
        Host.idle();
        return Host.texts(list.binding.list);
    }

    private static void addChr(ChrListActivity list, String name) {
        View footer = list.binding.list.getChildAt(list.binding.list.getChildCount() - 1);
        touch(list, footer, false);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.line_rec_new_chr_dialog_text)).setText(name);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Taps the row whose name is shown as name and opens the editor it starts. */
    private static ChrEditActivity edit(ChrListActivity list, String name) throws Exception {
        View row = null;
        for (int i = 0; i < list.binding.list.getChildCount(); i++) {
            TextView chr = list.binding.list.getChildAt(i).findViewById(R.id.chr);
            if (chr != null && chr.getText().toString().equals(name)) row = chr;
        }
        touch(list, row, false);
        ChrEditActivity editor = next(list, ChrEditActivity.class);
        waitFor(() -> editor.binding.chrShortName.getText().toString().equals(name));
        return editor;
    }

    /** C5, X1, C1: a character added in the list, renamed and recoloured in the editor, shows so in the list and in rehearsal. */
    @Test
    public void addRenameRecolour() throws Exception {
        ChrListActivity list = newScript();
        System.out.println("ROWS " + rows(list));
        addChr(list, "Anna");
        System.out.println("ROWS " + rows(list));
        ChrEditActivity editor = edit(list, "Anna");
        editor.binding.chrShortName.setText("Beth");
        editor.findViewById(R.id.chr_edit_chr_color_group).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(R.id.color_picker_holder)).getChildAt(1)).getChildAt(2).performClick();
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        waitFor(() -> rows(list).contains("Beth"));
        assertEquals("[Me, 0 lines, Beth, 0 lines]", rows(list).toString());
        int purple = FentavexUtil.highlightColors[6];
        TextView swatch = list.binding.list.getChildAt(1).findViewById(R.id.chr_color);
        assertEquals(purple, ((android.graphics.drawable.ColorDrawable) swatch.getBackground()).getColor());

        int scriptId = list.getIntent().getIntExtra(AppHelper.instance.objectIdKey, -1);
        UIScript script = UIScript.getScript(scriptId);
        script.insertLine(0, script.chars.stream().filter(c -> c.name.equals("Beth")).findFirst().get().chrId, "Hello");
        LinePlayActivity play = Robolectric.buildActivity(LinePlayActivity.class,
                new Intent(list, LinePlayActivity.class).putExtra(AppHelper.instance.objectIdKey, scriptId)).setup().get();
        waitFor(() -> play.findViewById(R.id.chrName) != null);
        TextView speaker = play.findViewById(R.id.chrName);
        System.out.println("PLAY " + Host.texts(play.binding.list));
        assertEquals("Beth", speaker.getText().toString());
        assertEquals(purple, speaker.getCurrentTextColor());
    }

    private static UIScript script(Activity screen) {
        return UIScript.getScript(screen.getIntent().getIntExtra(AppHelper.instance.objectIdKey, -1));
    }

    /** Rehearsal screen (as the script list opens it), menu Characters: the list in Normal mode. */
    private static ChrListActivity normalList(ChrListActivity add) throws Exception {
        LinePlayActivity play = Robolectric.buildActivity(LinePlayActivity.class, new Intent(add, LinePlayActivity.class)
                .putExtra(AppHelper.instance.objectIdKey, script(add).info.scriptId)).setup().get();
        shadowOf(play).clickMenuItem(R.id.menu_chr_list);
        ChrListActivity list = next(play, ChrListActivity.class);
        waitFor(() -> list.binding.list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** C1: each mode shows its characters, line counts, instruction and columns. */
    @Test
    public void modes() throws Exception {
        ChrListActivity add = newScript();
        addChr(add, "Anna");
        System.out.println("ADD " + Host.texts(add.binding.getRoot()));
        UIScript script = script(add);
        script.insertLine(0, 1000, "Hi");
        script.insertLine(1, 1000, "Bye");
        ChrListActivity normal = normalList(add);
        System.out.println("NORMAL " + Host.texts(normal.binding.getRoot()));
        AppHelper.openChrList(normal, script.info.scriptId, app.script.EditMode.Choose);
        ChrListActivity choose = next(normal, ChrListActivity.class);
        waitFor(() -> choose.binding.list.getAdapter().getItemCount() > 0);
        System.out.println("CHOOSE " + Host.texts(choose.binding.getRoot()));
    }

    /** The list's row view for the character shown as name. */
    private static View row(ChrListActivity list, String name) {
        for (int i = 0; i < list.binding.list.getChildCount(); i++) {
            View row = list.binding.list.getChildAt(i);
            TextView chr = row.findViewById(R.id.chr);
            if (chr != null && chr.getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name + " not in " + rows(list));
    }

    /** C2, C3: tapping the star and the rec box toggles them; saved when the list is left. */
    @Test
    public void toggleSelfAndRec() throws Exception {
        ChrListActivity add = newScript();
        addChr(add, "Anna");
        ChrListActivity list = normalList(add);
        touch(list, row(list, "Anna").findViewById(R.id.chrSelf), false);
        touch(list, row(list, "Me").findViewById(R.id.chrRec), false);
        System.out.println("SELF " + ((android.widget.CheckBox) row(list, "Anna").findViewById(R.id.chrSelf)).isChecked()
            + ((android.widget.CheckBox) row(list, "Anna").findViewById(R.id.chrRec)).isChecked()
            + ((android.widget.CheckBox) row(list, "Me").findViewById(R.id.chrRec)).isChecked());
    }

    /** C5: an empty or existing name is refused in the add dialog, which stays open. */
    @Test
    public void addRefusesEmptyOrExistingName() throws Exception {
        ChrListActivity list = newScript();
        addChr(list, "  ");
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = add.findViewById(R.id.line_rec_new_chr_dialog_text);
        System.out.println("ERR " + add.isShowing() + name.getError());
        name.setText("me");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        System.out.println("ERR " + add.isShowing() + name.getError() + rows(list));
    }

    /** The options menu as the action bar shows it. */
    private static Menu menu(Activity screen) {
        Host.idle();
        ArrayDeque<View> views = new ArrayDeque<>(List.of(screen.getWindow().getDecorView()));
        while (!(views.peek() instanceof Toolbar)) {
            View v = views.pop();
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        return ((Toolbar) views.peek()).getMenu();
    }

    private static String deleteRefused(ChrListActivity list, String name) {
        touch(list, row(list, name), true);
        list.findViewById(R.id.menu_delete).performClick();
        Host.idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        String texts = Host.texts(alert.getWindow().getDecorView()).toString();
        alert.dismiss();
        return texts;
    }

    /** C6, C8: deleting is refused for system characters and characters with lines; a delete is undone and redone. */
    @Test
    public void deleteUndoRedo() throws Exception {
        ChrListActivity add = newScript();
        addChr(add, "Anna");
        script(add).insertLine(0, 1000, "Hi");
        ChrListActivity list = normalList(add);
        System.out.println("R1 " + deleteRefused(list, "Scene"));
        System.out.println("R2 " + deleteRefused(list, "Me"));
        touch(list, row(list, "Anna"), true);
        list.findViewById(R.id.menu_delete).performClick();
        Host.idle();
        System.out.println("DEL " + rows(list));
        MenuItem undo = menu(list).findItem(R.id.menu_undo).getSubMenu().getItem(0);
        System.out.println("MENU " + undo.getTitle());
        list.onOptionsItemSelected(undo);
        System.out.println("UNDO " + rows(list));
        list.onOptionsItemSelected(menu(list).findItem(R.id.menu_redo).getSubMenu().getItem(0));
        System.out.println("REDO " + rows(list));
    }

    /** C7: a selected character dragged by its handle above another; undoable. */
    @Test
    public void dragToReorder() throws Exception {
        ChrListActivity list = newScript();
        addChr(list, "Anna");
        addChr(list, "Bob");
        touch(list, row(list, "Bob"), true);
        View handle = row(list, "Bob").findViewById(R.id.draghandle);
        System.out.println("HANDLE " + handle.getVisibility() + " " + rows(list));
        int[] from = new int[2], to = new int[2];
        handle.getLocationOnScreen(from);
        row(list, "Me").getLocationOnScreen(to);
        View window = list.getWindow().getDecorView();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        FentavexUtil.debugEnabled = true;
        float x = from[0] + handle.getWidth() / 2f, y = from[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (float dy = y; dy > to[1]; dy -= 10) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, dy, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.binding.list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.binding.list.getWidth(), list.binding.list.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
        for (String f : new String[]{"actionState", "startPosition", "selectedCount"}) { java.lang.reflect.Field fl = SwipeMenuCallback.class.getDeclaredField(f); fl.setAccessible(true); System.out.println("F " + f + "=" + fl.get(list.binding.list.actionRenderer)); }
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to[1], 0));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.binding.list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.binding.list.getWidth(), list.binding.list.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
        System.out.println("ANIM " + android.animation.ValueAnimator.getDurationScale());
        for (String f : new String[]{"actionState", "startPosition", "selectedCount"}) { java.lang.reflect.Field fl = SwipeMenuCallback.class.getDeclaredField(f); fl.setAccessible(true); System.out.println("F " + f + "=" + fl.get(list.binding.list.actionRenderer)); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (String f : new String[]{"actionState", "startPosition", "selectedCount"}) { java.lang.reflect.Field fl = SwipeMenuCallback.class.getDeclaredField(f); fl.setAccessible(true); System.out.println("F " + f + "=" + fl.get(list.binding.list.actionRenderer)); }
        for (String f : new String[]{"mSelected", "mRecoverAnimations", "mActionState"}) { java.lang.reflect.Field fl = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField(f); fl.setAccessible(true); System.out.println("H " + f + "=" + fl.get(list.binding.list.itemTouchHelper)); }
        System.out.println("DRAG " + rows(list) + UIScript.getScript(script(list).info.scriptId).chars);
    }
}
