package com.evretec.utils;

/**
 * BCD and hex-text helpers of the EMV code.
 */
public class HexUtil {

    /** A number 0..99 as one BCD byte, e.g. 50 -> 0x50. */
    public static byte ByteToBcd(int value) {
        // Tens digit in the high nibble, units in the low: 50 -> 5 << 4 | 0 = 0x50.
        return (byte) ((((value / 10) % 10) << 4) | (value % 10));
    }

    /** BCD (or any packed nibble) bytes as digit text, e.g. {0x12, 0x34} -> "1234". */
    public static String bcd2Str(byte[] bcd) {
        return StringUtil.byte2HexStr(bcd);
    }

    /** Packs digit/hex text two characters a byte, e.g. "1234" -> {0x12, 0x34}. */
    public static byte[] toBCD(String str) {
        return StringUtil.hexStr2Bytes(str);
    }

    /** The characters of the text as bytes, one byte each (e.g. a PAN "6222..." as ASCII). */
    public static byte[] toByte(String str) {
        // Uses the platform default charset.
        return str == null ? null : str.getBytes();
    }
}
