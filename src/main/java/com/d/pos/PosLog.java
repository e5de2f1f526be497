/*
 * Static helpers that write tagged messages at debug, info, warn or error priority straight to the
 * main log buffer through Log.println_native, returning what that call returns.
 */
package com.d.pos;

import android.util.Log;

public final class PosLog {

    public static int debug(String tag, String msg) {
        return Log.println_native(Log.LOG_ID_MAIN, Log.DEBUG, tag, msg);
    }

    public static int info(String tag, String msg) {
        return Log.println_native(Log.LOG_ID_MAIN, Log.INFO, tag, msg);
    }

    public static int warn(String tag, String msg) {
        return Log.println_native(Log.LOG_ID_MAIN, Log.WARN, tag, msg);
    }

    /**
     * The stack trace of tr is placed after a newline within the same message.
     */
    public static int error(String tag, String msg, Throwable tr) {
        return Log.println_native(Log.LOG_ID_MAIN, Log.ERROR, tag, msg + '\n'
                + Log.getStackTraceString(tr));
    }
}
