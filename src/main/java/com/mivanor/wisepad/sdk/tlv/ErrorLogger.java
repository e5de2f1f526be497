package com.mivanor.wisepad.sdk.tlv;

import android.util.Log;

/**
 * Writes exceptions the SDK catches and recovers from to the Android log under the SDK's tag.
 */
public class ErrorLogger {

    /**
     * The class has only static methods and is never instantiated.
     */
    private ErrorLogger() {
    }

    /**
     * Logs the exception at error level.
     *
     * @param tag            log tag
     * @param e              the exception caught
     * @param enabled        false skips logging altogether
     * @param withStackTrace true logs the full stack trace, false only the exception's class and message
     */
    public static void log(String tag, Exception e, boolean enabled, boolean withStackTrace) {
        // A null exception logs nothing, the same as enabled false.
        if (!enabled || e == null) {
            return;
        }
        if (withStackTrace) {
            // String.valueOf turns a null message into "null". The throwable argument adds the
            // stack trace.
            Log.e(tag, String.valueOf(e.getMessage()), e);
        } else {
            // toString gives the exception's class name, followed by the message when there is
            // one.
            Log.e(tag, e.toString());
        }
    }

    /** Same as {@link #log(String, Exception, boolean, boolean)}. */
    public static void logException(String tag, Exception e, boolean enabled, boolean withStackTrace) {
        log(tag, e, enabled, withStackTrace);
    }
}
