package com.stringee.exception;

/**
 * An error code and its message, as reported to listeners and callbacks.
 */
public class StringeeError {
    /**
     * Both fields are fixed when the error is made.
     */
    private final int code;
    private final String message;

    public StringeeError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
