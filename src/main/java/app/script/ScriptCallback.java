/*
 * A single-method callback that receives one MessageQueue.Message.
 */
package app.script;

public interface ScriptCallback {
    void onCallback(MessageQueue.Message message);
}
