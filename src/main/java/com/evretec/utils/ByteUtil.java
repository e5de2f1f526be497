package com.evretec.utils;

/**
 * Byte-array helpers of the terminal SDK.
 */
public class ByteUtil {

    /** a followed by b; a null side counts as empty (null only when both are null). */
    public static byte[] append(byte[] a, byte[] b) {
        if (a == null) {
            // Copies, so the result never shares an array with the caller.
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The byte read as unsigned, 0..255. */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /** Two bytes read as an unsigned big-endian number (the frame length of the K21 protocol). */
    public static int bytesToIntWhereByteLengthEquals2(byte[] b) {
        // The masks drop sign extension, e.g. {0x01, 0x80} gives 384; bytes past the second are
        // ignored.
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    /** True for null or an empty array. */
    public static boolean isNullOrZero(byte[] b) {
        return b == null || b.length == 0;
    }
}
