/*
 * Holder filled in a single step by setResponse; until that call the status is 0 and message and
 * data are null.
 */
package com.quavofen.nextenergy.jsonparser;

/**
 * A cloud reply's status and message with its typed data.
 */
public class CloudApiResponse<T> {
    private int status;
    private String message;
    private T data;

    public void setResponse(int status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
