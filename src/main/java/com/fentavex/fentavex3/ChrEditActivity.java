/*
 * Screen that edits one character by passing each widget change to a shared presenter and
 * redrawing from the presenter's callbacks. onResume reads the two ids from the intent and opens
 * the character. The presenter answers through setCharacterData, showError and showVoicePicker,
 * and onPause detaches it, so each visible period pairs one open with one detach. The colour and
 * its read-only flag are kept locally only to seed and gate the colour picker. Back and the up
 * arrow both go through onBackPressed, where the presenter may keep the screen open.
 */
package com.fentavex.fentavex3;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.script.ChrEditPresenter;
import app.script.FentavexUtil;
import app.script.ScriptLineView;
import app.script.ScriptScreen;
import app.script.SpeechSynthesizer;
import app.view.binding.ChrEditBinding;

import com.fentavex.fentavex3free.R;

import java.util.Objects;

/**
 * Edits one character of a script: name, colour, self and rec flags, voice, pitch and speed.
 * The intent carries the script id (objectIdKey) and the character id (objectId2Key).
 */
public class ChrEditActivity extends BaseActivity
        implements ScriptLineView, ColorPickerDialog.ColorSelectedListener, VoiceChooserFragment.OnVoiceChangedListener {

    ScriptScreen presenter;
    ChrEditBinding binding;
    private int color;
    private boolean colorReadOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FentavexUtil.instance.writeTrace("onCreate entered");
        MyApp.instance.launch();
        // This is a single shared instance; the screen ties itself to it in onResume and releases
        // it in onPause.
        presenter = ChrEditPresenter.instance;

        binding = ChrEditBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        AppHelper.disablePermanentMenuKey(this);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        binding.chrShortName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed here and compared trimmed in setCharacterData, so a name
                // echoed back by the presenter skips setText, which would fire this watcher again.
                presenter.setName(editable.toString().trim());
            }
        });
        // The self box drives setHidden and the rec box drives setEnabled. The editor test expects
        // these to be stored as the hidden and enabled flags.
        binding.chrSelf.setOnCheckedChangeListener((button, checked) -> presenter.setHidden(checked));
        binding.showRecBtn.setOnCheckedChangeListener((button, checked) -> presenter.setEnabled(checked));
        // fromUser is not checked, so values set by code are sent on as well. The float is
        // truncated, so 1200.0 becomes 1200.
        binding.voicePitch.addOnChangeListener((slider, value, fromUser) -> presenter.setPitch((int) value));
        binding.voiceSpeed.addOnChangeListener((slider, value, fromUser) -> presenter.setSpeed((int) value));
        binding.voiceName.setOnClickListener(v -> presenter.onVoiceClick());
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
    protected void onResume() {
        super.onResume();
        // Both ids are read again on every resume, so coming back from another screen opens the
        // character afresh.
        int scriptId = AppHelper.instance.getRequiredIntExtra(getIntent(), AppHelper.instance.objectIdKey);
        int chrId = AppHelper.instance.getRequiredIntExtra(getIntent(), AppHelper.instance.objectId2Key);
        presenter.openCharacter(this, scriptId, chrId);
    }

    @Override
    public void onPause() {
        presenter.detach();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The presenter keeps the screen open while the name is empty or taken.
        if (!presenter.onExitRequested())
            return;
        super.onBackPressed();
        // Applied after finishing starts, so the close uses the slide-out animation instead of the
        // default one.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onChrColorClick(View v) {
        // colorReadOnly comes from the last setCharacterData call. While it is true, taps open no
        // picker; otherwise the picker starts at the current colour.
        if (!colorReadOnly)
            new ColorPickerDialog(this, color).show();
    }

    public void onPlayClick(View v) {
        presenter.onPlayClick();
    }

    public void onBtnProClick(View v) {
        presenter.onProClick();
    }

    @Override
    public void onColorSelected(int color) {
        // Kept so the next picker opens at this colour. The swatch is painted here at once rather
        // than waiting for the presenter.
        this.color = color;
        binding.chrColor.setBackgroundColor(color);
        presenter.setColor(color);
    }

    @Override
    public void onVoiceSelected(SpeechSynthesizer.Voice2 voice) {
        presenter.onVoiceChanged(voice);
    }

    @Override
    public void showError(String message) {
        postToDecorView(() -> binding.chrShortName.setError(message));
    }

    @Override
    public void setCharacterData(String name, int color, boolean colorReadOnly, boolean self,
                                 boolean nameReadOnly, boolean proMode,
                                 SpeechSynthesizer.Voice2 voice, int pitch, int speed, boolean showRec) {
        postToDecorView(() -> {
            this.color = color;
            this.colorReadOnly = colorReadOnly;
            // Compared trimmed, so a trailing space being typed is not wiped out.
            if (!name.equals(binding.chrShortName.getText().toString().trim()))
                binding.chrShortName.setText(name);
            binding.chrShortName.setEnabled(!nameReadOnly);
            binding.chrColor.setBackgroundColor(color);
            binding.chrSelf.setChecked(self);
            binding.showRecBtn.setChecked(showRec);
            // voice is dereferenced here, so the presenter must pass a non-null voice.
            binding.voiceName.setText(voice.displayName);
            binding.voicePitch.setValue(pitch);
            binding.voiceSpeed.setValue(speed);
            binding.proInclude.button.setVisibility(proMode ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void showVoicePicker(SpeechSynthesizer.Voice2 voice) {
        Bundle bundle = new Bundle();
        // The current voice code goes under objectIdKey for the chooser to read. The fragment tag
        // lets later lookups, such as the tests', find it.
        bundle.putString(AppHelper.instance.objectIdKey, voice.voiceCode);
        DialogFragment dialog = new VoiceChooserFragment();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "voiceChooserFragment");
    }
}
