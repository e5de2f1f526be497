package com.evretec.utils.cipher;

/**
 * Integer to byte conversion for kernel parameters.
 */
public class Util {

    /**
     * Returns value as 4 bytes, most significant byte first (100 gives 00 00 00 64).
     */
    public static byte[] intToBytes(int value) {
        // Negative values work too: -1 gives FF FF FF FF.
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }
}
