package com.evretec.utils;

/**
 * LRC checksum of the K21 serial frames: the XOR of every byte of the checked part.
 */
public class LrcUtil {

    /**
     * XORs all bytes of data together; a null or empty array gives 0.
     */
    public static byte lrc_check(byte[] data) {
        byte lrc = 0;
        if (data == null) {
            return lrc;
        }
        for (byte b : data) {
            // XOR of nothing is 0; e.g. {0x01, 0x03} gives 0x02.
            lrc ^= b;
        }
        return lrc;
    }
}
