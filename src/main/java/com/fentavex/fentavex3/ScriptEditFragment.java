/*
 * Hosts the script name and language editor as a Material dialog fragment that serves as the view
 * for a ScriptEditor presenter. onCreateDialog reads the script id from its arguments and wires
 * the name field and language button to the presenter. onResume takes the OK button and asks the
 * presenter to load the script, which reports back through setScriptData, and onPause detaches
 * from the presenter. OK calls the presenter's onOk and then tells the EditListener which script
 * was edited, while onAttach starts text-to-speech setup and reports a missing engine through the
 * same listener.
 */
package com.fentavex.fentavex3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import app.script.LocaleOption;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.ScriptEditPresenter;
import app.script.ScriptEditView;
import app.script.ScriptEditor;
import app.view.binding.ScriptEditBinding;

import com.fentavex.fentavex3free.R;

public class ScriptEditFragment extends BaseFragment implements ScriptEditView {
    private androidx.appcompat.app.AppCompatActivity hostActivity;
    private int scriptId;
    ScriptEditor scriptEditor;
    EditListener listener;
    ScriptEditBinding binding;
    private Button positiveButton;

    @Override
    public void onResume() {
        FentavexUtil.instance.writeTrace("onResume Entered");
        super.onResume();
        // positiveButton is used by setScriptData, so it must be assigned before loadScript can
        // report back.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) getDialog();
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Paired with detach in onPause, so the presenter is attached only between resume and
        // pause.
        scriptEditor.loadScript(this, scriptId);
    }
    @Override
    public void onStart() {
        super.onStart();
        // activity here is the field assigned in onAttach, not hostActivity.
        AppHelper.trackScreenView(activity);
    }
    @Override
    public void onStop() {
        super.onStop();
        AppHelper.logScreenName(activity);
    }

    @Override
    public androidx.appcompat.app.AlertDialog onCreateDialog(Bundle savedInstanceState) {
        hostActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        FentavexUtil.instance.require(hostActivity != null, "context is null");
        FentavexUtil.instance.require(getArguments() != null, "arguments is null");
        scriptEditor = ScriptEditPresenter.instance;
        Bundle args = getArguments();
        // This reads the id stored under objectIdKey by AppHelper.showScriptEditor. If it is
        // absent, it reads 0.
        scriptId = args.getInt(AppHelper.instance.objectIdKey);
        binding = ScriptEditBinding.inflate(getActivity().getLayoutInflater());
        binding.scriptName.addTextChangedListener(editWatcher);
        // Opens the locale list; the chosen option goes to the presenter, which is expected to
        // answer through setScriptData.
        binding.language.setOnClickListener(this::showLanguageChooser);
        return new com.google.android.material.dialog.MaterialAlertDialogBuilder(hostActivity)
                .setView(binding.getRoot())
                .setTitle(R.string.script_edit_title)
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .setPositiveButton(getString(R.string.btn_ok), (dialog1,which) -> {
                    // onOk runs before the listener hears about the edit, and the dialog closes
                    // after this click.
                    scriptEditor.onOk();
                    if (listener != null) {
                        listener.onScriptEdited(scriptId);
                    }
                })
                .create();
    }
    public void showLanguageChooser(View v) {
        LocaleOption[] localeOptions = scriptEditor.getLocaleOptions();
        AppHelper.ChoiceItem[] choiceItems = new AppHelper.ChoiceItem[localeOptions.length];
        for (int i = 0; i < localeOptions.length; i++) {
            choiceItems[i] = new AppHelper.ChoiceItem(localeOptions[i].label, localeOptions[i].locale);
        }
        AppHelper.showChoiceDialog(activity, ResourceProvider.instance.getString3(R.string.script_edit_choose_language_title), null, choiceItems,
                selection -> scriptEditor.onLocaleChanged(localeOptions[selection]));
    }

    public interface EditListener {
        void onScriptEdited(int scriptId);
        void onTtsUnavailable();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assigned here so that onStart, onStop and showLanguageChooser can use it.
        activity = (BaseActivity) context;
        MyApp.instance.initTts((Activity) context, ttsEngine -> {
            if(ttsEngine == null) {
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "ScriptEdit TTS Null");
                // showScriptEditor sets the listener before the fragment is shown, so it is
                // normally in place by the time this callback runs.
                if (listener != null) listener.onTtsUnavailable();
            }
        });
    }
    @Override
    public void onPause() {
        FentavexUtil.instance.writeTrace("entered");
        scriptEditor.detach();
        super.onPause();
    }
    TextWatcher editWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void afterTextChanged(Editable editable) {
            // Every edit sends the trimmed name, so leading and trailing spaces never reach the
            // presenter.
            scriptEditor.onNameChanged(editable.toString().trim());
        }
    };
    @Override
    public void setScriptData(String name, String languageLabel, boolean titleOK) {
        postToActivity(() -> {
            binding.scriptName.setEnabled(true);
            binding.language.setEnabled(true);
            // setText would fire editWatcher and push the name back to the presenter; comparing
            // the trimmed text also skips the reset when only surrounding spaces differ.
            if (!name.equals(binding.scriptName.getText().toString().trim())) {
                // Avoid unwanted circular notification.
                binding.scriptName.setText(name);
            }
            binding.language.setText(languageLabel);
            // OK stays usable only while the presenter reports the title as acceptable.
            positiveButton.setEnabled(titleOK);
        });
    }

    public void setEditListener(EditListener l) {
        listener = l;
    }
}
