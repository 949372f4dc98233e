/*
 * Wraps an Android HandlerThread with start and stop methods that can be called repeatedly. start
 * creates and starts a thread only when none is running, builds a Handler on its looper and
 * notifies the StartListener. stop quits the thread and clears both fields, so a later start
 * creates a fresh thread. Both methods are synchronized on this object.
 */
package app.threads;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundThread {

    private String threadName;
    private HandlerThread thread;
    private Handler handler;
    private StartListener listener;

    public BackgroundThread(StartListener listener) {
        this.listener = listener;
    }

    void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public synchronized void start() {
        if (this.thread == null) {
            // A null threadName makes the Thread constructor throw NullPointerException, so
            // setThreadName must be called first.
            this.thread = new HandlerThread(this.threadName);
            this.thread.start();
            // getLooper blocks until the new thread has prepared its looper, so the handler is
            // ready before the listener is notified.
            this.handler = new Handler(thread.getLooper());
            if (listener != null) {
                listener.onStarted(this);
            }
        }
    }

    public synchronized void stop(boolean quitSafely) {
        if (this.thread != null) {
            if (quitSafely) {
                // quitSafely lets messages that are already due run first, while quit drops every
                // pending message.
                this.thread.quitSafely();
            } else {
                this.thread.quit();
            }
            this.thread = null;
            this.handler = null;
        }
    }

    /**
     * Not synchronized; returns null before start and after stop.
     */
    public Handler getHandler() {
        return this.handler;
    }

    public interface StartListener {
        void onStarted(BackgroundThread thread);
    }
}
