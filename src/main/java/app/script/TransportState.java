/*
 * Transport states: not set, idle, playing or recording.
 */
package app.script;

public enum TransportState {
    notSet,
    idle,
    playing,
    recording
}
