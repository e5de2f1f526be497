package com.mivanor.wisepad.sdk.exception;

/**
 * Raised before a request is sent when its arguments or state are unusable (empty session token
 * or reference id, no listener, too many duplicate transactions).
 */
public class WisepadException extends SdkException {
    /**
     * The request methods throw this synchronously, before anything is sent or posted to the
     * listener.
     */
    public WisepadException(String msg, int errorNo, String errorCode) {
        super(msg, errorNo, errorCode);
    }
}
