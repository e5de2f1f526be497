package com.evretec.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value cache of the terminal SDK in one private SharedPreferences file. The value type
 * follows the default (get) or the value (set): String, Integer, Boolean, Float or Long.
 */
public class SPUtiils {

    private static final String FILE_NAME = "evretec_sdk_prefs";

    /**
     * Stores value under key; a null value removes the key, other types are stored as text.
     */
    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Other types, such as Double, are stored as text and read back only with a String
            // default.
            editor.putString(key, value.toString());
        }
        // apply updates memory at once and writes the file in the background without reporting
        // failure.
        editor.apply();
    }

    /**
     * Returns the value stored under key read as the type of defaultObject, or defaultObject when
     * the key is absent (a String default reads a String, and so on).
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = prefs(context);
        // An absent key returns defaultObject itself, also when it is null.
        if (!sp.contains(key)) {
            return defaultObject;
        }
        try {
            if (defaultObject instanceof Integer) {
                return sp.getInt(key, (Integer) defaultObject);
            } else if (defaultObject instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultObject);
            } else if (defaultObject instanceof Float) {
                return sp.getFloat(key, (Float) defaultObject);
            } else if (defaultObject instanceof Long) {
                return sp.getLong(key, (Long) defaultObject);
            }
            // A null or non-numeric default reads the value as a String.
            return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
        } catch (ClassCastException e) {
            // stored under another type
            return defaultObject;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
