/*
 * Drives the line-playback screen. It turns the loaded script's lines into LineItem rows for a
 * LineView, keeps one highlighted line, and forwards button presses to a ScriptPlayer whose state
 * reports move the highlight. attach must run first: it fetches the player asynchronously, then
 * requests the script, and the click handlers assume both are set. Big-button mode backs up five
 * playback preferences under keys ending in prefSuffix and restores them when the mode ends. The
 * highlight, audioMode, manualScroll and the last player state together decide which buttons
 * updateButtonStates enables.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;

public class LinePlayPresenter extends BaseListPresenter implements ScriptView {
    /**
     * Script id given to attach; used to request the script, to key the saved scroll position and
     * in failure reports.
     */
    int scriptId;
    UIScript script;
    /**
     * Null until the player request started in attach delivers a player.
     */
    ScriptPlayer player;
    /**
     * Index into script.lines of the highlighted line. The value -100 makes the next and prev
     * handlers return at once and makes setCurrentLine skip scrolling.
     */
    private int highlightPos;
    /**
     * Last state passed to onPlayerStateChanged. It is null until the first report, which
     * updateButtonStates and buildDisplayItem check for.
     */
    private ScriptPlayer.PlayerState playerState;
    /**
     * True once the user starts scrolling by hand; while set, setCurrentLine does not scroll to
     * the highlight. Navigation handlers and recentering clear it.
     */
    boolean manualScroll;
    /**
     * setAudioMode accepts only idle and playing; switching away from playing stops the player.
     */
    private TransportState audioMode = TransportState.idle;
    /**
     * Appended to a preference key to form its backup key, so key "k" is backed up under "kCopy"
     * by applyPref and read back by resetPref.
     */
    String prefSuffix = "Copy";
    public static LinePlayPresenter instance;

    /**
     * Casts the base class's view field; a view that is not a LineView fails with
     * ClassCastException.
     */
    final LineView view() { return (LineView) view; }

    @Override public void onNextClick() {
        // next line
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleBtnNext Entered");
        if (highlightPos == -100) return;
        manualScroll = false;
        int newPos = findNextPlayable(highlightPos);
        ++newPos; //start search with record following playable
        // Stops any current playback first, since setAudioMode only calls player.stop when leaving
        // playing. Going idle here also makes the later switch to playing a real change that
        // refreshes the buttons.
        setAudioMode(TransportState.idle);
        for (int ii = newPos; ii < script.lines.size(); ++ii) {
            UIScript.ScriptLine line = script.lines.get(ii);
            if (line.getChr().hidden) {
                showNotice(ResourceProvider.instance.getString3(R.string.line_play_toast_next_track));
                setAudioMode(TransportState.playing);
                player.playFromLine(findPrevPlayable(ii));
                return;
            }
        }
        // no next line--go to end
        setCurrentLine(Math.max(script.lines.size() - 1, 0));
        showNotice(ResourceProvider.instance.getString3(R.string.line_play_no_next_line_found));
    }

    /**
     * Valid only while the player waits for a prompt; any other status is logged as an error and
     * ignored.
     */
    @Override public void onPromptClick() {
        // play prompt
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleBtnPrompt entered");
        if (playerState.status != ScriptPlayer.PlayerState.Status.WAITING_FOR_PROMPT) {
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR,
                    "btnPromptOnClick called with invalid status:" + playerState.status);
            return;
        }
        // Requests a prompt two longer than the previous one, e.g. a previous length of 3 requests
        // 5.
        player.doPrompt(playerState.prevPromptLength + 2);
        showNotice(ResourceProvider.instance.getString3(R.string.line_play_toast_prompt));
    }

    /**
     * Activating the already highlighted line plays from it. Activating any other line stops
     * playback and only moves the highlight, so a second activation is needed to play.
     */
    @Override public void onItemActivated(int pos) {
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleLineActivated entered. pos:" + pos);
        manualScroll = false;
        if (pos == highlightPos) {
            setAudioMode(TransportState.playing);
            player.playFromLine(pos);
        } else {
            setAudioMode(TransportState.idle);
            player.stop();
            setCurrentLine(pos);
        }
    }

    @Override public void onBigButtonModeSelected() {
        // big button mode change
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleBigButtonMode Entered");
        // The stored value decides what happens. The ask value shows a dialog; otherwise
        // enterBigButtonMode runs with applyHideAndBeep true only for the change value, without
        // storing the choice again. Resource values are parsed as integers, so a non-numeric one
        // throws NumberFormatException.
        int mode = AppPreferences.instance.getInt((ResourceProvider.instance.getString3(R.string.pref_bigButtonChange_key)));
        if (mode == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_bigButtonChangeAsk))) {
            view().showBigButtonDialog();
        } else {
            enterBigButtonMode(mode == Integer.parseInt(ResourceProvider.instance.getString3(R.string.pref_bigButtonChangeChange)), false);
        }
    }

    @Override void moveItems(int posFrom, int posTo, int count) {
        // Lines cannot be reordered on this screen, so any move request throws.
        throw new RuntimeException("Attempt to move lines on LinePlay screen");
    }

    /**
     * Backed-up preferences are restored and reloaded before the mode flag is cleared, so
     * refreshLines rebuilds the rows after the reload.
     */
    @Override public void onNormalButtonModeSelected() {
        // restore from big button
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleNormalButtonMode Entered");
        restoreBigButtonPrefs();
        view.setOrientation(ScreenOrientation.unspecified);
        setBigButtonEnabled(false);
        refreshLines();
        updateButtonStates();
    }

    @Override public UndoStack getUndoStack() {
        // Null until the script has loaded.
        return script == null ? null : script.undoHistory;
    }

    /**
     * Enters big-button mode. When applyHideAndBeep is true, the current preferences are backed up
     * and overridden. The mode flag is set before refreshLines because isBigButtonMode reads it when
     * the buttons update.
     */
    @Override public void enterBigButtonMode(boolean applyHideAndBeep, boolean rememberChoice) {
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleBigButtonMode2 Entered");
        if (applyHideAndBeep) {
            applySelfLinePrefs();
        }
        // Storing the change or don't-change value means the next onBigButtonModeSelected no
        // longer shows the dialog.
        if (rememberChoice) {
            AppPreferences.instance.setInt(ResourceProvider.instance.getString3(R.string.pref_bigButtonChange_key),
                    applyHideAndBeep ?
                            ResourceProvider.instance.getString3(R.string.pref_bigButtonChangeChange) :
                            ResourceProvider.instance.getString3(R.string.pref_bigButtonChangeDontChange));
        }
        // Big-button mode locks portrait; onNormalButtonModeSelected sets the orientation back to
        // unspecified.
        view.setOrientation(ScreenOrientation.portrait);
        setBigButtonEnabled(true);
        refreshLines();
        updateButtonStates();
    }

    @Override public void onScriptDetailsEdit(int scriptId) {
        // script details edit
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleScriptDetailsEdit Entered");
        view().showScriptDetails(scriptId);
    }

    @Override public void onManualScrollStarted() {
        // manual scroll
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleManualScrollStarted Entered");
        // While manualScroll is set, player-driven highlight changes no longer scroll the list.
        // The flag is also passed to setButtonStates as its last argument.
        manualScroll = true;
        updateButtonStates();
    }

    @Override public void onPlayClick() {
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleBtnPlay entered posHighlight:" + highlightPos);
        // requireWithId reports a failure with the script id unless the highlight is a valid index
        // in a non-empty script.
        FentavexUtil.instance.requireWithId(highlightPos != -100 && script.lines.size() > 0 &&
                        highlightPos < script.lines.size(),
                "bntPlayOnClick Invalid pos:" + highlightPos + " size:" + script.lines.size(), scriptId);
        // While the player waits for a prompt, Play delivers the prompt instead of restarting the
        // line.
        if (playerState.status == ScriptPlayer.PlayerState.Status.WAITING_FOR_PROMPT) {
            player.playPrompt();
        } else {
            setAudioMode(TransportState.playing);
            player.playFromLine(highlightPos);
        }
    }

    /**
     * Rebuilds every row from the script and then the buttons; does nothing while no view is
     * attached.
     */
    void refreshLines() {
        if (view != null) {
            view().setItems(buildDisplayItems());
            updateButtonStates();
            updateButtons();
        }
    }

    @Override public void onNavigationItemActivated(int index) {
        // navigation item selected
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleNavigationItemActivated entered. pos:" + index);
        manualScroll = false;
        // index is a position in a freshly built navigation list, so it must match the list the
        // view showed.
        ListItem ni = getNavItems().get(index);
        setCurrentLine(ni.index);
    }

    /**
     * Overrides five playback preferences for big-button mode, each backed up first by applyPref.
     * It then marks the backup as saved so restoreBigButtonPrefs will undo it. Preferences are
     * reloaded only after all writes.
     */
    void applySelfLinePrefs() {
        applyPref(R.string.pref_selfLineBeep_key, R.string.pref_selfLineBeepNever);
        applyPref(R.string.pref_selfLineSpeak_key, R.string.pref_selfLineSpeakOnPlay);
        applyPref(R.string.pref_selfLineSpeak2_key, R.string.pref_selfLineSpeak2Never);
        applyPref(R.string.pref_notesLineSpeak_key, R.string.pref_notesLineSpeakNever);
        applyPref(R.string.pref_pausesSpeak_key, R.string.pref_pausesSpeakObserve);
        setPrefsSaved(true);
        AppPreferences.instance.loadPreferences();
    }

    @Override public void detach() {
        if (script != null) {
            // Starts an asynchronous save with no completion callback before the view is released.
            script.saveAsync(null);
        }
        super.detach();
    }

    /**
     * Both arguments are resource ids: the key's string names the preference and the value's
     * string is parsed as the new int. The current value is copied to the backup key first,
     * replacing any earlier backup.
     */
    void applyPref(int key, int value) {
        String key2 = ResourceProvider.instance.getString3(key);
        int oldVal = AppPreferences.instance.getInt(key2);
        AppPreferences.instance.putInt(key2 + prefSuffix, oldVal);
        key = Integer.parseInt(ResourceProvider.instance.getString3(value));
        AppPreferences.instance.putInt(key2, key);
    }

    @Override public void onPauseClick() {
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleBtnPause entered");
        // Going idle stops the player if it was playing.
        setAudioMode(TransportState.idle);
    }

    public void updateButtonStates() {
        if (view == null) return;
        // A line counts as selected only with no list selection active, a non-empty script and an
        // in-range highlight. The play and prompt flags require it, and hasScroll uses the same
        // selection and emptiness checks.
        boolean isLineSelected = !hasSelection() && !isScriptEmpty() && highlightPos >= 0 && highlightPos < script.lines.size();
        // Playing covers both STARTING_LINE and SPEAKING_LINE; the prompt button shows only for
        // WAITING_FOR_PROMPT.
        boolean isPlaying = isLineSelected && (playerState != null) &&
                (playerState.status == ScriptPlayer.PlayerState.Status.STARTING_LINE ||
                        playerState.status == ScriptPlayer.PlayerState.Status.SPEAKING_LINE);
        boolean playerPreferenceEnabled = AppPreferences.instance.speakOnPlay;
        boolean isPromptViewable = isLineSelected && (playerState != null) &&
                (playerState.status == ScriptPlayer.PlayerState.Status.WAITING_FOR_PROMPT);
        boolean hasScroll = !hasSelection() && !isScriptEmpty();
        // hasScroll fills three of the argument slots.
        view().setButtonStates(isLineSelected, isPlaying, playerPreferenceEnabled, isPromptViewable,
                hasScroll, hasScroll, isBigButtonMode(), hasScroll, manualScroll);
    }

    @Override public void savePosition(int topItem, int itemOffset) {
        // Saves the scroll position, highlight and manual-scroll flag for this script, then clears
        // the player's listener.
        ChrPrefs.instance.savePosition(scriptId, topItem, itemOffset, highlightPos, manualScroll);
        if (player != null) player.setListener(null);
    }

    @Override public ArrayList<ListItem> getNavItems() {
        ArrayList<ListItem> nivs = new ArrayList<>();
        Integer[] navLines = script.findSceneLines();
        if (navLines.length == 0 || navLines[0] != 0) {
            nivs.add(new ListItem(0, ResourceProvider.instance.getString3(R.string.line_play_nav_top)));
        }
        for (int index : navLines) {
            UIScript.ScriptLine line = script.lines.get(index);
            String desc = line.text;
            nivs.add(new ListItem(index, desc));
        }
        if (nivs.get(nivs.size() - 1).index < (script.lines.size() - 1)) {
            nivs.add(new ListItem(script.lines.size() - 1, ResourceProvider.instance.getString3(R.string.line_play_nav_bottom) ));
        }
        return nivs;
    }

    LineItem buildDisplayItem(int position) {
        UIScript.ScriptLine line = script.lines.get(position);
        // Line type 998 shows as a scene row, 999 as a notes row, anything else as a normal row.
        ScriptViewMode viewMode = (line.type == 998) ? ScriptViewMode.SCENE :
                (line.type == 999) ? ScriptViewMode.NOTES : ScriptViewMode.NORMAL;
        UIScript.CharacterData chr = line.getChr();
        Integer duration = line.getDuration();
        // A zero duration is treated the same as no duration.
        if (duration != null && duration == 0) duration = null;
        // Lines of characters that are not hidden are always playable. A hidden character's line
        // is never playable with selfLineHidden on, and always playable with selfLineAfterSpeak
        // off. Otherwise it is playable only before the highlight, or at the highlight during
        // SPEAKING_LINE when speakAfterPause is on.
        boolean playable = chr.hidden ?
                AppPreferences.instance.selfLineHidden ? false :
                !AppPreferences.instance.selfLineAfterSpeak ? true :
                position < highlightPos ? true :
                position > highlightPos ? false :
                !AppPreferences.instance.speakAfterPause ? false :
                playerState != null && playerState.status == ScriptPlayer.PlayerState.Status.SPEAKING_LINE :
                true;
        boolean highlighted = (position == highlightPos);

        int textColor = ResourceProvider.instance.getColor(ResourceProvider.ColorRole.textDefault);
        // With the light theme the character's color is used as the speaker text color.
        int speakerTextColor = (AppPreferences.instance.theme == AppPreferences.Theme.LIGHT) ? chr.color : textColor;
        int bgColor = (chr.hidden) ?
                ResourceProvider.instance.getColor(ResourceProvider.ColorRole.lineBgSelf) :
                withAlpha(chr.color);
        // The highlighted row's speaker area takes the speaker text color instead of the line
        // background.
        int speakerBgColor = highlighted ? speakerTextColor : bgColor;
        // Unplayable lines get text color 0, which as an ARGB int is fully transparent.
        int playedTextColor = (playable) ? textColor : 0;
        // Only the first line, and only if it is a scene line, is prefixed with the script name.
        String text = ((position == 0) && (viewMode == ScriptViewMode.SCENE) ? (script.info.name + "\n") : "") +
                line.text;
        return new LineItem(line.lineId, viewMode, playedTextColor, bgColor, speakerBgColor,
                text, speakerTextColor, (chr.chrId == 997 ? "" : chr.name),
                chr.hidden, duration);
    }

    @Override public String getHeaderText(int index) {
        // Returns an empty string for a missing or empty script or any out-of-range index.
        // Otherwise it returns the script name and the line's speaker on two lines.
        if ((script == null) || (script.lines.size() == 0) || (index < 0) || (index >= script.lines.size()))
            return "";
        UIScript.LineData line = script.lines.get(index);
        return script.info.name + "\n" + line.speaker;
    }

    ArrayList<LineItem> buildDisplayItems() {
        // Fails through require when no script is loaded. Items are built one per line in order,
        // so item positions equal line indices.
        FentavexUtil.instance.require(script != null, "LinePlayPresenter.getDisplayItems mUIScript is null");
        ArrayList<LineItem> result = new ArrayList<>();
        for (int ii = 0; ii < script.lines.size(); ++ii) {
            LineItem item = buildDisplayItem(ii);
            result.add(item);
        }
        return result;
    }

    int findNextPlayable(int index) {
        for (int ii = index + 1; ii < script.lines.size(); ++ii) {
            UIScript.ScriptLine line = script.lines.get(ii);
            if (line.getChr().chrId != 999 || AppPreferences.instance.repeatScene) {
                return ii;
            }
        }
        return index;
    }

    /**
     * Clears manual scrolling and scrolls back to the highlighted line.
     */
    @Override public void onRecenterClick() {
        // scroll button
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleBtnRecenter Entered");
        manualScroll = false;
        selectItem(highlightPos);
        updateButtonStates();
    }

    /**
     * Mirror of findNextPlayable searching backwards. It returns index unchanged when no earlier
     * line qualifies, e.g. findPrevPlayable(0) is 0.
     */
    int findPrevPlayable(int index) {
        for (int ii = index - 1; ii >= 0; --ii) {
            UIScript.ScriptLine line = script.lines.get(ii);
            if (line.getChr().chrId != 999 || AppPreferences.instance.repeatScene) {
                return ii;
            }
        }
        return index;
    }

    void onPlayerStateChanged(ScriptPlayer.PlayerState state) {
        playerState = state;
        FentavexUtil.instance.writeTrace("handleScriptPlayerState state:" + state + " pos:" + highlightPos);
        int viewLineNo = Math.min(state.lineNo, script.lines.size() - 1);
        // Only STARTING_LINE and SPEAKING_LINE move the highlight; other statuses only refresh the
        // buttons.
        switch (state.status) {
            case SPEAKING_LINE:
                setCurrentLine(viewLineNo);
                break;
            case STARTING_LINE:
                setCurrentLine(viewLineNo);
                break;
            default:
                break;
        }
        updateButtonStates();
    }

    void restoreBigButtonPrefs() {
        // Restores only when a backup was marked saved, so a second call changes nothing. Keys
        // without a backup are left as they are.
        if (AppPreferences.instance.getBoolean2(ResourceProvider.instance.getString3(R.string.pref_bigButtonModePrefsSaved), false)) {
            resetPref(R.string.pref_selfLineBeep_key);
            resetPref(R.string.pref_selfLineSpeak_key);
            resetPref(R.string.pref_selfLineSpeak2_key);
            resetPref(R.string.pref_notesLineSpeak_key);
            resetPref(R.string.pref_pausesSpeak_key);
            setPrefsSaved(false);
            AppPreferences.instance.loadPreferences();
        }
    }

    public boolean isScriptEmpty() {
        return (script == null || script.lines.size() == 0);
    }

    public void setAudioMode(TransportState newMode) {
        FentavexUtil.instance.writeTrace("setAudioMode Entered oldMode:" + audioMode + " newMode:" + newMode);
        // Setting the current mode again returns before any check or stop. Otherwise the new mode
        // must be idle or playing, and leaving playing stops the player.
        if (newMode == audioMode) return;
        FentavexUtil.instance.requireWithId(newMode == TransportState.playing || newMode == TransportState.idle,
                "LinePlayPresenter.setAudioMode invalid new mode:" + newMode, scriptId);
        switch (audioMode) {
            case playing:
                player.stop();
                break;
            case recording:
                FentavexUtil.instance.failWithId("LinePlayPresenter.setAudioMode invalid current mode:" + audioMode, scriptId);
            case idle:
        }
        audioMode = newMode;
        updateButtonStates();
        FentavexUtil.instance.writeTrace("setAudioMode Exited");
    }

    public void setCurrentLine(int lineNo) {
        // Rows are rebuilt before selecting, so the view already has the new highlight. Scrolling
        // is skipped for -100 or while manual scrolling is on.
        highlightPos = lineNo;
        refreshLines();
        if (highlightPos != -100 && !manualScroll) {
            selectItem(highlightPos);
        }
        updateButtonStates();
    }

    void setBigButtonEnabled(boolean isBigButton) {
        // Big-button state is kept as a preference; isBigButtonMode reads it back, defaulting to
        // false.
        AppPreferences.instance.putBoolean(ResourceProvider.instance.getString3(R.string.pref_bigButtonModeEnabled), isBigButton);
    }

    void setPrefsSaved(boolean val) {
        // Records whether applySelfLinePrefs left a backup for restoreBigButtonPrefs to restore.
        AppPreferences.instance.putBoolean(ResourceProvider.instance.getString3(R.string.pref_bigButtonModePrefsSaved), val);
    }

    @Override public boolean isBigButtonMode() {
        return AppPreferences.instance.getBoolean2(ResourceProvider.instance.getString3(R.string.pref_bigButtonModeEnabled), false);
    }

    void resetPref(int key) {
        // Copies the backup value back to the preference; the backup entry itself is left in
        // place.
        String key2 = ResourceProvider.instance.getString3(key);
        Integer val = AppPreferences.instance.getIntOrNull(key2 + prefSuffix);
        if (val != null) AppPreferences.instance.putInt(key2, val);
    }

    @Override public void onPrevClick() {
        // prev button
        FentavexUtil.instance.writeTrace("LinePlayPresenter.handleBtnPrev entered");
        if (highlightPos == -100) return;
        manualScroll = false;
        int newPos = highlightPos;
        --newPos; //start search with record preceeding the current
        setAudioMode(TransportState.idle);
        for (int ii = newPos; ii >= 0; --ii) {
            UIScript.ScriptLine line = script.lines.get(ii);
            if (line.getChr().hidden) {
                showNotice(ResourceProvider.instance.getString3(R.string.line_play_toast_prev_track));
                setAudioMode(TransportState.playing);
                player.playFromLine(findPrevPlayable(ii));
                return;
            }
        }
        // no previous line--go to start
        setCurrentLine(0);
        showNotice(ResourceProvider.instance.getString3(R.string.line_play_no_prev_line_found));
    }

    /**
     * The view is attached and the buttons refreshed before anything loads, so with no script
     * isScriptEmpty turns the line controls off. The player callback ignores its result if the
     * view was detached meanwhile. A null player shows a dialog that finishes the screen;
     * otherwise the script request goes to a LoadCallback.
     */
    @Override public void attach(LineView view, int scriptId) {
        super.attachView(view);
        this.scriptId = scriptId;
        updateButtonStates();
        view.showWaiting(ResourceProvider.instance.getString3(R.string.script_player_init_progress_message));
        ChrPrefs.instance.getScriptPlayer(message -> {
            if (this.view == null) return;
            hideWaiting();
            player = (ScriptPlayer) message.obj;
            if (player == null) {
                showDialog(R.string.line_play_title, ResourceProvider.instance.getString3(R.string.script_player_dialog_init_failed), result -> {
                    ScreenView sv = this.view;
                    if (sv != null) sv.finish();
                });
                return;
            }
            showWaiting(ResourceProvider.instance.getString3(R.string.uiscript_loading_script));
            UIScript.requestScript(scriptId, new LoadCallback(this));
        });
    }

    /**
     * Keeps the RGB bits and sets alpha to 0x66, e.g. 0xFF336699 becomes 0x66336699.
     */
    int withAlpha(int argb) { return (0x66000000 | (argb & 0x00ffffff)); }
}
