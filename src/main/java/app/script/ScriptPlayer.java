/*
 * Plays a UIScript line by line through two message queues. The player's own queue handles
 * advancing to the next line and waiting for a prompt, while LinePlayer's queue runs the per-line
 * steps and, when a line ends, posts MSG_ADVANCE back to the player. Each run carries a runNo;
 * cancel, scheduleStep and the prompt calls raise it, so any queued or delayed message of an older
 * run is dropped. Status changes reach the Listener as fresh PlayerState objects. setUiScript must
 * be called before playFromLine, which requires a script.
 */
package app.script;

import java.util.concurrent.atomic.AtomicBoolean;

public class ScriptPlayer {
    // messages handled by the player
    private static final int MSG_WAIT_FOR_PROMPT = 201;
    private static final int MSG_ADVANCE = 202;
    // steps handled by the line player
    private static final int MSG_INTRO = 301;
    private static final int MSG_START_PROMPT = 302;
    private static final int MSG_CHECK_PROMPT = 303;
    private static final int MSG_CHECK_STEP = 304;
    private static final int MSG_DONE = 305;
    private static final int MSG_TIMED_PAUSE = 306;
    private static final int MSG_SPEAK = 307;
    private static final int MSG_LINE_DONE = 308;
    // line types
    private static final int PID_MARK_SCENE = 998;
    /**
     * Matched against each line's getType(); scene marks bound a scene for repeat and
     * findPrevLine, and notes lines may be skipped.
     */
    private static final int PID_NOTES_LINE = 999;

    UIScript uiScript = null;
    Listener listener = null;
    PlayerState.Status status = PlayerState.Status.IDLE;
    /**
     * Index into uiScript.lines of the line being played; setUiScript and advance keep it within
     * the list.
     */
    int lineNo;
    /**
     * Non-zero only while the status is WAITING_FOR_PROMPT.
     */
    int promptLength;
    LinePlayer linePlayer = new LinePlayer();
    /**
     * Line number at the last notification; together with status it suppresses repeated
     * notifications.
     */
    int lastLineNo = 0;

    MessageQueue handler = new MessageQueue(new MessageQueue.MessageHandler() {
        @Override
        public void handleMessage(MessageQueue.Message msg) {
            switch (msg.what) {
                case MSG_WAIT_FOR_PROMPT:
                    // arg1 is the prompt length, which handleDone fills from its own arg2.
                    waitForPrompt(msg.arg1);
                    break;
                case MSG_ADVANCE:
                    // An advance of a stopped or restarted run is dropped.
                    if (msg.arg1 == linePlayer.runNo) advance();
                    break;
                default:
                    FentavexUtil.instance.require(false, "ScriptPlayer.scriptPlayerHandler unexpected msg.what: " + msg.what);
            }
        }
    });

    public UIScript getUiScript() {
        return uiScript;
    }

    void waitForPrompt(int promptLength) {
        setStatusWithPrompt(PlayerState.Status.WAITING_FOR_PROMPT, promptLength);
    }

    /**
     * Chooses the next line after one finishes. With 5 lines and lineNo 4: repeatScene jumps back
     * to the previous scene mark and replays it with the intro beep; otherwise repeatScript
     * restarts at 0 with the intro; otherwise lineNo becomes -1, which is then turned back into 4
     * with IDLE status. With lineNo 2 and no repeat, lineNo becomes 3 and the line starts without
     * intro. repeatScene also fires when the next line is a scene mark.
     */
    void advance() {
        if (AppPreferences.instance.repeatScene && (lineNo + 1 >= uiScript.lines.size() || uiScript.lines.get(lineNo + 1).getType() == PID_MARK_SCENE)) {
            // repeat scene, with intro
            lineNo = findPrevLine(lineNo);
            linePlayer.scheduleStep(true);
        } else if (AppPreferences.instance.repeatScript && (lineNo + 1 >= uiScript.lines.size())) {
            // repeat script from the first line, with intro
            lineNo = 0;
            linePlayer.scheduleStep(true);
        } else if (lineNo > uiScript.lines.size() - 2) {
            lineNo = -1;
        } else {
            lineNo += 1;
            linePlayer.start();
        }
        if (lineNo == -1) { // last line
            lineNo = uiScript.lines.size() - 1;
            setStatus(PlayerState.Status.IDLE);
        } else {
            setStatus(PlayerState.Status.STARTING_LINE);
        }
    }
    /**
     * Cancels any run, then starts the given line without intro; startAt should lie in 0..size-1,
     * and values outside that range are reported through require calls.
     */
    public void playFromLine(int startAt) {

        if (uiScript == null ) {
            FentavexUtil.instance.require(false, "ScriptPlayer.playFromLine called when uiScript not set");
        }

        // Cancel before changing lineNo so queued steps of the old run fail the runNo check and
        // are dropped.
        linePlayer.cancel();

        if (startAt < 0) {
            FentavexUtil.instance.requireWithId(false, "ScriptPlayer.playFromLine lineNo < 0:" + startAt, uiScript.info.scriptId);
        }
        if (startAt > uiScript.lines.size()-1) {
            FentavexUtil.instance.requireWithId(false, "ScriptPlayer.playFromLine lineNo > uiScript.lines.size()-1:" + startAt + " size:" + uiScript.lines.size(), uiScript.info.scriptId);
        }

        lineNo = startAt;

        // Status is set before the run starts, so the listener sees STARTING_LINE for the new line
        // first.
        setStatus(PlayerState.Status.STARTING_LINE);
        linePlayer.start();
    }

    public PlayerState getState() {
        // A new snapshot on each call, so listeners keep values the player no longer changes.
        return new PlayerState(status, lineNo, promptLength);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void notifyListener() {
        if (listener != null) {
            listener.onStateChanged(getState());
        }
    }

    public void setUiScript(UIScript uiScript) {
        linePlayer.cancel();
        // Reloading the same script id keeps the position, clamped to the new length: e.g. lineNo
        // 15 with 10 lines gives 9, and an empty script gives 0. Any other script starts at 0.
        if (this.uiScript != null && uiScript != null && uiScript.info.scriptId == this.uiScript.info.scriptId) {
            lineNo = Math.max(0, Math.min(lineNo, uiScript.lines.size() - 1));
        } else {
            lineNo = 0;
        }
        this.uiScript = uiScript;
    }

    public void stop() {
        linePlayer.cancel();
        setStatus(PlayerState.Status.IDLE);
    }

    /**
     * Searches backwards from the line before fromPosition for a scene mark and returns its index,
     * or 0 when none is found; e.g. with marks at 0 and 6, from 9 it returns 6 and from 6 it
     * returns 0.
     */
    private int findPrevLine(int fromPosition) {
        for (int i = fromPosition - 1; i >= 0; i -= 1) {
            if (uiScript.lines.get(i).getType() == PID_MARK_SCENE) {
                return i;
            }
        }
        return 0;
    }

    void setStatus(PlayerState.Status newStatus) {
        setStatusWithPrompt(newStatus, 0);
    }

    /**
     * Notifies only when the status or line differs from the last notification, so a new prompt
     * length with the same status and line is not reported.
     */
    void setStatusWithPrompt(PlayerState.Status newStatus, int newPromptLength) {
        if (newStatus == status && lineNo == lastLineNo) {
            return;
        }
        status = newStatus;
        promptLength = (newStatus == PlayerState.Status.WAITING_FOR_PROMPT) ? newPromptLength : 0;
        lastLineNo = lineNo;
        notifyListener();
    }

    /**
     * Meant for when the line player is at the DONE step; it then replays the line with a timed
     * pause of the given seconds.
     */
    public void doPrompt(int seconds) {
        setStatus(PlayerState.Status.STARTING_LINE);
        linePlayer.doPrompt(seconds);
    }

    public void playPrompt() {
        linePlayer.doPromptPlay();
    }

    /**
     * Step machine for one line: optional INTRO, START_PROMPT, CHECK_PROMPT, CHECK_STEP, DONE,
     * then either a wait for the prompt or SPEAK, then LINE_DONE. Every message carries runNo
     * in arg1, so raising runNo makes all queued and delayed messages of an earlier run stale.
     */
    class LinePlayer {
        /**
         * Last step handled; -1 before any step and after LINE_DONE. doPrompt and doPromptPlay
         * accept only MSG_DONE.
         */
        int step = -1;
        int runNo = 1;
        UIScript.ScriptLine line;
        UIScript.ScriptCharacter lineStyle;

        MessageQueue handler; {
            handler = new MessageQueue(new MessageQueue.MessageHandler() {
                @Override
                public void handleMessage(MessageQueue.Message msg) {
                    // ignore messages of a superseded or cancelled run
                    if (msg.arg1 != runNo) {
                        return;
                    }

                    ScriptPlayer player = player();
                    // The line is looked up from the player's lineNo on every step, so each step
                    // acts on whatever line is current.
                    line = player.uiScript.lines.get(player.lineNo);
                    lineStyle = line.getChr();
                    step = msg.what;

                    switch (step) {
                        case MSG_START_PROMPT:
                            handleStartPrompt(msg);
                            break;
                        case MSG_DONE:
                            handleDone(msg);
                            break;
                        case MSG_SPEAK:
                            handleSpeak(msg);
                            break;
                        case MSG_TIMED_PAUSE:
                            handleTimedPause(msg);
                            break;
                        case MSG_INTRO:
                            handleIntro(msg);
                            break;
                        case MSG_CHECK_STEP:
                            handleCheckStep(msg);
                            break;
                        case MSG_CHECK_PROMPT:
                            handleCheckPrompt(msg);
                            break;
                        case MSG_LINE_DONE:
                            // line finished: let the player advance
                            step = -1;
                            // The advance carries the same runNo, which the player's handler
                            // checks before moving on.
                            player().handler.enqueue(new MessageQueue.Message(MSG_ADVANCE, runNo, 0));
                            break;
                        default:
                            FentavexUtil.instance.require(false, "Invalid step in ScriptPlayer.handler: " + step);
                            break;
                    }
                }
            });
        }

        /**
         * On a self line with selfLineBeepAlways, plays the self-line beep and waits 1000 ms before
         * the next step; otherwise continues at once.
         */
        void handleCheckPrompt(MessageQueue.Message msg) {
            int delay = 0;
            if (AppPreferences.instance.selfLineBeepAlways && line.getChr().hidden) {
                SpeechSynthesizer.current.playSelfLineBeep();
                delay = 1000;
            }
            handler.sendDelayed(new MessageQueue.Message(MSG_CHECK_STEP, msg.arg1, 0), delay);
        }

        /**
         * Skips notes lines unless notes lines are always to be spoken.
         */
        void handleStartPrompt(MessageQueue.Message msg) {
            boolean isNotesLine = line.getType() == PID_NOTES_LINE && !(AppPreferences.instance.notesLineSpeakAlways);
            handler.enqueue(new MessageQueue.Message(isNotesLine ? MSG_LINE_DONE : MSG_CHECK_PROMPT,msg.arg1, 0));
        }

        /**
         * Plays the intro beep, then waits 2000 ms before starting the line.
         */
        void handleIntro(MessageQueue.Message msg) {
            SpeechSynthesizer.current.playIntroBeep();
            handler.sendDelayed(new MessageQueue.Message(MSG_START_PROMPT, msg.arg1, 0), 2000);
        }

        void handleCheckStep(MessageQueue.Message msg) {
            // Captured so DONE carries this run's number; if runNo moved on meanwhile, DONE is
            // dropped.
            final int arg = msg.arg1;
            // When set for a hidden line, the line is spoken first and DONE is queued only when
            // the callback reports what 1; other callback messages are ignored.
            if (AppPreferences.instance.speakAfterPause && line.getChr().hidden) {
                SpeechSynthesizer.current.speak(line, lineStyle, Boolean.FALSE, new MessageQueue.MessageHandler() {
                    @Override
                    public void handleMessage(MessageQueue.Message msg1) {
                        if (msg1.what == 1) {
                            handler.enqueue(new MessageQueue.Message(MSG_DONE, arg, 0));
                        }
                    }
                });
            } else {
                handler.enqueue(new MessageQueue.Message(MSG_DONE, arg, 0));
            }
        }

        public void start() {
            scheduleStep(false);
        }

        /**
         * runNo is raised before enqueueing, so only the new first step is current.
         */
        public void scheduleStep(boolean intro) {
            runNo += 1;
            SpeechSynthesizer.current.acquireWakeLock();
            handler.enqueue(new MessageQueue.Message(intro ? MSG_INTRO : MSG_START_PROMPT, runNo, 0));
        }

        /**
         * Raising runNo drops every pending step of the current run.
         */
        void cancel() {
            runNo += 1;
            SpeechSynthesizer.current.release();
        }

        final ScriptPlayer player() {
            return ScriptPlayer.this;
        }

        /**
         * Outside the DONE step the request is logged and the line is closed with LINE_DONE under
         * the current runNo. Otherwise runNo is raised so the pending step is dropped, and
         * TIMED_PAUSE carries the seconds in arg2.
         */
        public void doPrompt(int delayInSeconds) {
            if (step != MSG_DONE) {
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "ScriptPLayer.LinePlayer.doPrompt called when on invalid stepNo:" + step);
                handler.enqueue(new MessageQueue.Message(MSG_LINE_DONE, runNo, 0));
                return;
            }
            runNo += 1;
            handler.enqueue(new MessageQueue.Message(MSG_TIMED_PAUSE, runNo, delayInSeconds));
        }
        /**
         * Same guard as doPrompt; a valid call speaks the line straight away under a new runNo.
         */
        public void doPromptPlay() {
            if (step != MSG_DONE) {
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "ScriptPLayer.LinePlayer.doPromptPlay called when on invalid stepNo:" + step);
                handler.enqueue(new MessageQueue.Message(MSG_LINE_DONE, runNo, 0));
                return;
            }
            runNo += 1;
            handler.enqueue(new MessageQueue.Message(MSG_SPEAK, runNo, 0));
        }

        /**
         * With speakOnPlay on a hidden line, the player is asked to wait for a prompt whose length
         * is arg2: 0 on the first pass, or the seconds of a timed pause, e.g. doPrompt(5) leads to
         * a wait with prompt length 5. Otherwise the line is spoken.
         */
        void handleDone(MessageQueue.Message msg) {
            if (AppPreferences.instance.speakOnPlay && line.getChr().hidden) {
                player().handler.enqueue(new MessageQueue.Message(MSG_WAIT_FOR_PROMPT, msg.arg2, 0));
            } else {
                handler.enqueue(new MessageQueue.Message(MSG_SPEAK, msg.arg1, 0));
            }
        }

        /**
         * SPEAKING_LINE is reported even when a hidden line is skipped, because the status is set
         * before the check; only a callback with what 1 ends a spoken line.
         */
        void handleSpeak(MessageQueue.Message msg) {
            player().setStatus(PlayerState.Status.SPEAKING_LINE);
            final int arg = msg.arg1;
            if (line.getChr().hidden && !AppPreferences.instance.selfLineSpeak2Always) {
                handler.enqueue(new MessageQueue.Message(MSG_LINE_DONE, arg, 0));
            } else {
                SpeechSynthesizer.current.speak(line, lineStyle, Boolean.TRUE, new MessageQueue.MessageHandler() {
                    @Override
                    public void handleMessage(MessageQueue.Message msg1) {
                        if (msg1.what == 1) {
                            SpeechSynthesizer.callbackActive = 0;
                            handler.enqueue(new MessageQueue.Message(MSG_LINE_DONE, arg, 0));
                        }
                    }
                });
            }
        }

        // continues after the line was spoken or the timer ran out, whichever comes first
        void handleTimedPause(MessageQueue.Message msg) {
            // arg2 holds the pause in seconds and is passed on as DONE's arg2; the timer runs in
            // milliseconds, so 5 becomes 5000.
            final int delay = msg.arg2;
            final MessageQueue.Message next = new MessageQueue.Message(MSG_DONE, msg.arg1, delay);
            final AtomicBoolean continued = new AtomicBoolean(false);
            SpeechSynthesizer.UtteranceTask timerTask = new SpeechSynthesizer.UtteranceTask(new MessageQueue.MessageHandler() {
                @Override
                public void handleMessage(MessageQueue.Message msg1) {
                    // The shared flag lets only the first of timer and speech completion queue
                    // DONE.
                    if (msg1.what == 1 && continued.compareAndSet(false, true)) {
                        handler.enqueue(next);
                    }
                }
            });
            SpeechSynthesizer.current.speak(line, lineStyle, Boolean.TRUE, new MessageQueue.MessageHandler() {
                @Override
                public void handleMessage(MessageQueue.Message msg1) {
                    if (msg1.what == 1 && continued.compareAndSet(false, true)) {
                        // Speech finished first, so the pending timer is cancelled.
                        SpeechSynthesizer.utteranceTimer.cancelPending();
                        SpeechSynthesizer.callbackActive = 0;
                        handler.enqueue(next);
                    }
                }
            });
            SpeechSynthesizer.utteranceTimer.schedule(timerTask, delay * 1000);
        }
    }

    /**
     * Snapshot given to listeners; prevPromptLength carries the player's promptLength, which is
     * non-zero only while waiting for a prompt.
     */
    public static class PlayerState {
        public enum Status { STARTING_LINE, SPEAKING_LINE, WAITING_FOR_PROMPT, IDLE };

        public Status status = Status.IDLE;
        public int lineNo = 0;
        public int prevPromptLength = 0;

        PlayerState(Status s, int l, int p) {
            status  = s;
            lineNo = l;
            prevPromptLength = p;
        }

        @Override
        public String toString() {
            return "status:" + status + " lineNo:" + lineNo + " prevPromptLength:" + prevPromptLength;
        }
    }

    public interface Listener {
        void onStateChanged(PlayerState state);
    }
}
