package app.script;

// Editing modes
public enum EditMode {
    /**
     * ordinal() follows declaration order, so reordering changes stored ordinals.
     */
    Normal,
    Add,
    Choose
}
