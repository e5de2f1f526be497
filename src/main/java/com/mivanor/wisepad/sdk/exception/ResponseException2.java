package com.mivanor.wisepad.sdk.exception;

/**
 * A {@link ResponseException} for a transaction reply the gateway itself marks as failed or
 * declined ("false" prefix, missing or bad result fields); callers catch it before
 * ResponseException.
 */
public class ResponseException2 extends ResponseException {
    /**
     * Adds no state. Only the type sets it apart, so the order of the catch clauses decides which
     * handler runs.
     */
    public ResponseException2(String msg, int errorNo, String errorCode) {
        super(msg, errorNo, errorCode);
    }
}
