/*
 * Receives an operation's outcome: either a typed result or an error with a numeric code.
 */
package app.api;

public interface ApiCallback<T> {

    void onSuccess(T result);

    void onError(Throwable error, int errorCode);

}
