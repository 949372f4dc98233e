package com.quavofen.nextenergy.jsonparser;

/**
 * Envelope of a cloud reply: the body's status and message, and the data a parser built from it.
 * Parsers fill the fields; callers read them through status() and message().
 */
public abstract class NDCloudResponse {
    public int status;
    public String message;

    public int status() {
        return status;
    }

    public String message() {
        return message;
    }

    public abstract <T> T getData();
}
