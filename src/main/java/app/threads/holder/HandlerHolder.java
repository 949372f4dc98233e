package app.threads.holder;

import android.os.Handler;
import android.os.Looper;

public class HandlerHolder<T> {

    private T value;
    private Handler handler;

    /**
     * Configure value and its handler
     * @param value holding object
     * @param handler handler associated with this value
     */
    public HandlerHolder(T value, Handler handler) {
        this.value = value;
        this.handler = handler;
    }

    /**
     * Set handler of this value (later) upon the setting of this holder
     * @param handler associated handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * @return {@link T} holding value
     */
    public T getValue() {
        return value;
    }

    /**
     * @return {@link Handler} associated to the returned value
     */
    public Handler getHandler() {
        // When no handler is set, this falls back to a main-looper handler, so callers never get
        // null. Each such call creates a new Handler.
        return handler == null ? (new Handler(Looper.getMainLooper()) ) : handler;
    }
}
