/*
 * Converts byte arrays to lowercase hex text and checks the built-in SDK version against the
 * version the POS service reports in a system property. toHex and toHexLength both pass the work
 * on to toHexRange, and all three return the marker "null!" for a null array.
 */
package com.d.a.util;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.d.pos.PosLog;
import com.d.pos.accessory.PosAccessoryManager;

public class HexUtils {

    private static final String DIGITS = "0123456789abcdef";

    /**
     * Sends the built-in version under sys.pos.sub_sdk_version. It then logs a warning if the
     * property differs, including when the property is unset and reads as an empty string.
     */
    public static void checkServiceVersion(String tag) {
        String serviceVersion = SystemProperties.get("sys.pos.sub_service_version");
        if (!TextUtils.isEmpty("2.1.14.20210617")) {
            PosAccessoryManager.getInstance().sendCommand("sys.pos.sub_sdk_version", "2.1.14.20210617");
        }
        if (!TextUtils.equals("2.1.14.20210617", serviceVersion)) {
            PosLog.info(tag, "SDK_VERSION=(2.1.14.20210617) is not equals with SERVICE_VERSION=(" + serviceVersion + "), may cause compatibility issue!");
        }
    }


    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null!";
        } else {
            int i = bytes.length;
            return toHexLength(bytes, i);
        }

    }

    public static String toHexLength(byte[] bytes, int length) {
        if (bytes == null) {
            return "null!";
        } else {
            return toHexRange(bytes, 0, length);
        }

    }

    public static String toHexRange(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return "null!";
        } else {
            // Two characters per byte. A negative length throws here, and offset + length past the
            // array's end throws ArrayIndexOutOfBoundsException.
            StringBuilder sb = new StringBuilder(length * 2);
            for (int i = 0; i < length; i++) {
                int j = i + offset;
                String highDigits = DIGITS;
                int k = bytes[j] >> 4;
                // Bytes are signed and >> copies the sign bit, so the mask is needed: 0xA5 (-91)
                // shifts to -6 and masks to 10, giving 'a', and its low nibble gives '5', so the
                // output is "a5".
                int l = k & 0xF;
                char highChar = highDigits.charAt(l);
                sb.append(highChar);
                String lowDigits = DIGITS;
                int lowNibble = bytes[j] & 0xF;
                char lowChar = lowDigits.charAt(lowNibble);
                sb.append(lowChar);
            }
            return sb.toString();
        }

    }
}
