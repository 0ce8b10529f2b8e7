/*
 * Screen view that can show entry data together with a message.
 */
package app.script;

public interface PromptView extends ScreenView {
	void showEntry(String fieldData, String message, boolean fixedFieldData);
}
