package com.mivanor.wisepad.sdk.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the SDK's exceptions: a message plus the numeric error number and the error code text
 * that requests copy into the failed response, and an optional captured stack trace. Unchecked,
 * so a caller may catch a subtype around any request call whatever that call declares.
 */
public class SdkException extends RuntimeException {
    private final int errorNo;
    private final String errorCode;
    private String exceptionStackTrace;

    public SdkException(String msg, int errorNo, String errorCode) {
        super(msg);
        this.errorNo = errorNo;
        this.errorCode = errorCode;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The stack trace text attached by the code that raised this exception (usually the trace of
     * the failure it wraps); when none was attached, the trace of this exception itself.
     */
    public String getExceptionStackTrace() {
        // An attached trace takes precedence, so a wrapping exception reports the trace of the
        // failure it wraps rather than its own.
        if (exceptionStackTrace != null) {
            return exceptionStackTrace;
        }
        // Built again on each call. An attached empty string still counts as attached and is
        // returned as it is.
        StringWriter sw = new StringWriter();
        printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public void setExceptionStackTrace(String exceptionStackTrace) {
        this.exceptionStackTrace = exceptionStackTrace;
    }

    /** Same text as {@link #getExceptionStackTrace()}. */
    public String getStackTraceString() {
        return getExceptionStackTrace();
    }
}
