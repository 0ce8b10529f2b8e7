/*
 * Three script view modes: scene, notes and normal.
 */
package app.script;

public enum ScriptViewMode {
    SCENE,
    NOTES,
    NORMAL
}
