package com.mivanor.wisepad.sdk.exception;

/**
 * Raised when building or sending a request fails, or when the gateway's reply cannot be
 * decrypted or parsed; usually carries the stack trace of the underlying failure.
 */
public class ResponseException extends SdkException {
    /**
     * Requests that catch this copy getErrorNo, getErrorCode and getMessage into the failed
     * response's error number, error code and failure reason.
     */
    public ResponseException(String msg, int errorNo, String errorCode) {
        super(msg, errorNo, errorCode);
    }

    /** Attaches the captured stack trace (same as setExceptionStackTrace). */
    public void setExceptionTrace(String trace) {
        setExceptionStackTrace(trace);
    }

    /** Attaches the captured stack trace (same as setExceptionStackTrace). */
    public void setDetails(String details) {
        setExceptionStackTrace(details);
    }
}
