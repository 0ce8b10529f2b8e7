/*
 * Main menu screen with entries for the script list, help, a pro offer and a store review page; it
 * also imports a file opened from another app. A VIEW intent, arriving in onCreate on a fresh
 * start or in onNewIntent, goes through handleStartIntent to an ImportFileTask. That task resolves
 * the uri to a file in the background and, on success, starts ScriptListActivity with the file's
 * path. Tasks are recorded in runningTasks and cancelled in onPause. The presenter attaches in
 * onResume, detaches in onPause, and reports back through showMessage.
 */
package com.fentavex.fentavex3;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import app.script.CallbackTask;
import app.script.DataException;
import app.script.MainPresenter;
import app.script.FentavexUtil;
import app.script.ScriptMessageView;
import app.script.ScriptPlayer;
import app.script.TrackListener;
import app.core.AppLogger;
import app.view.binding.MainBinding;

import com.fentavex.fentavex3free.R;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements ScriptMessageView {

    /**
     * Set in onCreate to MainPresenter.instance, attached in onResume and detached in onPause.
     */
    TrackListener mainPresenter;
    private MainBinding binding;

    // imports the file given by a VIEW intent
    private void handleStartIntent(Intent intent){
        String action = intent.getAction();
        // Launcher starts and intents without an action import nothing.
        if (action == null || action.equals(Intent.ACTION_MAIN)) return;

        // Any action other than MAIN or VIEW fails this require check.
        FentavexUtil.instance.require(action.equals(Intent.ACTION_VIEW), "MainActivity.handleStartIntent Unxepected action:"+action);

        Uri intentUri = intent.getData();
        FentavexUtil.instance.writeTrace(intent.getType() + " " + intentUri.toString());

        importFile(intentUri);
    }

    // copies the file behind the uri in the background; only PDF, TXT and RHR files are accepted
    public class ImportFileTask extends CallbackTask<Object,String,Boolean> {
        Uri sourceUri;
        File importedFile = null;
        /**
         * Set on every false result and shown in the alert by onPostExecute.
         */
        String errorMessage;

        ImportFileTask(Uri sourceUri, Runnable listener){
            super(listener);
            this.sourceUri = sourceUri;
        }

        @Override
        protected void onPreExecute(){
        }

        /**
         * A DataException message is shown to the user as it is. Other exceptions are
         * logged and replaced with a generic message.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            // Publishing progress runs onProgressUpdate on the UI thread, which shows the waiting
            // indicator.
            publishProgress(getString(R.string.script_list_reading_database));
            try {
                this.importedFile = AppHelper.instance.resolveUriToFile(sourceUri);
            } catch (DataException e) {
                // no need to set warning - user message is shown on the return for the task
                this.errorMessage = e.getMessage();
                // A DataException message is kept as it is for the alert; other exceptions get the
                // generic text.
                return false;
            } catch (Exception e) {
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "ScriptListActivity Exception " + e.getMessage());
                this.errorMessage = getString(R.string.import_dialog_exception);
                return false;
            }
            String extension = importedFile.getName();
            // Takes the text after the last dot, upper-cased, so a file named Play.v2.txt gives
            // TXT. A name without a dot yields the whole name upper-cased.
            extension = extension.substring(extension.lastIndexOf(".") + 1).toUpperCase();
            if (!extension.equals("PDF") && !extension.equals("TXT") && !extension.equals("RHR")) {
                errorMessage = getString(R.string.import_dialog_invalid_file_type);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Intent intent = new Intent(MainActivity.this, ScriptListActivity.class);
                intent.setAction(AppHelper.instance.importAction);
                intent.putExtra(AppHelper.instance.importFilenameKey, "file://" + importedFile.getAbsolutePath());
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
            else {
                // Failures are logged as an event, then the stored message is shown.
                FentavexUtil.instance.logEvent("processing", "import_file", "fail");
                AppHelper.showAlertDialog(MainActivity.this,
                        getString(R.string.menu_new_script),
                        errorMessage,
                        getString(R.string.btn_ok),
                        null
                );
            }
            // The waiting indicator is hidden and the task leaves runningTasks on both outcomes.
            hideWaiting();
            super.onPostExecute(result);
            runningTasks.remove(this);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // The published text is not shown; the waiting view always uses the new script title.
            showWaiting(getString(R.string.menu_new_script));
        }
    }

    private void importFile(Uri sourceUri){
        // No listener is passed to the task.
        ImportFileTask task = new ImportFileTask(sourceUri, null);
        // Registered before it starts, so onPause can cancel it.
        runningTasks.add(task);
        task.execute();
    }

    public void btnHelpOnClick(View view) {
        FentavexUtil.instance.logNavigation("Help");
        new HelpDialog(this).show();
    }

    public void btnProOnClick(View view) {
        FentavexUtil.instance.logNavigation("Pro Features");
        showProOffer();
    }

    public void btnFentavexOnClick(View view) {
        FentavexUtil.instance.logNavigation("Fentavex");
        Intent i = new Intent(this, ScriptListActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void btnReviewOnClick(View view) {
        FentavexUtil.instance.logNavigation("Review");
        Uri uri = Uri.parse(AppLogger.marketUrl);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        Intent chooser = Intent.createChooser(goToMarket, getString(R.string.main_playstore_chooser_title));
        startActivity(chooser);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FentavexUtil.instance.writeTrace("entered");
        MyApp.instance.launch();
        // Created before handleStartIntent, which may add a task.
        runningTasks = new ArrayList<>();
        this.mainPresenter = MainPresenter.instance;

        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Each entry gets its own drawable instance.
        binding.fentavexLayout.setBackground(new ListItemStateDrawable(this));
        binding.proLayout.setBackground(new ListItemStateDrawable(this));
        binding.helpLayout.setBackground(new ListItemStateDrawable(this));
        binding.reviewLayout.setBackground(new ListItemStateDrawable(this));

        this.setTitle(getResources().getString(R.string.main_title));

        // if launched from an external app with a file, import it
        Intent intent = getIntent();
        // A recreated activity skips the import, so a rotation does not import the same file
        // again.
        if (savedInstanceState != null) return;
        String action = intent.getAction();
        if (action == null || action.equals(Intent.ACTION_MAIN)) return;
        handleStartIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent){
        // Any playing script is stopped before the new intent is handled.
        ScriptPlayer scriptPlayer = MyApp.instance.scriptPlayer;
        if (scriptPlayer != null) {
            scriptPlayer.stop();
        }
        handleStartIntent(intent);

        super.onNewIntent(intent);
    }

    // keep track of running async tasks (e.g. file import) so they can be cancelled in onPause()
    private ArrayList<AsyncTask<?,?,?>> runningTasks;
    @Override
    public void onPause(){
        // A cancelled task does not reach onPostExecute and so never removes itself; clearing the
        // list does that instead.
        for (AsyncTask<?,?,?> task: runningTasks) {
            task.cancel(true);
        }
        runningTasks.clear();

        mainPresenter.detach();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainPresenter.attachView(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppHelper.trackScreenView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHelper.logScreenName(this);
    }

    @Override
    public void showMessage(String message, boolean canReview){
        // Posted to the decor view so the text and review entry change on the UI thread.
        postToDecorView(() -> {
            binding.mainVersion.setText(message);
            binding.reviewLayout.setVisibility(canReview ? View.VISIBLE : View.GONE);
        });
    }
}
