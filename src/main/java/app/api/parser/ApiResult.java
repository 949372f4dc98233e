/*
 * Plain holder for one parsed response: the status code and message from the envelope, plus the
 * typed payload produced by a parser's parseData.
 */
package app.api.parser;

/**
 * This class is the wrapper for API result.
 */
public class ApiResult<T> {

    private int status;
    private String message;
    private T data;

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(T data) {
        this.data = data;
    }
}
