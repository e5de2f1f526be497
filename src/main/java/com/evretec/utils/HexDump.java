package com.evretec.utils;

/**
 * Hex dump helpers: bytes to upper-case hex text and back.
 */
public class HexDump {

    /** length bytes of array from offset as upper-case hex text, e.g. "9F02". */
    public static String toHexString(byte[] array, int offset, int length) {
        byte[] part = new byte[length];
        // Throws IndexOutOfBoundsException when offset + length runs past the end of array.
        System.arraycopy(array, offset, part, 0, length);
        return StringUtil.byte2HexStr(part);
    }

    /** Hex text (either case) to bytes. */
    public static byte[] hexStringToByteArray(String hex) {
        return StringUtil.hexStr2Bytes(hex);
    }
}
