/*
 * Presents one character of a script for editing and writes the edits back to the script.
 * openCharacter attaches the view, waits for the script player from ChrPrefs and then requests the
 * script, and a ScriptLoadListener delivers it. That listener stores the script, loads the
 * character and fills the view. The setters change only a cloned working copy. onExitRequested
 * validates the name and saves any difference into the script through updateChr, and detach saves
 * the whole script asynchronously. openCharacter must run first, because most handlers dereference
 * working and script, which stay null until the load finishes.
 */
package app.script;

import com.fentavex.fentavex3free.R;

public class ChrEditPresenter extends BasePresenter implements ScriptScreen {

    public static ChrEditPresenter instance;

    /**
     * Set by ScriptLoadListener once loading finishes; null until then, which onExitRequested and
     * detach treat as "nothing loaded yet".
     */
    UIScript script;
    /**
     * The character record as it sits in the script, kept unchanged so saveChanges can tell
     * whether anything was edited and can locate the record again.
     */
    private UIScript.ScriptCharacter original;
    /**
     * Clone of original that every setter edits; its values reach the script only through
     * saveChanges.
     */
    private UIScript.ScriptCharacter working;

    private ScriptLineView getView() { return (ScriptLineView)view;}

    /**
     * Pushes the working copy's values into the view, so call it after loadCharacter and after any
     * change the presenter makes itself, such as a voice change.
     */
    final void updateView() {
        ScriptLineView v = getView();
        String name = working.name;
        int color = working.color;
        // System characters (chrId below 1000) get a read-only name and color.
        boolean nameReadOnly = working.chrId < 1000;
        boolean nameHidden = working.hidden;
        boolean colorReadOnly = (working.chrId < 1000);
        // proMode is the inverse of the license check: it is true for unlicensed users.
        boolean proMode = !LicenseManager.instance.isLicensed();
        SpeechSynthesizer.Voice2 voice = working.getVoice();
        v.setCharacterData(name, color, colorReadOnly, nameHidden, nameReadOnly, proMode, voice, working.pitch, working.speed, working.enabled);
    }

    /**
     * Speaks a fixed sample sentence with the working copy's voice, pitch and speed, so unsaved
     * edits are heard.
     */
    private void playVoice() {
        String s = ResourceProvider.instance.getString3(R.string.chr_edit_play_voice_text);
        SpeechSynthesizer.current.speakSegments(working, s, Boolean.TRUE, null);
    }

    /**
     * Compares the working copy with original field by field and calls updateChr only when at
     * least one of color, name, hidden, localizedNames, pitch, speed or enabled differs; chrId is
     * not compared because nothing here changes it.
     */
    private void saveChanges() {
        FentavexUtil.instance.writeTrace("entered");

        // Leave the chr record as is if no change was made
        if (      working.color == original.color
            &&    working.name.equals(original.name)
            &&    working.hidden == original.hidden
            &&    working.localizedNames.equals(original.localizedNames)
            &&    working.pitch == original.pitch
            &&    working.speed == original.speed
            &&    working.enabled == original.enabled) return;

        // Update the chr record
        int chrIndex = script.indexOfChr(original);
        script.updateChr(chrIndex, working.name, working.color, working.localizedNames, working.pitch, working.speed, working.hidden, working.enabled, null);
    }

    /**
     * Needs script to be set already, since it reads the record at chrIndex; a
     * CloneNotSupportedException is rethrown unchecked.
     */
    final void loadCharacter(int chrIndex) {
        original = script.getChr(chrIndex);
        try {
            working = original.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false and shows an error in the view when the working name is empty or
     * isChrNameTaken reports it, so callers must stop the save on false.
     */
    private boolean validateName() {
        FentavexUtil.instance.writeTrace("entered");

        // Validate that a name was entered
        if (working.name.equals("")) {
            getView().showError(ResourceProvider.instance.getString3(R.string.chr_edit_name_empty));
            return false;
        }

        // Validate that the name is unique
        if (script.isChrNameTaken(working.name, original)) {
            getView().showError(ResourceProvider.instance.getString3(R.string.chr_edit_name_exists));
            return false;
        }
        return true;
    }

    @Override public void setHidden(boolean hidden) {working.hidden = hidden;}
    @Override public void setName(String name) {working.name = name;}
    @Override public void onProClick() {
        FentavexUtil.instance.writeTrace("ChrEditPresenter.handleBtnProClick Entered");
        view.showProOffer();
    }
    @Override public void onPlayClick() {
        FentavexUtil.instance.writeTrace("ChrEditPresenter.handleBtnPlayClick Entered");
        playVoice();
    }
    @Override public void onVoiceChanged(SpeechSynthesizer.Voice2 voice) {
        FentavexUtil.instance.writeTrace("ChrEditPresenter.handleVoiceChanged Entered");
        working.localizedNames.setLocalized(voice.voiceCode);
        // Changing the voice resets pitch and speed to the middle of their ranges: base plus half
        // the spread.
        working.pitch = (SpeechSynthesizer.PITCH_SPREAD / 2) + SpeechSynthesizer.PITCH_BASE;
        working.speed = (SpeechSynthesizer.SPEED_SPREAD /2 ) + SpeechSynthesizer.SPEED_BASE;
        // The sample plays before the view refreshes, with the new voice and the reset pitch and
        // speed.
        playVoice();
        updateView();
    }
    /**
     * Saving here covers the whole script, so edits already written by saveChanges are persisted
     * when the screen detaches.
     */
    @Override public synchronized void detach() {
        if (script != null) script.saveAsync(null);
        super.detach();
    }
    /**
     * Synchronized on the presenter, as ScriptLoadListener is, so an exit cannot interleave with
     * the script being stored and the character loaded.
     */
    @Override public synchronized boolean onExitRequested() {
        FentavexUtil.instance.writeTrace("ChrEditPresenter.handleScreenExitRequested Entered");
        // With no script loaded there is nothing to validate or save, so the screen may close.
        if (script == null) return true;
        // Returning false keeps the screen open with the error shown, and nothing is saved.
        if (!validateName()) return false;
        saveChanges();
        return true;
    }
    /**
     * Two asynchronous steps follow: first the script player is obtained, then the script is
     * requested, and a waiting message is shown during each.
     */
    @Override public void openCharacter(ScriptLineView scriptView, int scriptTitleId, int chrIndex) {
        super.attachView(scriptView);
        showWaiting(ResourceProvider.instance.getString3(R.string.script_player_init_progress_message));
        ChrPrefs.instance.getScriptPlayer(msg -> {
            // The callback may arrive after the screen detached; in that case it does nothing.
            if (view == null) return;
            hideWaiting();
            // A null msg.obj is the failure signal; the dialog's callback finishes the screen if
            // it is still attached.
            if (msg.obj == null) {
                String text = ResourceProvider.instance.getString3(R.string.script_player_dialog_init_failed);
                showDialog(R.string.line_play_title, text, dialog -> {
                    ScreenView view = this.view;
                    if (view != null) view.finish();
                });
                return;
            }
            showWaiting(ResourceProvider.instance.getString3(R.string.uiscript_loading_script));
            // chrIndex travels in the listener, which loads that character once the script
            // arrives.
            UIScript.requestScript(scriptTitleId, new ScriptLoadListener(this, chrIndex));
        });
    }

    @Override public void setPitch(int pitch) {working.pitch = pitch;}
    @Override public void onVoiceClick() {
        FentavexUtil.instance.writeTrace("ChrEditPresenter.handleVoiceClick Entered");
        // Unlicensed users get the upgrade offer instead of the voice picker.
        if (LicenseManager.instance.isLicensed()) {
            getView().showVoicePicker(working.getVoice());
        } else {
            view.showProOffer();
        }
    }
    @Override public void setSpeed(int speed) {working.speed = speed;}
    @Override public void setColor(int color) {
        FentavexUtil.instance.writeTrace("ChrEditPresenter.handleColorChanged Entered");
        working.color = color;
    }
    @Override public void setEnabled(boolean enabled) {
        working.enabled = enabled;
    }
}
