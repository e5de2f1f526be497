package com.welbera.keypos.Util;

/**
 * Hex text and length helpers of the keypad command set.
 */
public class Util {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Bytes as upper-case hex without separators, e.g. {0x90, 0x00} gives "9000"; "" for null. */
    public static String BytesToString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask is needed because a byte shifts with its sign: 0x90 >> 4 is negative
            // without & 0x0F.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Hex text (either case) to bytes, e.g. "9000" gives {0x90, 0x00}. Blanks are skipped and an
     * odd digit count gets a leading 0; null gives null.
     *
     * @throws IllegalArgumentException when the text holds a non-hex character
     */
    public static byte[] StringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Whitespace anywhere is dropped, so "90 00" reads as "9000".
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            // For example, "F00" becomes "0F00" and gives {0x0F, 0x00}.
            s = "0" + s;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit gives -1 for a character that is not a hex digit.
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** The high byte of a two-byte length, e.g. 0x01 for 300. */
    public static byte getNumHigh(int num) {
        // Bits above the second byte are dropped: 300 (0x012C) gives 0x01, and 65536 gives 0x00.
        return (byte) ((num >> 8) & 0xFF);
    }

    /** The low byte of a two-byte length, e.g. 0x2C for 300. */
    public static byte getNumLow(int num) {
        return (byte) (num & 0xFF);
    }
}
