/*
 * Delivers a gateway operation's parsed result, or an error code with its exception.
 */
package com.mirilin.lib.internal.gateway.operation;

public interface IOperationCallback<T> {

    public void onResult(T object);

    public void onError(int errorCode, Exception exception);

}
