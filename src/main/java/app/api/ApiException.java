package app.api;

/**
 * Exception carrying an API error code.
 */
public class ApiException extends Exception {

    /**
     * Error code reported by the API for this failure.
     */
    private int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
