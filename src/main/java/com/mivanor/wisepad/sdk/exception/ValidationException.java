package com.mivanor.wisepad.sdk.exception;

/**
 * A {@link WisepadException} for a sale input that fails validation (an invalid invoice number);
 * callers catch it before WisepadException.
 */
public class ValidationException extends WisepadException {
    /**
     * Adds no state. A WisepadException handler placed before this one would also catch it.
     */
    public ValidationException(String msg, int errorNo, String errorCode) {
        super(msg, errorNo, errorCode);
    }
}
