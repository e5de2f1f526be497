package com.mivanor.wisepad.sdk.exception;

/**
 * A {@link ResponseException} for a login reply that the server marks as failed ("false" prefix)
 * or that lacks its message; callers catch it before ResponseException.
 */
public class ServerResponseException extends ResponseException {
    /**
     * Adds no state. A ResponseException handler placed before this one would take it as well.
     */
    public ServerResponseException(String msg, int errorNo, String errorCode) {
        super(msg, errorNo, errorCode);
    }
}
