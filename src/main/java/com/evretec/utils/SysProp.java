package com.evretec.utils;

import android.os.SystemProperties;

/**
 * Reads Android system properties (ro.*, persist.* ...) through the hidden SystemProperties API.
 */
public class SysProp {

    /**
     * Returns the value of the property key, or def when it is unset or cannot be read.
     */
    public static String get(String key, String def) {
        // SystemProperties is a hidden API, so a RuntimeException from it is logged and answered
        // with def instead of reaching the caller.
        try {
            return SystemProperties.get(key, def);
        } catch (RuntimeException e) {
            android.util.Log.e("SysProp", "get " + key + " failed", e);
            return def;
        }
    }
}
