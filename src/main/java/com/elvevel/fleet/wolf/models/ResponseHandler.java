package com.elvevel.fleet.wolf.models;

/**
 * The outcome of an HTTP request: the reply body on success, else the exception.
 */
public class ResponseHandler {
    private boolean success;
    private String message;
    private Exception exception;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
