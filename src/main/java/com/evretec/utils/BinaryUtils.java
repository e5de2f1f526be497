package com.evretec.utils;

/**
 * Bits as '0'/'1' text and packed bytes, most significant bit first (printer dot rows, flags).
 */
public class BinaryUtils {

    /** "0100000110..." to bytes, 8 characters a byte; a last partial byte is padded with 0 bits. */
    public static byte[] byte2String(String bits) {
        byte[] out = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            // Any character other than '1' counts as a 0 bit.
            if (bits.charAt(i) == '1') {
                // Character i sets bit 7 - i % 8, e.g. "1000000001" gives {0x80, 0x40}.
                out[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return out;
    }

    /** Bytes to bit text, 8 characters a byte, e.g. 0x05 -> "00000101". */
    public static String bytes2BinaryStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 8);
        for (byte b : bytes) {
            for (int bit = 7; bit >= 0; bit--) {
                // The mask keeps a single bit, so a negative b reads the same.
                sb.append(((b >> bit) & 1) == 1 ? '1' : '0');
            }
        }
        return sb.toString();
    }
}
