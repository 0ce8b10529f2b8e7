/*
 * End-to-end import and export tests for scripts, driven through the real activities under
 * Robolectric. Each test sets up the host with Host.setUp, opens the script list from
 * MainActivity, feeds a file to the import picker or a VIEW intent, confirms the details dialog
 * and then reads the result back from ScriptDb. Import and saving can finish after the main looper
 * goes idle, so every read goes through waitFor. waitFor idles the main looper and polls until it
 * gets a non-null value or 20 seconds pass. The helpers write their sample files into the cache
 * dir, where a test's own files live.
 */
package com.fentavex.fentavex3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fentavex.fentavex3free.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import app.script.EditMode;
import app.script.ScriptDb;
import app.script.UIScript;
import logserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * A stage play whose first line is a title, with acts, a stage direction in brackets after a
     * speech, a two-word speaker name and HTML entities.
     */
    private static final String PLAY = "THE GARDEN PARTY\n\nEIGHTH ACT\n\nA garden. Morning.\n\nANNA: Is that you, Tom?\n"
            + "TOM: Fish &amp; chips &lt;3?\n\nNINTH ACT\n\nLADY MARY: We are late again.\nTOM: Then run. (He runs off.)\n\n"
            + "SIXTEENTH ACT\n\nANNA: Close the gate.\n";
    /**
     * What PLAY is stored as: the title line is gone, each act becomes a Scene line, and a
     * bracketed direction becomes a Notes line after the speech it followed. The entities stay as
     * written.
     */
    private static final String PLAY_LINES = "[Scene|EIGHTH ACT, Notes|A garden. Morning., ANNA|Is that you, Tom?, "
            + "TOM|Fish &amp; chips &lt;3?, Scene|NINTH ACT, LADY MARY|We are late again., TOM|Then run., Notes|He runs off., "
            + "Scene|SIXTEENTH ACT, ANNA|Close the gate.]";

    /** S3: footer Import, pick a screenplay PDF; details dialog, then the character list in Choose mode. */
    @Test
    public void importsAPickedPdfScreenplay() throws Exception {
        ActivityController<ScriptListActivity> c = list(launch());
        // Each line's number is its x position in points. Page numbers are at 504, headings and
        // action at 108, names at 252, parentheticals at 216 and speech at 180. The expected
        // result drops the page numbers and joins "(from the hall)" onto TOM's speech.
        File pdf = pdf("kitchen.pdf", "504|1.\n\n108|INT. KITCHEN - DAY\n\n108|A kettle whistles.\n\n252|ANNA\n180|Is that you, Tom?\n\n"
                + "252|TOM\n216|(from the hall)\n180|Who else?", "504|2.\n\n252|LADY MARY\n180|We are late.\n\n"
                + "108|EXT. GARDEN - NIGHT\n\n252|ANNA\n180|Close the gate.", "504|3.\n\n252|TOM\n180|It is closed.\n\n108|The lights go out.");
        // The script is named after the file without its extension, so kitchen.pdf gives
        // "kitchen".
        int id = importPicked(c, Uri.fromFile(pdf));
        assertEquals("kitchen", UIScript.getScriptInfo(id).name);
        assertEquals("[Scene|INT. KITCHEN - DAY, Notes|A kettle whistles., ANNA|Is that you, Tom?, TOM|(from the hall) Who else?, "
                + "LADY MARY|We are late., Scene|EXT. GARDEN - NIGHT, ANNA|Close the gate., TOM|It is closed., "
                + "Notes|The lights go out.]", stored(id));
    }

    /** S3: a stage play with directions in brackets on their own lines, and a name with a continuation marker. */
    @Test
    public void importsAStagePlayWithBracketedDirections() throws Exception {
        // The bare "Tom?" after a direction is stored as ANNA's, the last speaker, and the
        // "(CONT'D)" marker is cut from TOM's name.
        int id = importPicked(list(launch()), Uri.fromFile(file("gate.txt", "SCENE ONE\n\n(A garden. Morning.)\n\n"
                + "ANNA: Is that you, Tom?\n\n(She turns to the gate.)\n\nTom?\n\nTOM (CONT'D): Who else? More tea?\n")));
        assertEquals("[Scene|SCENE ONE, Notes|A garden. Morning., ANNA|Is that you, Tom?, Notes|She turns to the gate., "
                + "ANNA|Tom?, TOM|Who else? More tea?]", stored(id));
    }

    /**
     * M6: the manifest offers the app files of any name and provider documents; another app opens a stage
     * play over http with the app; it is imported through the script list.
     */
    @Test
    public void importsAFileSentByAnotherApp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the code reads the port
        // back later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // PLAY is all ASCII, so its char count equals the UTF-8 byte count sent as the content
            // length.
            ex.sendResponseHeaders(200, PLAY.length());
            ex.getResponseBody().write(PLAY.getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        Host.setUp();
        // Both a file uri with two dots in its name and a provider document uri, typed text/plain,
        // must resolve to MainActivity through the manifest.
        for (String other : new String[] {"file:///storage/emulated/0/Download/night.ferry.txt",
                "content://com.android.providers.downloads.documents/document/42"})
            assertEquals(MainActivity.class.getName(), Host.app().getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(other), "text/plain"), 0).activityInfo.name);
        // The last path segment, party.txt, gives the imported name "party".
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/party.txt");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // Polls the started activities, because MainActivity's handoff to the script list can come
        // after setup returns.
        Intent started = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(AppHelper.instance.importAction, started.getAction());
        int id = confirmDetails(Robolectric.buildActivity(ScriptListActivity.class, started).setup().get());
        // The server is stopped only after the import is confirmed, so the download has finished
        // by then.
        server.stop(0);
        assertEquals("party", UIScript.getScriptInfo(id).name);
        assertEquals(PLAY_LINES, stored(id));
    }

    /** S8: export as .txt, .rhr and old .rhr (after the trial starts) and share; each imports back the same. */
    @Test
    public void exportsAndImportsBack() throws Exception {
        // The .txt export and re-import must give the same lines. The character settings and a
        // recording are then changed, and both .rhr forms must carry them back unchanged.
        ActivityController<ScriptListActivity> c = list(launch());
        ScriptListActivity list = c.get();
        int id = importPicked(c, Uri.fromFile(file("play.txt", PLAY)));
        assertEquals(PLAY_LINES, stored(id));
        assertEquals(PLAY_LINES, stored(importPicked(c, export(list, id, R.id.menu_export_script_txt))));
        UIScript script = UIScript.getScript(id);
        // The last character in the list is the one the edits below apply to.
        UIScript.CharacterData mary = script.chars.get(script.chars.size() - 1);
        // Sets the colour to 0x123456 and the next two values to 7 and 9, and flips enabled; all
        // of these show in script().
        script.updateChr(script.chars.size() - 1, mary.name, 0x123456, mary.localizedNames, 7, 9, mary.hidden, !mary.enabled, null);
        // Adds a three-byte recording to the line at index 2, which stored() prints as "[1, -2,
        // 3]".
        script.updateLineRecord(2, new byte[]{1, -2, 3}, null);
        script.saveAsync(null);
        // saveAsync works in the background, so this polls until the stored script shows the
        // recording.
        String recorded = waitFor(() -> script(id).contains("[1, -2, 3]") ? script(id) : null);
        // The colour is stored and printed in decimal: 0x123456 is 1193046.
        assertTrue(recorded, recorded.contains("/1193046/"));
        // This first .rhr export brings up the upgrade dialog. Starting the trial and pressing OK
        // on the alert that follows lets the later .rhr exports through.
        exportItem(list, id, R.id.menu_export_script_rhr);
        UpgradeFragment upgrade = (UpgradeFragment) list.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment");
        upgrade.getView().findViewById(R.id.btn_trial).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        upgrade.dismiss();
        assertEquals(recorded, script(importPicked(c, export(list, id, R.id.menu_export_script_rhr))));
        assertEquals(recorded, script(importPicked(c, export(list, id, R.id.menu_export_script_rhr_old))));
    }

    /** V3: in release mode each log entry is posted to the log server the setting names. */
    @Test
    public void postsLogEntriesToTheLogServer() throws Exception {
        MainActivity main = launch();
        int port;
        // Opens and closes a socket on port 0 only to learn a free port for the log server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File log = new File(main.getCacheDir(), "log.txt");
        // LogServer takes the port and the file it writes entries to.
        LogServer.main(new String[]{"" + port, log.getPath()});
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.pref_logServerUrl_key),
                "http://127.0.0.1:" + port + "/php/logAddEntry.php").apply();
        // The pro layout opens the upgrade dialog, and its trial button is the action whose log
        // entry is checked.
        main.findViewById(R.id.layout_pro).performClick();
        Host.idle();
        ((UpgradeFragment) main.getSupportFragmentManager().findFragmentByTag("upgradeDialogFragment")).getView()
                .findViewById(R.id.btn_trial).performClick();
        // The entry arrives over HTTP, so this polls until the log file exists and returns its
        // text.
        String entry = waitFor(() -> {
            try {
                return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Passing the text as the message shows what arrived if the check fails.
        assertTrue(entry, entry.contains("logData=sub_trial_click") && entry.contains("verbosity="));
    }

    /** A wrong extension sent by another app, a text that is no script and a .pdf that is no PDF are refused. */
    @Test
    public void refusesFilesThatAreNotScripts() throws Exception {
        // Nothing is imported in this test, so the script store must end up empty.
        Host.setUp();
        ActivityController<MainActivity> m = Host.launch();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("notes.doc", PLAY)));
        // The .doc file comes through newIntent on the running MainActivity and is refused by its
        // extension.
        assertEquals(m.get().getString(R.string.import_dialog_invalid_file_type), refusal(() -> m.newIntent(view)));
        ActivityController<ScriptListActivity> c = list(m.get());
        Uri letter = Uri.fromFile(file("letter.txt", "Dear Anna,\n\nthe garden is lovely. We are late again.\n\nLove, Tom\n"));
        // A .txt with no speaker lines fails with the "no character positions" message.
        assertEquals(m.get().getString(R.string.pdfParser_no_char_pos_found), refusal(() -> pick(c, letter)));
        Uri scan = Uri.fromFile(file("scan.pdf", "not a pdf"));
        // The message for a broken PDF is formatted with the exception text, so only the part
        // before an empty argument is compared.
        assertTrue(refusal(() -> pick(c, scan)).startsWith(m.get().getString(R.string.import_dialog_invalid_file_exception, "")));
        assertEquals(0, UIScript.listScripts().size());
    }

    /**
     * Sets up the host before launching, as every test here must.
     */
    private static MainActivity launch() throws Exception {
        Host.setUp();
        return Host.launch().get();
    }

    private static ActivityController<ScriptListActivity> list(MainActivity main) {
        // Passing null as the clicked view; the script list is then built from the intent this
        // click started.
        main.btnFentavexOnClick(null);
        ActivityController<ScriptListActivity> c = Robolectric.buildActivity(ScriptListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Host.idle();
        return c;
    }

    /** Footer, Import: the picker returns the uri. */
    private static void pick(ActivityController<ScriptListActivity> c, Uri uri) {
        // Import is chosen from the footer's context menu; it starts a chooser that wraps an
        // ACTION_OPEN_DOCUMENT intent.
        ScriptListActivity list = c.get();
        list.onContextItemSelected(new RoboMenuItem(R.id.script_list_menu_new_script_import));
        Intent picker = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // A pause and resume follow the result, as returning from the picker would.
        c.pause().resume();
    }

    private static int importPicked(ActivityController<ScriptListActivity> c, Uri uri) throws Exception {
        pick(c, uri);
        return confirmDetails(c.get());
    }

    /** OK on the new script's details dialog opens its character list in Choose mode; returns its id. */
    private static int confirmDetails(ScriptListActivity list) throws Exception {
        // The details dialog appears only after the file is read, hence the wait.
        ScriptEditFragment details = waitFor(() -> (ScriptEditFragment) list.getSupportFragmentManager().findFragmentByTag("scriptEditFragment"));
        ((AlertDialog) details.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent chrList = shadowOf(list).getNextStartedActivity();
        assertEquals(ChrListActivity.class.getName(), chrList.getComponent().getClassName());
        assertEquals(EditMode.Choose.ordinal(), chrList.getIntExtra(AppHelper.instance.screenModeKey, -1));
        // Returns -1 if the extra is missing.
        return chrList.getIntExtra(AppHelper.instance.objectIdKey, -1);
    }

    /** Selects the script's row, exports it with the menu item and returns the shared file's uri. */
    private static Uri export(ScriptListActivity list, int id, int menuId) throws Exception {
        exportItem(list, id, menuId);
        Intent share = waitFor(() -> shadowOf(list).getNextStartedActivity());
        // The started intent is a chooser; the ACTION_SEND intent is inside its EXTRA_INTENT.
        share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Removes the file name from the uri so that only the provider authority and folder are
        // compared.
        assertEquals("content://com.scriptrehearser.fileprovider/files/", shared.toString().replace(shared.getLastPathSegment(), ""));
        // Read back as a file: the host JVM can't open FileProvider's descriptors (java.io is not opened to Robolectric).
        return Uri.fromFile(new File(Host.app().getFilesDir(), shared.getLastPathSegment()));
    }

    /** The message of the alert that the action brings up. */
    private static void exportItem(ScriptListActivity list, int id, int menuId) {
        // Selecting the row through the selection tracker starts the action mode whose menu holds
        // the export items.
        list.recyclerView.selectionTracker.select((long) id);
        Host.idle();
        list.actionMode.getMenu().performIdentifierAction(menuId, 0);
        Host.idle();
    }

    private static String refusal(Runnable action) throws Exception {
        // Keeps the current dialog so that only a dialog shown after the action counts.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        Dialog d = waitFor(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The stored characters (name/color/self/pitch/speed/record button) and lines of a script. */
    private static String script(int scriptId) {
        // One "name/color/hidden/pitch/speed/enabled, " group per character, then the lines.
        StringBuilder s = new StringBuilder();
        for (UIScript.CharacterData c : ScriptDb.instance.getChrs(scriptId))
            s.append(c.name).append('/').append(c.color).append('/').append(c.hidden).append('/').append(c.pitch)
                    .append('/').append(c.speed).append('/').append(c.enabled).append(", ");
        return s + stored(scriptId);
    }

    /** The stored lines of a script as "speaker|text[|recording]", once saved. */
    private static String stored(int scriptId) {
        // Polls until the script has at least one matched line, so a script that never gets lines
        // makes waitFor time out.
        try {
            return waitFor(() -> {
                List<String> out = new ArrayList<>();
                UIScript.CharacterData[] chrs = ScriptDb.instance.getChrs(scriptId);
                // Each line is matched to the character whose chrId equals its type. A line with
                // no such character is left out.
                for (UIScript.LineData line : ScriptDb.instance.loadLines(scriptId, false))
                    for (UIScript.CharacterData chr : chrs)
                        if (chr.chrId == line.type)
                            out.add(chr.name + "|" + line.text + (line.record == null ? "" : "|" + Arrays.toString(line.record)));
                return out.isEmpty() ? null : out.toString();
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Idles the main looper before each try, so posted work runs between polls. The loop sleeps 20
     * ms between tries.
     */
    private static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Host.idle();
            T t = what.get();
            if (t != null) return t;
        }
        Dialog last = ShadowDialog.getLatestDialog();
        // The timeout message carries the visible texts of the newest dialog, which shows an
        // unexpected error alert.
        throw new AssertionError("timed out; last dialog " + (last == null ? null : Host.texts(last.getWindow().getDecorView())));
    }

    private static File file(String name, String text) throws Exception {
        File f = new File(Host.app().getCacheDir(), name);
        // Overwrites any earlier file of that name in the cache dir.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A PDF with a page per string of lines "x|text" (x in points, "" a blank line) in 12 pt Courier. */
    private static File pdf(String name, String... pages) throws Exception {
        // Each line needs a '|'. Text after a second '|' is dropped, and a non-empty line without
        // one throws.
        File f = new File(Host.app().getCacheDir(), name);
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
        d.open();
        // Standard Courier in WinAnsi, not embedded.
        BaseFont font = BaseFont.createFont(BaseFont.COURIER, BaseFont.WINANSI, false);
        for (String page : pages) {
            d.newPage();
            PdfContentByte cb = w.getDirectContent();
            // Every page starts 720 points up. Each line, blank or not, moves down 12 points, so a
            // blank line leaves a gap of one line.
            float y = 720;
            for (String l : page.split("\n")) {
                if (!l.isEmpty()) {
                    cb.beginText();
                    cb.setFontAndSize(font, 12);
                    cb.setTextMatrix(Float.parseFloat(l.split("\\|")[0]), y);
                    cb.showText(l.split("\\|")[1]);
                    cb.endText();
                }
                y -= 12;
            }
        }
        d.close();
        return f;
    }
}
