package com.evretec.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers: current time as text, text to Date, and a period check.
 */
public class DateUtil {

    /** Format of {@link #now()} and {@link #getCurDateStr()}. */
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Formats {@link #str2Date(String)} accepts, tried in this order. */
    private static final String[] PARSE_FORMATS = {
            "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd", "yyyyMMdd"
    };

    /** The current time as "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return getCurDateStr(DEFAULT_FORMAT);
    }

    /** The current time as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurDateStr() {
        return getCurDateStr(DEFAULT_FORMAT);
    }

    /** The current time in the given SimpleDateFormat pattern, e.g. "yyyyMMdd". */
    public static String getCurDateStr(String format) {
        // A new formatter each call, as SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * Parses a date written as "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd" or
     * "yyyyMMdd"; null when the text is none of these.
     */
    public static Date str2Date(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        for (String format : PARSE_FORMATS) {
            // parse accepts a matching prefix and ignores the rest, so only a format of the same
            // length may read the text.
            if (s.length() != format.length()) {
                continue;
            }
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            // Rejects out-of-range fields such as month 13 instead of rolling them over.
            sdf.setLenient(false);
            try {
                return sdf.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * True when the time now (text as {@link #str2Date(String)} reads it) lies within
     * [start, end]; false when any of the three is missing or unreadable.
     */
    public static boolean between(Date start, Date end, String now) {
        Date time = str2Date(now);
        if (start == null || end == null || time == null) {
            return false;
        }
        // Both ends are inclusive.
        return !time.before(start) && !time.after(end);
    }
}
