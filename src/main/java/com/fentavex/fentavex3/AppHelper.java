/*
 * Gathers static helpers for the app's screens: dialog builders that start from one non-cancelable
 * Material base dialog, hint and tip dialogs gated by stored preferences and by per-run flags held
 * on MyApp, and import routines that turn a file, HTTP(S) or content Uri into a local File. The
 * constructor fills the tips array and the static hintKeys and hints arrays, so it must run before
 * showHint, shouldShowHint or nextTip. Several methods reach the single object through the static
 * instance field, so that field must be assigned before they run. Other helpers convert sp and dp
 * to pixels, test screen points against views, copy assets and streams, and hand out wrapping view
 * ids.
 */
package com.fentavex.fentavex3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.core.PreferencesAndroid;
import app.script.AppPreferences;
import app.script.DataException;
import app.script.EditMode;
import app.script.FentavexUtil;

import com.fentavex.fentavex3free.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.MatchResult;

public class AppHelper {
    /**
     * Shared object that openChrList, showScriptEditor, the tip dialogs and copyStreamToAppFile
     * dereference; this class never assigns it, so it must be set before any of those calls.
     */
    public static AppHelper instance;
    public String importAction = "import";
    /**
     * Extra and Bundle key for the primary object id; showScriptEditor writes it and
     * ScriptEditFragment reads the same key back.
     */
    public String objectIdKey = "com.fentavex.fentavex3.objectId";
    public String objectId2Key = "com.fentavex.fentavex3.objectId2";
    public String importFilenameKey = "com.fentavex.fentavex3.importFilename";
    public static int baseRequestCode = 101;
    public String screenModeKey = "com.fentavex.fentavex3.screenMode";
    /**
     * Read by nextTip, which takes a modulo by its length, so the array must hold at least one
     * tip.
     */
    private final String[] tips;
    /**
     * Pairs a display label with an arbitrary value; the ArrayAdapter in showChoiceDialog renders
     * rows through toString, so only the label is shown.
     */
    public static class ChoiceItem {
        String label;
        Object value;
        ChoiceItem(String l,Object v)
        {
            label = l; value = v;
        }
        @Override
        public String toString()
        {
            return label;
        }
    }
    /**
     * hintKeys and hints are parallel arrays indexed by hint section; they are static but filled
     * by the constructor, so each new AppHelper replaces them.
     */
    public static String[] hintKeys;
    public static String[] hints;
    /**
     * Resolved during class initialization, so MyApp.instance must already exist the first time
     * AppHelper is touched.
     */
    public static final String filesDirPath = MyApp.instance.getFilesDir().getPath();
    public static final String tempRecordPath = AppHelper.filesDirPath + "/temprec.mp3";

    public AppHelper() {
        // All three arrays come from MyApp's resources, not from any passed context.
        tips = MyApp.instance.getResources().getStringArray(R.array.tips);
        hintKeys = MyApp.instance.getResources().getStringArray(R.array.hint_keys);
        hints = MyApp.instance.getResources().getStringArray(R.array.hints);
    }

    public static void disablePermanentMenuKey(Context context)
    {   // So we can always see menu button, even for phone which already has menu button.
        try {
            // Clears the private flag on the shared ViewConfiguration so the system reports no
            // hardware menu key; any exception, such as the field being absent, is swallowed and
            // the config is left unchanged.
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception ex) {
            // Ignore
        }
    }
    /**
     * The base dialog cannot be cancelled, so the user can close it only with this button; a null
     * listener leaves the button dismissing the dialog with no other effect.
     */
    public static void showAlertDialog(Context context, String title, String message, String OKText, DialogInterface.OnClickListener OKlistener) {
        androidx.appcompat.app.AlertDialog dialog = createBaseDialog(context, title, message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, OKText, OKlistener);
        dialog.show();
    }
    /**
     * Same as showAlertDialog with an added negative button; either click dismisses the dialog
     * after its listener runs.
     */
    public static void showTwoButtonDialog(Context context, String title, String message,
                                           String OKText, DialogInterface.OnClickListener OKlistener,
                                           String CancelText, DialogInterface.OnClickListener Cancellistener) {
        androidx.appcompat.app.AlertDialog dialog = createBaseDialog(context, title, message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, OKText, OKlistener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, CancelText, Cancellistener);
        dialog.show();
    }
    public static void showThreeButtonDialog(Context context, String title, String message,
                                             String OKText, DialogInterface.OnClickListener OKlistener,
                                             String NUText, DialogInterface.OnClickListener NUlistener,
                                             String CancelText, DialogInterface.OnClickListener Cancellistener) {
        androidx.appcompat.app.AlertDialog dialog = createBaseDialog(context, title, message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, OKText, OKlistener);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, NUText, NUlistener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, CancelText, Cancellistener);
        dialog.show();
    }
    /**
     * The listener is attached before setChecked, so if checkboxState differs from the state of
     * the inflated box the listener fires once straight away, before the dialog is shown.
     */
    public static void showCheckboxDialog(Context context, String title, String message,
                                          String checkboxText,
                                          Boolean checkboxState, CompoundButton.OnCheckedChangeListener checkboxListener,
                                          String OKText, DialogInterface.OnClickListener OKlistener) {
        androidx.appcompat.app.AlertDialog dialog = createBaseDialog(context, title, message);
        View checkboxView = View.inflate(context, R.layout.alert_dialog_checkbox, null);
        CheckBox checkBox = checkboxView.findViewById(R.id.alert_dialog_checkbox);
        checkBox.setOnCheckedChangeListener(checkboxListener);
        // checkboxState is a boxed Boolean that is unboxed here, so a null value throws.
        checkBox.setChecked(checkboxState);
        checkBox.setText(checkboxText);
        dialog.setView(checkboxView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, OKText, OKlistener);
        dialog.show();
    }
    /**
     * Checkbox dialog with positive, neutral and negative buttons, built in the same order as
     * showCheckboxDialog, so the same early listener call applies.
     */
    public static void showCheckboxThreeButtonDialog(Context context, String title, String message,
                                          String checkboxText,
                                          Boolean checkboxState, CompoundButton.OnCheckedChangeListener checkboxListener,
                                          String OKText, DialogInterface.OnClickListener OKlistener,
                                          String NUText, DialogInterface.OnClickListener NUlistener,
                                          String CancelText, DialogInterface.OnClickListener Cancellistener) {
        androidx.appcompat.app.AlertDialog dialog = createBaseDialog(context, title, message);
        View checkboxView = View.inflate(context, R.layout.alert_dialog_checkbox, null);
        CheckBox checkBox = checkboxView.findViewById(R.id.alert_dialog_checkbox);
        checkBox.setOnCheckedChangeListener(checkboxListener);
        checkBox.setChecked(checkboxState);
        checkBox.setText(checkboxText);
        dialog.setView(checkboxView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, OKText, OKlistener);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, NUText, NUlistener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, CancelText, Cancellistener);
        dialog.show();
    }
    /**
     * Tapping a row passes its position in choices to the listener and dismisses the dialog;
     * unlike the base dialog it can be cancelled by back or an outside touch, and then the
     * listener is never called.
     */
    public static void showChoiceDialog(Context context, String title, String message, ChoiceItem[] choices, ItemSelectListener listener)
    {
        androidx.appcompat.app.AlertDialog dialog = createBaseDialog(context, title, message);
        ListView lv = new ListView(context);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<ChoiceItem> adapter = new ArrayAdapter<>(context, R.layout.dialog_list_item);
        lv.setAdapter(adapter);
        for(ChoiceItem item : choices)
            adapter.add(item);
        lv.setOnItemClickListener(
                (parent, view, position, id) -> {
                    listener.onItemSelected(position);
                    dialog.dismiss();
                }
        );
        dialog.setView(lv);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        ((ViewGroup.MarginLayoutParams)lv.getLayoutParams()).setMargins(0,40,0,0);  // Push the first item below the title.
    }
    /**
     * The edit mode travels as its ordinal, so the receiver must map it back by position and
     * reordering EditMode constants changes what is passed.
     */
    public static void openChrList(Activity activity, int scriptId, EditMode editMode)
    {
        Intent intent = new Intent(activity, ChrListActivity.class);
        intent.putExtra(instance.objectIdKey, scriptId);
        intent.putExtra(instance.screenModeKey, editMode.ordinal());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
    /**
     * Opens the link with ACTION_VIEW; if no installed app can handle it, startActivity throws
     * ActivityNotFoundException before the navigation is logged.
     */
    public static void openForum(Activity activity) {
        Uri uri = Uri.parse("https://www.support.example#forum");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        FentavexUtil.instance.logNavigation("showForum");
    }

    /**
     * Shows the hint for section without a completion callback; the boolean result is as from
     * showHint.
     */
    public static boolean showHintIfNeeded(Activity activity, int section)
    {
        return showHint(activity, section, null);
    }

    /**
     * section indexes hintKeys, hints and MyApp hintShownFlags in parallel, and an out-of-range
     * value throws. The callback runs at once when no hint is shown, and otherwise only when OK is
     * pressed. Ticking the box stores true under the hint's key so it stays hidden later. Under
     * the "always" setting it also lowers the global setting to "sometimes".
     */
    public static boolean showHint(Activity activity, int section, AppHelper.HintCallback completed)
    {   // Returns false if the hint was not shown; the callback is still called.
        String key = hintKeys[section];
        final String textString = hints[section];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final PreferencesAndroid prefsAndroid = (PreferencesAndroid)AppPreferences.instance;
        // shouldShowHint returns false whenever this stored flag is true, so when the dialog does
        // open the box always starts unchecked.
        boolean isChecked = prefsAndroid.getBoolean2(key, false);
        if(!shouldShowHint(section)) {
            if(completed != null)
                completed.onHintAccepted();
            return false;
        }
        MyApp.instance.hintShownFlags[section] = true;    // never use hint again in this run
        showCheckboxDialog(activity, activity.getString(R.string.hint_title), textString, activity.getString(R.string.hint_checkbox), isChecked,
                (buttonView, isChecked1) -> {
            SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean(key, isChecked1);
                // Unticking writes false for this key but never raises the global hint setting
                // back to always.
                if(isChecked1 && AppPreferences.instance.hintAlways)
                    ed.putString(MyApp.instance.getString(R.string.pref_showHintDialog_key), MyApp.instance.getString(R.string.pref_showHintDialogSometimes));
                ed.apply();
            },
        activity.getString(R.string.btn_ok), (dialog, which) -> {
                if(completed != null)
                    completed.onHintAccepted();
            }
            );
        return true;
    }
    /**
     * Called at most once per showHint call, either at once when no hint is shown or when OK
     * closes the hint.
     */
    public interface HintCallback {
        public void onHintAccepted();
    }
    /**
     * position indexes the choices array given to showChoiceDialog.
     */
    interface ItemSelectListener {
        public void onItemSelected(int position);
    }
    /**
     * The script id goes into the fragment arguments under objectIdKey, where ScriptEditFragment
     * reads it, while the listener is set directly on the fragment object.
     */
    public static void showScriptEditor(FragmentActivity activity, int scriptId, ScriptEditFragment.EditListener editListener) {
        Bundle bundle = new Bundle();
        bundle.putInt(AppHelper.instance.objectIdKey, scriptId);
        ScriptEditFragment dialog = new ScriptEditFragment();
        dialog.setArguments(bundle);
        dialog.setEditListener(editListener);
        dialog.show(activity.getSupportFragmentManager(), "scriptEditFragment");
    }

    /**
     * Truncates toward zero, so 10sp at a scaledDensity of 2.75 gives 27.5 and returns 27.
     */
    public static int spToPx(float spValue) {
        final float scaledDensity = MyApp.instance.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scaledDensity);
    }
    /**
     * Sends an analytics screen_view event with the activity's local class name as screen_class,
     * and also traces the name when debugging is on.
     */
    public static void trackScreenView(Activity activity)
    {
        Bundle params = new Bundle();
        params.putString("screen_class", activity.getLocalClassName());
        MyApp.instance.analytics.logEvent("screen_view", params);
        if(FentavexUtil.debugEnabled) FentavexUtil.instance.writeTrace(activity.getLocalClassName());
    }
    /**
     * Only writes a debug trace; unlike trackScreenView it sends no analytics event.
     */
    public static void logScreenName(Activity activity)
    {
        if(FentavexUtil.debugEnabled) FentavexUtil.instance.writeTrace(activity.getLocalClassName());
    }
    /**
     * Copies the asset of the same name to the app's database path; FileOutputStream truncates, so
     * any existing database file there is replaced.
     */
    public static void copyDatabase(String databaseName) throws java.io.IOException {
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "Starting database copy");
        copyAsset(databaseName, MyApp.instance.getApplicationContext().getDatabasePath(databaseName).getAbsolutePath());
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "Completed database copy");
    }
    /**
     * Copies in 1 KB chunks; an IOException from opening, reading or writing is logged and
     * rethrown as a new IOException naming both the asset and the target file.
     */
    public static void copyAsset(String assetName, String outputFileName) throws java.io.IOException {
        AssetManager am = MyApp.instance.getResources().getAssets();
        InputStream assetStream = null;
        OutputStream out = null;
        try {
            assetStream = am.open(assetName);
            out = new FileOutputStream((outputFileName));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = assetStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            assetStream.close();
            out.flush();
            // Each stream is nulled just after it is closed so the finally block does not close it
            // a second time.
            assetStream = null;
            out.close();
            out = null;
        } catch (IOException ex)
        {
            String errorString = "Failed to copy asset file:" + assetName + " to " + outputFileName + "|," + ex.getMessage();
            FentavexUtil.instance.writeTrace(errorString);
            throw new IOException(errorString);
        } finally {
            // Streams still set here were left open by a failure.
            if (assetStream != null) assetStream.close();
            if (out != null) out.close();
        }
    }
    /**
     * Every dialog built here starts non-cancelable by back or outside touch; a null message
     * leaves out the message area.
     */
    private static androidx.appcompat.app.AlertDialog createBaseDialog(Context context, String title, String message) {
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(context).create();
        dialog.setTitle(title);
        if(message != null)
            dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    /**
     * The dialog is returned unshown, so the caller must show it and later dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context, String userMessage, String technicalMessage) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(userMessage);
        progress.setMessage(technicalMessage);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        return progress;
    }
    public static int dpToPx(int dp) {
        float density = MyApp.instance.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating so the result rounds: 10dp at density 2.75 gives 27.5 + 0.5 =
        // 28.0, returned as 28.
        return (int)(dp * density + 0.5f);
    }
    /**
     * Starts at 1, so the first id handed out is 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    public static int nextId()  // Wraps within a 24 bit range
    {
        // Returns the current value and stores its successor, retrying whenever another thread
        // changed the counter between get and compareAndSet. After 0x00FFFFFF (16,777,215) the
        // stored successor becomes 1, so ids run 16,777,214, 16,777,215, 1, 2 and never reach 0.
        for( ; ; ){
            int id = idCounter.get();
            int newId = id + 1;
            if(newId > 0x00FFFFFF)
                newId = 1;
            if(idCounter.compareAndSet(id, newId))
                return id;
        }
    }

    private File copyStreamToAppFile(InputStream inputStream, String filename) throws DataException {
        // Strip any directory parts so the copy stays inside the files dir.
        String safeName = filename == null ? null : new File(filename).getName();
        // A null filename leaves safeName null, and string concatenation then names the file
        // "null"; an existing file with the same name is overwritten.
        String filePath = MyApp.instance.getFilesDir().getPath() + "/" + safeName;
        File outFile = new File(filePath);
        try {
            instance.copyStream(inputStream, outFile);
        } catch (IOException e) {
            // The message ends with the stream object's toString, not the file name.
            throw new DataException(MyApp.instance.getString(R.string.import_dialog_file_copy_failed) + " " + inputStream.toString());
        }
        return outFile;
    }

    /**
     * Opens the stream before querying metadata, so missing access or a security refusal becomes a
     * DataException before any name lookup. The display name is preferred, with the last segment
     * of the DATA column path as a fallback, and the content is then copied into the files
     * directory.
     */
    private File importFromContentUri(Uri uri) throws DataException {
        ContentResolver cr = MyApp.instance.getContentResolver();
        InputStream inStream;
        try {
            inStream = cr.openInputStream(uri);
        } catch (FileNotFoundException e) {
            throw new DataException(MyApp.instance.getString(R.string.import_dialog_no_file_access) + " " + e.getMessage());
        } catch (SecurityException sex){
            throw new DataException(MyApp.instance.getString(R.string.import_dialog_security_exception));
        }

        String name;

        Cursor returnCursor =
                cr.query(uri, null, null, null, null);
        returnCursor.moveToFirst();
        name = returnCursor.getString(returnCursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME));
        if(name == null) {   // Fall back to the file name from the data path.
            int dataIndex = returnCursor.getColumnIndex(android.provider.MediaStore.Files.FileColumns.DATA);
            String dataPath = returnCursor.getString(dataIndex);
            File dataFile = new File(dataPath);
            name = dataFile.getName();
        }
        returnCursor.close();
        return copyStreamToAppFile(inStream, name);
    }
    /**
     * Runs in four stages (URL parse, connection open, request, body copy) and maps each failure
     * to a DataException carrying the Uri text. The response code is only traced, not checked; for
     * an error status the getInputStream call throws an IOException, which becomes the same
     * DataException.
     */
    private File importFromHttp(Uri importUri) throws DataException {
        URL url;
        HttpURLConnection urlConnection;
        try {
            url = new URL(importUri.toString());
        } catch (MalformedURLException mex) {
            throw new DataException(MyApp.instance.getString(R.string.import_dialog_file_copy_failed) + " " + importUri.toString());
        }
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException ex) {
            throw new DataException(MyApp.instance.getString(R.string.import_dialog_file_copy_failed) + " " + importUri.toString());
        }

        int responseCode;
        try {   // This actually triggers a GET request to be sent
            responseCode = urlConnection.getResponseCode();
            FentavexUtil.instance.writeTrace("Sending 'GET' request to URL: " + url + " responseCode: " + responseCode);
        } catch (IOException ex) {
            throw new DataException(MyApp.instance.getString(R.string.import_dialog_file_copy_failed) + " " + importUri.toString() + " " + ex.getMessage());
        }
        try {
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // The local name is the last path segment of the Uri, so any query string does not
            // become part of the file name.
            return (copyStreamToAppFile(inputStream, importUri.getLastPathSegment()));
        } catch (IOException ex) {
            throw new DataException(MyApp.instance.getString(R.string.import_dialog_file_copy_failed) + " " + importUri.toString());
        } finally {
            // Runs after the copy, which has already closed the body stream, and also on failure.
            urlConnection.disconnect();
        }
    }
    /**
     * Formats the current moment in UTC as RFC 3339 text with the time of day included, since
     * allDay is false.
     */
    public static String currentTimestamp()
    {
        Time time = new Time();
        time.setToNow();
        time.switchTimezone("UTC");
        return time.format3339(false);
    }

    /**
     * The returned Point holds the default display's width in x and height in y, in pixels.
     */
    public static Point getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static boolean shouldShowHint(int section)
    {
        final String key = hintKeys[section];
        PreferencesAndroid prefsAndroid = (PreferencesAndroid)AppPreferences.instance;
        // All three must hold: the hint's key is not set to suppress it, it has not been shown
        // during this run, and the global setting is not never. Once showHint marks a section,
        // this returns false until the process restarts.
        return !prefsAndroid.getBoolean2(key, false) && !MyApp.instance.hintShownFlags[section] && !AppPreferences.instance.hintNever;
    }
    public static boolean isEventInView(MotionEvent event, View view) {
        // Raw coordinates are screen-absolute, which matches the getLocationOnScreen origin used
        // by isPointInView.
        return isPointInView(view, (int)event.getRawX(), (int)event.getRawY());
    }

    public static boolean isPointInView(View view, int x, int y)
    {
        final int[] position = new int[2];
        view.getLocationOnScreen(position);
        int left = position[0];
        int top = position[1];
        int width = view.getWidth();
        int height = view.getHeight();
        // Both edges are inclusive, so a view with left 100 and width 50 accepts x from 100
        // through 150, one pixel past its last column at 149.
        return (x >= left && x <= left + width && y >= top && y <= top + height);
    }
    public void shareFile(Activity activity, String directory, String fileName)
    {
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under a path that provider serves, or getUriForFile throws IllegalArgumentException.
        Uri shareUri = FileProvider.getUriForFile(activity, "com.scriptrehearser.fileprovider",
                new File(directory, fileName));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        // The generic application type with an empty chooser title lets any app that accepts
        // application streams appear in the chooser.
        shareIntent.setType("application/*");
        activity.startActivity(Intent.createChooser(shareIntent, ""));
    }
    /**
     * The text must already be Spannable, or the cast throws ClassCastException. Every
     * parenthesised match is italicised, and it is coloured only when colorNotes is set.
     */
    public void highlightEmbeddedNotes(TextView view, boolean colorNotes) {
        @ColorInt int colorValue = view.getTextColors().getDefaultColor();
        if (colorValue != Color.TRANSPARENT) {  // Skip views with a transparent text colour.
            Spannable spannable = (Spannable) view.getText();
            // Match offsets come from the string form of the same text, so they line up with
            // positions in the spannable. Spans are added rather than replaced, so a second call
            // on the same text stacks duplicate spans.
            List<MatchResult> matches = FentavexUtil.findParentheses(view.getText().toString());
            for (MatchResult match : matches) {
                if(colorNotes) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                            MaterialColors.getColor(MyApp.instance.getApplicationContext(), R.attr.line_embedded_notes_color,Color.BLUE));
                    spannable.setSpan(colorSpan, match.start(), match.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
                spannable.setSpan(styleSpan, match.start(), match.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    /**
     * Nothing is shown once the tipsDone flag is set or the showTips preference is off. OK and
     * Forum set the flag, which ends tips for this run. Next Tip re-enters and re-checks both
     * guards. Every call advances the persisted tip index.
     */
    public void showTipsDialog(Activity activity) {
        if (MyApp.instance.tipsDone) return;

        if (!AppPreferences.instance.showTips) return;
        // Because the checkbox helper attaches its listener before setChecked(true), the listener
        // stores true under the tips key at once whenever the inflated box starts unchecked.
        showCheckboxThreeButtonDialog(activity, activity.getString(R.string.tips_title), instance.nextTip(), activity.getString(R.string.tips_checkbox), true,
                (buttonView, isChecked) -> {
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(MyApp.instance).edit();
                    // Stores the box state under the showTipsDialog key with apply, which writes
                    // asynchronously.
                    ed.putBoolean(activity.getString(R.string.pref_showTipsDialog_key), isChecked);
                    ed.apply();
                },
                activity.getString(R.string.btn_ok), (dialog, which) -> {
                    MyApp.instance.tipsDone = true;
                },
                activity.getString(R.string.btn_next_tip), (dialog, which) -> {  // NEUTRAL
                    FentavexUtil.instance.writeTrace("Button pressed");
                    // The click closes the current dialog and this call opens a fresh one with the
                    // following tip, after re-checking both guards.
                    showTipsDialog(activity);
                },
        activity.getString(R.string.btn_forum), (dialog, which) -> {  // NEGATIVE
                        openForum(activity);
                        MyApp.instance.tipsDone = true;
                    });
    }

    /**
     * Has no guards and sets no flags, so it shows regardless of tipsDone or the tips setting, and
     * each call, including Next Tip, still advances the stored tip index.
     */
    public void showTipsDialogSimple(Activity activity)
    {
        showThreeButtonDialog( activity, activity.getString(R.string.tips_title), instance.nextTip(),
                activity.getString(R.string.btn_ok), (dialog, which) -> {},
                activity.getString(R.string.btn_next_tip), (dialog, which) -> showTipsDialogSimple(activity),
                activity.getString(R.string.btn_forum), (dialog, which) ->  openForum(activity));
    }

    /**
     * This closes inStream, so the caller's stream is consumed.
     */
    public void copyStream(InputStream inStream, File outFile) throws IOException {
        OutputStream out = null;
        try {
            // FileOutputStream truncates, so an existing outFile is overwritten.
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            inStream.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            // Both streams are closed on failure too; out is null here only when opening the
            // output file itself failed.
            inStream.close();
            if (out != null) out.close();
            String message = "Failed to copy input stream to " + outFile.toString() + ", " + e.getMessage();
            FentavexUtil.instance.writeTrace(message);
            throw (new IOException(message));
        }
    }

    public File resolveUriToFile(Uri importUri) throws DataException {
        File fileObject;

        // The Uri must have a scheme, since getScheme is dereferenced directly. A file Uri is used
        // in place with no copy and no check that the file exists, while any scheme other than
        // file, http or https goes to the content resolver path.
        if (importUri.getScheme().equalsIgnoreCase("file")) {
            fileObject = new File(importUri.getPath());
        } else if (importUri.getScheme().equalsIgnoreCase("HTTP") || importUri.getScheme().equalsIgnoreCase("HTTPS")) {
            // The remote file must be copied before import process can continue
            fileObject = importFromHttp(importUri);
        } else {    // content scheme
            fileObject = importFromContentUri(importUri);
        }
        return fileObject;
    }

    public String nextTip() {
        String KEY = MyApp.instance.getString(R.string.pref_lastTipIndex_key);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.instance);
        SharedPreferences.Editor ed = prefs.edit();
        // The default of -1 makes the first call store 0 and return tips[0]. With five tips a
        // stored 4 gives (4 + 1) % 5 = 0 and wraps, and a stored 7 left from a longer array gives
        // 8 % 5 = 3, still in range.
        int lastRead = prefs.getInt(KEY, -1);
        int nextRead = (lastRead + 1) % tips.length;
        ed.putInt(KEY, nextRead);
        ed.apply();
        return tips[nextRead];
    }


    public int getRequiredIntExtra(Intent intent, String name) {
        // Sentinel meaning the extra was absent; a genuinely passed value equal to it is treated
        // as missing too.
        final int NO_VALUE = -4113;
        int result = intent.getIntExtra(name, NO_VALUE);
        if (result == NO_VALUE) {
            // The message names the calling class and the missing extra; if require returns, the
            // sentinel itself is returned.
            FentavexUtil.instance.require(false, FentavexUtil.instance.callerClassName(1) + " Activity not passed required IntExtra:" + name);
        }
        return result;
    }
}
