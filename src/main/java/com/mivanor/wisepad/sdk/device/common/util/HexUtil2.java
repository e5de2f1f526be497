/*
 * Converts between bytes and uppercase hex text, with a 16-character table for encoding and a
 * 128-entry table, indexed by character code, for decoding. The one-argument toHex and toHexDump
 * only forward to the ranged methods, and the names are crossed: toHex(byte[]) yields plain hex
 * and toHexDump(byte[]) the length-prefixed, spaced form.
 */
package com.mivanor.wisepad.sdk.device.common.util;

public class HexUtil2 {

    private final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private final static byte[] HEX_VALUES = new byte[128];

    static {
        // Entries are filled by character code, so HEX_VALUES['7'] holds 7; any index left
        // unfilled stays 0.
        for (int i = 0; i < 10; i++) {
            HEX_VALUES[i + '0'] = (byte) i;
        }
        for (int i = 0; i < 10; i++) {
            HEX_VALUES[i + 'A'] = (byte) (10 + i);
            HEX_VALUES[i + 'a'] = (byte) (10 + i);
        }
    }

    public static String toHex(byte[] data) {
        return toHexDump(data, 0, data.length);
    }

    public static String toHexDump(byte[] data) {
        return toHex(data, 0, data.length);
    }

    public static byte[] fromHex(String s) {
        s = s.replace("\n", "");
        s = s.replace(" ", "");
        s = s.toUpperCase();
        char[] c = s.toCharArray();
        byte[] bytes = new byte[c.length / 2];
        int k = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 127 keeps every index inside the table. bytes has c.length / 2 slots,
            // so an odd-length string drops its last character. For example, "0a 1B" becomes
            // "0A1B" and decodes to {0x0A, 0x1B}.
            byte hi = HEX_VALUES[c[k++] & 127];
            bytes[i] = (byte) (hi << 4);
            byte lo = HEX_VALUES[c[k++] & 127];
            bytes[i] |= lo;
        }
        return bytes;
    }

    public static String toHex(byte[] data, int start, int length) {
        StringBuilder result = new StringBuilder();
        int col = 0;

        result.append("[");
        result.append(length);
        result.append("] :");

        for (int i = start; i < start + length; i++) {

            byte c = data[i];
            // Two spaces open each group of four bytes: 01 AB FF 10 20 gives "[5] :  01 AB FF 10
            // 20".
            if (col % 4 == 0) {
                result.append("  ");

            } else {
                result.append(' ');
            }

            result.append(HEX_CHARS[(c & 0xF0) >>> 4]);
            result.append(HEX_CHARS[c & 0x0F]);
            col++;
        }

        return result.toString();
    }

    public static String toHexDump(byte[] data, int start, int length) {
        char[] chars = new char[2 * length];
        int index = 0;
        for (int i = start; i < start + length; i++) {
            byte c = data[i];
            // Masking before the shift removes the sign bits of a negative byte, so -1 encodes as
            // "FF".
            chars[index++] = HEX_CHARS[(c & 0xF0) >>> 4];
            chars[index++] = HEX_CHARS[c & 0x0F];
        }
        return new String(chars);
    }

}
