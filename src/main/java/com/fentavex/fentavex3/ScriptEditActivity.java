package com.fentavex.fentavex3;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.script.FentavexUtil;
import app.script.UIScript;

import com.fentavex.fentavex3free.R;

/**
 * The intent must contain the script id extra
 */
public class ScriptEditActivity extends AppCompatActivity {

    private int scriptId;               // the id of the script currently on display
    private UIScript script;            // the script on display
    private TextView scriptNameView;    // the script name display view
    private TextView lineCountView;     // the line count display view
    private TextView charCountView;     // the character count display view

    /**
     * Load the script and display its name and counts
     */
    private void populateFields() {
        FentavexUtil.instance.writeTrace("entered");
        // Reloaded on every resume, so the script is in place before onPause calls saveScript.
        script = UIScript.getScript(scriptId);
        scriptNameView.setText(script.info.name);
        lineCountView.setText(Integer.toString(script.info.lineCount));
        charCountView.setText(Integer.toString(script.info.chrCount));
    }
    /**
     * If necessary, read the display fields and update the script
     * @return false if the script name is empty
     */
    private boolean saveScript() {
        FentavexUtil.instance.writeTrace("entered");
        // save script name
        String scriptName = scriptNameView.getText().toString().trim();
        // The name is trimmed first. An empty name blocks the save and shows the error on the
        // field.
        if (scriptName.equals("")) {
            scriptNameView.setError(getString(R.string.script_edit_name_empty));
            return false;
        }
        // The store is renamed only when the name changed, but the script is saved every time.
        if (!scriptName.equals(script.info.name))
            script.renameScript(UIScript.indexOfScript(script.info), scriptName, script.info.locale, null);
        script.saveAsync(null);
        return true;
    }
    /**
     * Save the script and go back
     */
    @Override
    public void onBackPressed() {
        FentavexUtil.instance.writeTrace("entered");
        // A rejected save keeps the user on this screen with the error shown.
        if (!saveScript())
            return;
        super.onBackPressed();
        // Called after super.onBackPressed so the animation replaces the default one for this
        // exit.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FentavexUtil.instance.writeTrace("entered");
        MyApp.instance.launch();

        // read the script id from the intent
        scriptId = AppHelper.instance.getRequiredIntExtra(getIntent(), AppHelper.instance.objectIdKey);

        setTitle(getString(R.string.script_edit_title));
        setContentView(R.layout.script_edit);
        AppHelper.disablePermanentMenuKey(this);
        // back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // get view references
        scriptNameView = findViewById(R.id.script_edit_script_name);
        lineCountView = findViewById(R.id.script_edit_line_count);
        charCountView = findViewById(R.id.script_edit_chr_count);
        // adjust window
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle back button
        if (item.getItemId() == android.R.id.home) {
            // The Up button goes through the same save and validation path as Back.
            onBackPressed();
            return true;
        }
        // handle help menu item
        if (HelpDialog.handleMenuItem(this, item))
            return true;
        // fall through to superclass
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        // The result is ignored. With an empty name nothing is saved when the activity pauses.
        saveScript();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        populateFields();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Paired with logScreenName in onStop.
        AppHelper.trackScreenView(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        AppHelper.logScreenName(this);
    }
}
