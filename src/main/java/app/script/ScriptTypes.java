/*
 * Shared value types and the contracts between a script editing screen's view and presenter. The
 * presenter hands the view holders with public fields (LineInfo, LineSetting, IdText, NamedValue,
 * StringPair), and ScriptView and PresenterView define the calls each side makes. Constructors are
 * package-private, so only app.script code creates these holders.
 */
package app.script;

import java.util.ArrayList;

public interface ScriptTypes {
    /**
     * Boxed Float constants; DEFAULT_SCALE is the scale ScriptLoader gives every parsed fragment.
     */
    Float MAX_SCALE = 10.0F;
    Float DEFAULT_SCALE = 3.0F;

    enum LineKind { SCENE, NOTES, NORMAL };
    enum AudioMode { notSet, idle, playing, recording }

    /**
     * Returned by saveLineEdit.
     */
    class StringPair {
        public String first;
        public String second;

        StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Returned as a list by getChrChoices.
     */
    class IdText {
        public int id;
        public String text;

        IdText(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * Passed to setChrButtons as a list and handed back to handleBtnChr for one entry.
     */
    class LineSetting {
        public int chrId;
        public String name;
        public boolean enabled;
        public boolean inRec;

        LineSetting(int chrId, String name, boolean enabled, boolean inRec) {
            this.chrId = chrId;
            this.name = name;
            this.enabled = enabled;
            this.inRec = inRec;
        }
    }

    /**
     * One row for setItems and updateItem; type holds a LineKind value.
     */
    class LineInfo {
        public int id;
        public LineKind type;
        public boolean hasRecording;
        public int textColor;
        public int fillColor;
        public int borderColor;
        public String text;
        public int chrColor;
        public String chrName;
        public boolean indented;

        LineInfo(int id, LineKind type, boolean hasRecording, int textColor, int fillColor, int borderColor,
                 String text, int chrColor, String chrName, boolean indented) {
            this.id = id;
            this.type = type;
            this.hasRecording = hasRecording;
            this.textColor = textColor;
            this.fillColor = fillColor;
            this.borderColor = borderColor;
            this.text = text;
            this.chrColor = chrColor;
            this.chrName = chrName;
            this.indented = indented;
        }
    }

    /**
     * The constructor takes value before name, the reverse of the field order. getNavItems returns
     * a list of these.
     */
    class NamedValue {
        public String name;
        public int value;
        NamedValue(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    interface ScriptView extends ListView2 {
        void setItems(ArrayList<LineInfo> items);
        void updateItem(int pos, LineInfo item);
        void setChrButtons(ArrayList<LineSetting> items);
        /**
         * In order: Pro button visible, play enabled, stop shown, character list enabled, recording,
         * navigation enabled, menu enabled, selection enabled, recentre button visible.
         */
        void setButtonStates(boolean proVisible, boolean playEnabled, boolean stopVisible, boolean chrListEnabled,
                             boolean recording, boolean navEnabled, boolean menuEnabled, boolean selectionEnabled,
                             boolean recentreVisible);
        void setRenumberEnabled(boolean enabled);
        void showRecVolume(float level);
        void showAmplitude(int amplitude);
        void onRecordingStopped();
        void showLineEditDialog(String title, int pos, int chrId, String text, boolean selectAll);
        void showLinesAddDialog(int pos);
        void showChrAddDialog(IntListener listener);
        void showScriptDetailsDialog(int scriptId);
    }

    /**
     * Single-int callback used by showChrAddDialog, handleChrAdd and validateNewChr.
     */
    interface IntListener {
        void onValue(int value);
    }

    interface PresenterView extends ListPresenter {
        void attach(ScriptView view, int scriptId);
        void handleRenumber();
        void handleChrAdd(IntListener listener);

        String validateNewChr(String proposedName, IntListener listener);

        void handleUndo(int commandsToUndo);

        boolean hasChanges();

        void handleRecVolume(int level);

        void handleSelectionModeChanged();

        ArrayList<NamedValue>getNavItems();
        ArrayList<IdText> getChrChoices();

        void handleRecsDelete(int[] positions);
        void handleLinesDelete(int[] positions);

        void handleScriptDetailsEdited();
        void handleLinesInsert(int pos, int count);
        boolean handleLineSplit(int pos, int chrId, String text, int cursorPos);
        StringPair saveLineEdit(int pos, int chrId, String text, boolean editNext);
        void handleLineEdit(int pos);
        void handleLinesAdd(int pos);
        void handleRedo(int commandsToRedo);
        void handleBtnAdd();
        void handlePause(int topItem, int itemOffset);
        void handleBtnPro();
        void handleBtnChr(LineSetting item);

        void handleScriptDetailsEdit(int scriptId);
        void handleNavigationItemActivated(int pos);

        void handleBtnPlay();
        void handleBtnPause();
        void handleBtnRecenter();

        String getLineTooltip(int item);

        void onScrollStarted();

    }
}
