/*
 * Robolectric tests for the script details screen and the assistant screen. Each test sets the app
 * up through Host, builds the activity with Robolectric, and drives its views directly. It then
 * checks the stored state in ScriptDb, UIScript or AssistantRegistry.repository. Saves that finish
 * later are polled with await, which alternates Host.idle with short sleeps. The details screen is
 * rebuilt from the same intent to try each way of leaving it, and a final Host.restart shows the
 * name outlives the run.
 */
package com.fentavex.fentavex3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.core.AssistantRegistry;
import app.core.Feedback;
import app.script.ScriptDb;
import app.script.UIScript;
import com.fentavex.fentavex3free.R;

@RunWith(RobolectricTestRunner.class)
public class UpgOtherScreensTest {
    /**
     * Set by each test from Host.launch; it is the context for the details intent and the source
     * of the display metrics that turn the pinch text size back into sp.
     */
    private MainActivity main;

    /** A script "Play" with the four system characters and two lines, made as the importer does; its details screen by explicit intent. */
    private ActivityController<ScriptEditActivity> details() throws Exception {
        Host.setUp();
        main = Host.launch().get();
        // Both lines are saved before the screen is built, so the script the intent's id points at
        // already holds them when the screen shows its counts.
        UIScript s = UIScript.createScript(0, "Play", Locale.US, true);
        s.insertLine(0, 996, "Hello");
        s.insertLine(1, 996, "Good night");
        s.saveToDatabase();
        return Robolectric.buildActivity(ScriptEditActivity.class,
                new Intent(main, ScriptEditActivity.class).putExtra(AppHelper.instance.objectIdKey, s.info.scriptId)).setup();
    }

    private static String text(ScriptEditActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** O1: the details screen shows the name, line count and character count; a rename is kept (Back, Up, pause). */
    @Test
    public void scriptDetailsShowCountsAndKeepARename() throws Exception {
        ActivityController<ScriptEditActivity> c = details();
        ScriptEditActivity edit = c.get();
        // The id is read back from the intent, with -1 if it is absent; every await below and the
        // final restart check look the script up by it.
        int id = edit.getIntent().getIntExtra(AppHelper.instance.objectIdKey, -1);
        // Expected values: "Play" as created, "2" for the two inserted lines, and "4" for the
        // system characters.
        assertEquals(List.of("Play", "2", "4"), List.of(text(edit, R.id.script_edit_script_name),
                text(edit, R.id.script_edit_line_count), text(edit, R.id.script_edit_chr_count)));
        ((EditText) edit.findViewById(R.id.script_edit_script_name)).setText(" Drama ");
        // The padded " Drama " is expected to come back as "Drama", so leaving by Back must both
        // finish the screen and store the trimmed name.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        await(() -> ScriptDb.instance.getScript(id).name.equals("Drama"));
        // A fresh activity from the same intent, since the previous one is finishing; the same
        // step repeats for the Up and pause cases.
        edit = Robolectric.buildActivity(ScriptEditActivity.class, edit.getIntent()).setup().get();
        ((EditText) edit.findViewById(R.id.script_edit_script_name)).setText("Comedy");
        // A RoboMenuItem with the home id stands in for the toolbar Up arrow.
        edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(edit.isFinishing());
        await(() -> ScriptDb.instance.getScript(id).name.equals("Comedy"));
        ActivityController<ScriptEditActivity> again = Robolectric.buildActivity(ScriptEditActivity.class, edit.getIntent()).setup();
        ((EditText) again.get().findViewById(R.id.script_edit_script_name)).setText("Farce");
        // Only paused, not finished, so the "Farce" save must come from pausing alone.
        again.pause();
        await(() -> ScriptDb.instance.getScript(id).name.equals("Farce"));
        // After the restart the name is read through UIScript.getScriptInfo instead of ScriptDb,
        // so it must come back from storage.
        Host.restart();
        assertEquals("Farce", UIScript.getScriptInfo(id).name);
    }

    /** O1: an empty name is refused: the screen stays with the error, and the stored name is unchanged. */
    @Test
    public void emptyNameIsRefused() throws Exception {
        ScriptEditActivity edit = details().get();
        EditText name = edit.findViewById(R.id.script_edit_script_name);
        // Spaces only count as empty. Back must then leave the screen open with the error, and the
        // stored name is read at once with no await because nothing should be saved.
        name.setText("  ");
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        assertEquals("Enter a script name", name.getError().toString());
        assertEquals("Play", UIScript.getScriptInfo(edit.getIntent().getIntExtra(AppHelper.instance.objectIdKey, -1)).name);
    }

    /**
     * O2: the assistant ignores an empty entry; a question shows as a card with an answer card from the app's help texts;
     * an answer's rating is kept and shown; the pinch text size is kept.
     */
    @Test
    public void assistantAnswersAndKeepsRatings() throws Exception {
        Host.setUp();
        main = Host.launch().get();
        Intent intent = new Intent(main, AssistantActivity.class);
        ActivityController<AssistantActivity> c = Robolectric.buildActivity(AssistantActivity.class, intent).setup();
        AssistantActivity a = c.get();
        // The repository may already hold items, so the new cards are addressed relative to this
        // count: the question at before and the answer at before + 1.
        int before = AssistantRegistry.repository.itemCount();
        a.binding.entryField.setText("   ");
        a.binding.submitButton.performClick();
        Host.idle();
        assertEquals(before, a.recyclerView.getAdapter().getItemCount());
        a.binding.entryField.setText("How do I record the other characters?");
        a.binding.submitButton.performClick();
        Host.idle();
        assertEquals("", a.binding.entryField.getText().toString());
        // One submit adds two items, the question and its answer, and clears the entry field.
        assertEquals(before + 2, a.recyclerView.getAdapter().getItemCount());
        String answer = AssistantRegistry.repository.getItem(before + 1).text.toString();
        assertTrue(answer, answer.toLowerCase(Locale.ROOT).contains("record"));
        List<String> cards = Host.texts(a.recyclerView);
        // The last four texts in the list are both cards' labels followed by their contents.
        assertEquals(List.of("Question", "How do I record the other characters?", "Answer", answer),
                cards.subList(cards.size() - 4, cards.size()));
        android.view.View answerRow = a.recyclerView.getLayoutManager().findViewByPosition(before + 1);
        answerRow.findViewById(R.id.positive_button).performClick();
        Host.idle();
        assertEquals(Feedback.Rating.POSITIVE, AssistantRegistry.repository.getItem(before + 1).rating);

        a.onPinchScale(1.4f);
        // The activity is torn down fully and rebuilt with the same intent, so the rating and text
        // size have to come back from kept state.
        c.pause().stop().destroy();
        a = Robolectric.buildActivity(AssistantActivity.class, intent).setup().get();
        Host.idle();
        answerRow = a.recyclerView.getLayoutManager().findViewByPosition(before + 1);
        assertEquals(Feedback.Rating.POSITIVE, AssistantRegistry.repository.getItem(before + 1).rating);
        // Drawable instances differ between loads, so the thumb-up icon is matched by comparing
        // constant states.
        assertSame(androidx.core.content.ContextCompat.getDrawable(a, R.drawable.ic_baseline_thumb_up_primary).getConstantState(),
                ((android.widget.ImageView) answerRow.findViewById(R.id.positive_button)).getDrawable().getConstantState());
        // getTextSize is in pixels; dividing it by scaledDensity gives sp, which must be 18 within
        // 0.01 after the 1.4 pinch.
        assertEquals(18f, ((TextView) answerRow.findViewById(R.id.contentText)).getTextSize()
                / main.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    /**
     * Polls at most 250 times with a 20 ms sleep each, about five seconds, then asserts. A save
     * that never happens fails the test and does not hang it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 250 && !done.getAsBoolean(); n++) {
            Host.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
