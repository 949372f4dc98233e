package app.callbacks;

/**
 * Callback that receives a value.
 * @param <T> The type of the received value.
 */
public interface ValueCallback<T> {

    void onValue(T value);
}
