/*
 * Ties a BackgroundThread's lifetime to LiveData observers: the thread starts when the LiveData
 * gains its first active observer and stops when it has none left. On start the thread reports
 * back through onStarted, which publishes the running thread as the LiveData value.
 */
package app.threads;

import androidx.lifecycle.LiveData;

class BackgroundLiveData extends LiveData<BackgroundThread> implements BackgroundThread.StartListener {

    private boolean quitSafely = true;
    private BackgroundThread background;

    public BackgroundLiveData() {
        super();
        background = new BackgroundThread(this);
    }

    private void startThread() {
        background.start();
    }

    /**
     * The name only takes effect at the next start, because it is read when the HandlerThread is
     * created. quitSafely is read on every stop.
     */
    void configure(String threadName, boolean quitSafely) {
        this.quitSafely = quitSafely;
        this.background.setThreadName(threadName);
    }

    @Override
    protected void onActive() {
        super.onActive();
        startThread();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        stopThread();
    }

    void stopThread() {
        this.background.stop(quitSafely);
    }

    @Override
    public void onStarted(BackgroundThread thread) {
        // setValue must run on the main thread; here it is reached from onActive, which LiveData
        // calls on the main thread.
        this.setValue(thread);
    }
}
