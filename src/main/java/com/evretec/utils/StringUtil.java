package com.evretec.utils;

import java.nio.charset.Charset;

/**
 * String helpers of the terminal SDK: hex text and bytes, GBK text, big-endian integers.
 */
public class StringUtil {

    /**
     * Upper-case digits, so every hex text produced here is upper case.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final Charset GBK = Charset.forName("GBK");

    /** One byte as two upper-case hex digits, e.g. 0x0A -> "0A". */
    public static String byte2HexStr(byte b) {
        // The mask after the shift removes the sign bits of negative bytes, e.g. 0xF0 gives 'F'
        // rather than an out-of-range index.
        return new String(new char[]{HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    /** Bytes as upper-case hex text without separators; "" for null. */
    public static String byte2HexStr(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte value : b) {
            sb.append(HEX[(value >> 4) & 0x0F]).append(HEX[value & 0x0F]);
        }
        return sb.toString();
    }

    /** Same as {@link #byte2HexStr(byte[])}. */
    public static String bytesToHexString(byte[] b) {
        return byte2HexStr(b);
    }

    /**
     * Hex text to bytes. Blanks are ignored, either case is accepted and an odd number of digits
     * is read with a leading 0 ("5" -> 0x05). Null gives null.
     */
    public static byte[] hexStr2Bytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Removes spaces, tabs and line breaks, so "9F 02" reads as "9F02".
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            // E.g. "ABC" -> {0x0A, 0xBC}; an empty string gives an empty array.
            s = "0" + s;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            // A "0x" prefix or any other non-hex character ends here.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Same as {@link #hexStr2Bytes(String)}. */
    public static byte[] hexString2Bytes(String hex) {
        return hexStr2Bytes(hex);
    }

    /** Same as {@link #hexStr2Bytes(String)}. */
    public static byte[] hexStringToByte(String hex) {
        return hexStr2Bytes(hex);
    }

    /** Text to the hex of its bytes, e.g. "1.0" -> "312E30". */
    public static String str2HexStr(String str) {
        if (str == null) {
            return "";
        }
        // Platform default charset, unlike the GBK helpers below.
        return byte2HexStr(str.getBytes());
    }

    /** The text whose bytes the hex string holds, e.g. "312E30" -> "1.0". */
    public static String hexStr2Str(String hex) {
        byte[] b = hexStr2Bytes(hex);
        return b == null ? null : new String(b);
    }

    /** Bytes as text in the platform charset; null for null. */
    public static String byteToStr(byte[] b) {
        return b == null ? null : new String(b);
    }

    /** GBK bytes as text; null for null. */
    public static String byteToGBK(byte[] b) {
        return b == null ? null : new String(b, GBK);
    }

    /** Text as GBK bytes; null for null. */
    public static byte[] str2bytesGBK(String str) {
        return str == null ? null : str.getBytes(GBK);
    }

    /**
     * Copy of a fixed-length text field in which unfilled (0x00) positions are filled with the
     * digit '0'.
     */
    public static byte[] formatWithZero(byte[] data) {
        if (data == null) {
            return null;
        }
        // Changed on a copy; data itself stays as it is.
        byte[] out = data.clone();
        for (int i = 0; i < out.length; i++) {
            if (out[i] == 0x00) {
                out[i] = '0';
            }
        }
        return out;
    }

    /** An int as 4 bytes, high byte first. */
    public static byte[] intToBytes2(int value) {
        // Unsigned shifts, e.g. 0x01020304 -> {0x01, 0x02, 0x03, 0x04}; a negative value gives its
        // two's complement bytes.
        return new byte[]{
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value
        };
    }

    /** A short as 2 bytes, high byte first. */
    public static byte[] shortToByteArrayTwo(short value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static boolean isEmpty(String str) {
        // Only null and "" count; blank text such as " " does not.
        return str == null || str.length() == 0;
    }
}
