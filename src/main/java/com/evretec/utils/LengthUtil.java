package com.evretec.utils;

/**
 * LLVAR length fields of the K21 protocol: a length 0..9999 as two BCD bytes, e.g. 384 -> 0x03 0x84.
 */
public class LengthUtil {

    public static byte[] len2LLVAR(int len) {
        // Only the last four decimal digits fit, e.g. 12345 -> 0x23 0x45.
        return new byte[]{
                (byte) ((((len / 1000) % 10) << 4) | ((len / 100) % 10)),
                (byte) ((((len / 10) % 10) << 4) | (len % 10))
        };
    }

    public static int llvar2Len(byte high, byte low) {
        // E.g. 0x03, 0x84 -> 3 * 100 + 84 = 384.
        return bcdByte(high) * 100 + bcdByte(low);
    }

    /** Reads the first two bytes of llvar. */
    public static int llvar2Len(byte[] llvar) {
        return llvar2Len(llvar[0], llvar[1]);
    }

    private static int bcdByte(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }
}
