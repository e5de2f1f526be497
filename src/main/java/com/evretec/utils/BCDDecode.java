package com.evretec.utils;

/**
 * Decimal text to packed BCD, e.g. "0384" -> {0x03, 0x84}.
 */
public class BCDDecode {

    /** Two digits a byte; an odd number of digits gets a leading 0. */
    public static byte[] str2Bcd(String digits) {
        // Letters A-F are packed too; other characters throw IllegalArgumentException.
        return StringUtil.hexStr2Bytes(digits);
    }
}
