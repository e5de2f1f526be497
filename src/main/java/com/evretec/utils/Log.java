/*
 * Forwards each message to android.util.Log at debug, error, info or verbose level, under the
 * fixed SDK tag in the one-argument forms and under the caller's tag otherwise.
 */
package com.evretec.utils;

/**
 * The terminal SDK's log: android.util.Log, under the SDK's tag where the caller gives none.
 */
public class Log {

    private static final String TAG = "EvretecSDK";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    /**
     * Any object is logged as its String.valueOf text, so a null message prints as "null".
     */
    public static void d(String tag, Object msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
