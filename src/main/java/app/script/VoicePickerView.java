/*
 * Picker opened from a PromptView for one character id, listing VoiceEntry voices.
 */
package app.script;

public interface VoicePickerView extends ScriptPresenter {
	public void open(PromptView parentView, int chrId);
	void selectVoice(VoiceEntry voice);
	void refresh();
	VoiceEntry[] getVoices();
	void showMessage(String message);
}
