/*
 * Delivers messages one by one to a handler on a dedicated background thread that starts in the
 * constructor. enqueue adds to a shared list and the thread's poll removes from its front, both
 * synchronized on the queue, so messages arrive in FIFO order. When the list is empty, the thread
 * sleeps 50 ms and polls again. sendDelayed defers enqueue through a Timer shared by all queues.
 */
package app.script;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MessageQueue {

    // Message Types Used by MessageQueue
    public static class Message {
        public int what;
        int arg1, arg2;
        public Object obj;
        public Message(Object obj) { this(0, 0, 0, obj);}
        /**
         * Copy constructor; the obj reference is shared, not duplicated.
         */
        public Message(Message m) { this(m.what, m.arg1, m.arg2, m.obj);}
        public Message(int what) { this(what, 0, 0, null);}
        public Message(int what, Object obj) { this(what, 0, 0, obj);}
        public Message(int what, int arg1, int arg2) { this(what, arg1, arg2, null);}
        public Message(int what, int arg1, int arg2, Object obj) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = obj;
        }

    }

    /**
     * Base handler whose handleMessage ignores every message; subclasses override it.
     */
    public static class MessageHandler {
        public void handleMessage(Message msg) {}
    }

    private ArrayList<Message> messages = new ArrayList<>();
    private Thread thread;
    private static Timer timer;

    /**
     * The worker thread starts at once and runs until it is interrupted during its idle sleep. A
     * null handler means messages are taken off the queue and dropped.
     */
    MessageQueue(MessageHandler handler) {
        thread = new Thread() {
            public void run() {
                while (true) {
                    Message msg = poll();
                    if (msg == null) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // Interruption is honoured only while idle; an interrupt during
                            // handling does not end the loop.
                            break;
                        }
                    } else {
                        // An exception from the handler is logged with its stack trace and message
                        // fields, and the loop moves on to the next message instead of ending the
                        // thread.
                        try {
                            if (handler != null) handler.handleMessage(msg);
                        } catch (Exception e) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            e.printStackTrace(new PrintStream(out));
                            String s = new String(out.toByteArray());
                            FentavexUtil.instance.addLogEntry(s);
                            FentavexUtil.instance.dumpDiagnostics(FentavexUtil.LogLevel.ERROR, "MyHandler.run Exception processing message. what:" + msg.what + " arg1:" + msg.arg1 + " arg2:" + msg.arg2 + " " + e.getMessage(), null);
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Removes and returns the oldest message, or null when the queue is empty.
     */
    private synchronized Message poll() {
        if (messages.size() == 0) return null;
        Message msg = messages.get(0);
        messages.remove(0);
        return msg;
    }

    synchronized void enqueue(Message msg) {
        messages.add(msg);
    }

    /** Send a message to self after a specified delay
     * @param msg message to be delivered
     * @param delay # of milliseconds to wait before delivery
     */
    synchronized void sendDelayed(Message msg, int delay) {
        // The static Timer is created the first time any queue needs it and is then reused. After
        // delay milliseconds the message joins the end of the queue, behind anything queued in the
        // meantime.
        if (timer == null) timer =  new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                enqueue(msg);
            }
        }, delay);
    }

}
