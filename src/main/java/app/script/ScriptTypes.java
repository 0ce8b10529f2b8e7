package app.script;

import java.util.ArrayList;

/**
 * Constants, value types and view contracts shared by the script screens.
 */
public interface ScriptTypes {
    Float MAX_SCALE = 10.0F;
    /**
     * Default text scale, within the 10.0 maximum.
     */
    Float DEFAULT_SCALE = 3.0F;

    enum LineKind { SCENE, NOTES, NORMAL };
    enum AudioMode { notSet, idle, playing, recording }

    class StringPair {
        public String first;
        public String second;

        StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    class IdText {
        public int id;
        public String text;

        IdText(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    class LineSetting {
        public int id;
        public String name;
        public boolean checked;
        public boolean enabled;

        LineSetting(int id, String name, boolean checked, boolean enabled) {
            this.id = id;
            this.name = name;
            this.checked = checked;
            this.enabled = enabled;
        }
    }

    class LineInfo {
        public int id;
        public String text;
        public String speaker;
        public LineKind kind;
        public int chrId;
        public boolean playable;
        public int lineNo;
        public int number;
        public boolean hasTrack;
        public int duration;

        /**
         * Argument order differs from field order; lineNum goes to lineNo.
         */
        LineInfo(int id, LineKind kind, boolean playable, int lineNum,
                 int duration,
                 int chrId, String speaker, int number,
                 String text,
                 boolean hasTrack) {
            this.id = id;
            this.text = text;
            this.kind = kind;
            this.chrId = chrId;
            this.speaker = speaker;
            this.playable = playable;
            this.lineNo = lineNum;
            this.number = number;
            this.hasTrack = hasTrack;
            this.duration = duration;
        }
    }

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
        void clear();
        void setScriptInfo(String shortName, int creatorId, int collabId, String longName, boolean profilesAreSame);
        /**
         * The last five flags enable prev, next, landscape layout and the recenter button, and set
         * whether recenter is selected.
         */
        void setFlags(boolean lineIsSelected, boolean isPlaying, boolean speakOnPlay, boolean showPrompt,
                      boolean enablePrev, boolean enableNext,
                      boolean landscape, boolean recenterButtonEnablement, boolean recenterButtonSelection);
        void setBusy(boolean isbusy);
        void setCurrentLine(int pos);
        void setScrollPosition(int pos);
        void setTextScale(float scale);
        void setLineSettings(ArrayList<LineSetting> items);
        void setLineInfo(int lineIndex, LineInfo li);
        void setPlayPosition(int prevPromptLength);

        void setChangeListener(IntListener i);
    }

    interface IntListener {
        void onValue(int scaleValue);
    }

    interface PresenterView extends ListPresenter {
        void attach(ScriptView view, int scriptId);
        void handleRenumber();
        void handleChrAdd(IntListener listener);

        String validateNewChr(String proposedName, IntListener listener);

        void handleUndo(int commandsToUndo);

        boolean hasChanges();

        void handleRecVolume(int pos);

        void handleSelectionModeChanged();

        ArrayList<NamedValue>getNavItems();
        ArrayList<IdText> getChrList();

        void handleRecsDelete(int[] ints);
        void handleLinesDelete(int[] ints);

        void handleScriptDetailsEdited();
        void handleLinesAdd2(int scriptdId, int position);
        boolean handleLineSplit(int lineId, int pos, String splitText, int splitter);
        StringPair saveLineEdit(int lineId, int scriptId, String text, boolean autoTitle);
        void handleLineEdit(int lineId);
        void handleLinesAdd(int id);
        void handleRedo(int commandsToRedo);
        void handleBtnAdd();
        void recordLines(int scriptId, int lineId);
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
