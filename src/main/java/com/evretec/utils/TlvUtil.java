package com.evretec.utils;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV (EMV style) conversion between a byte stream and a map of uppercase hex tag to
 * uppercase hex value, as the EMV and K21 card commands exchange it.
 */
public class TlvUtil {

    /**
     * Parses a hex TLV string; see {@link #tlvToMap(byte[])}. Null or empty gives an empty map.
     */
    public static Map<String, String> tlvToMap(String hexTlv) {
        if (hexTlv == null || hexTlv.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        return tlvToMap(hexToBytes(hexTlv.trim()));
    }

    /**
     * Parses the top level of a TLV stream into tag to value, both uppercase hex, in stream order
     * ("9F0206000000001000" gives 9F02 -> 000000001000). Tags may be multi-byte (first byte with
     * low five bits set, further bytes while bit 8 is set); lengths are short form or 0x81..0x84
     * long form. 00/FF filler bytes between objects are skipped. Constructed values are kept
     * whole, not expanded. A repeated tag keeps its last value. Parsing stops at the first
     * malformed or truncated object and the map holds what was read up to there; null gives an
     * empty map.
     */
    public static Map<String, String> tlvToMap(byte[] tlv) {
        Map<String, String> map = new LinkedHashMap<>();
        if (tlv == null) {
            return map;
        }
        int pos = 0;
        while (pos < tlv.length) {
            int first = tlv[pos] & 0xFF;
            // 00 and FF are filler between EMV objects; they are skipped one byte at a time and
            // never become tags.
            if (first == 0x00 || first == 0xFF) {
                pos++;
                continue;
            }
            // tag
            int tagStart = pos++;
            // Low five bits all set means more tag bytes follow. Each byte with bit 8 set
            // continues the tag, and the first byte without it ends it: 9F 02 gives tag 9F02.
            if ((first & 0x1F) == 0x1F) {
                while (pos < tlv.length && (tlv[pos] & 0x80) == 0x80) {
                    pos++;
                }
                // Steps past the closing tag byte, the one with bit 8 clear.
                pos++;
            }
            // A tag with no length byte after it is truncated, so parsing stops with what was
            // read.
            if (pos >= tlv.length) {
                break;
            }
            String tag = bytesToHex(tlv, tagStart, pos - tagStart);
            // length
            int len = tlv[pos++] & 0xFF;
            // 81..84 announce that many big-endian length bytes: 82 01 00 is 256. More than four
            // cannot fit an int.
            if (len > 0x80) {
                int lenBytes = len & 0x7F;
                if (lenBytes > 4 || pos + lenBytes > tlv.length) {
                    break;
                }
                len = 0;
                for (int i = 0; i < lenBytes; i++) {
                    len = (len << 8) | (tlv[pos++] & 0xFF);
                }
            } else if (len == 0x80) {
                // indefinite length is not used by EMV
                break;
            }
            // Four length bytes with the top bit set give a negative len. Comparing with
            // tlv.length - pos instead of pos + len cannot overflow.
            if (len < 0 || len > tlv.length - pos) {
                break;
            }
            // A repeated tag replaces the value but keeps the position of its first occurrence in
            // the LinkedHashMap.
            map.put(tag, bytesToHex(tlv, pos, len));
            pos += len;
        }
        return map;
    }

    /**
     * Packs tag to hex value into TLV bytes in the map's iteration order. A null or empty value
     * gives a zero-length object (tag then 00); an odd-length value gets a leading 0 ("1" is
     * packed as 01). Lengths above 127 use the 81/82/83 long form.
     *
     * @throws IllegalArgumentException when a tag or value is not hex
     */
    public static byte[] mapToTlv(Map<String, String> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (map == null) {
            return out.toByteArray();
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String tag = entry.getKey();
            if (tag == null || tag.trim().isEmpty()) {
                continue;
            }
            // An odd-length tag gets a leading 0 like any value: "F" is written as 0F.
            byte[] tagBytes = hexToBytes(tag.trim());
            String value = entry.getValue();
            byte[] valueBytes = value == null || value.isEmpty() ? new byte[0] : hexToBytes(value);
            out.write(tagBytes, 0, tagBytes.length);
            writeLength(out, valueBytes.length);
            out.write(valueBytes, 0, valueBytes.length);
        }
        return out.toByteArray();
    }

    /**
     * Same as {@link #mapToTlv(Map)}, returned as an uppercase hex string.
     */
    public static String mapToTlvStr(Map<String, String> map) {
        byte[] tlv = mapToTlv(map);
        return bytesToHex(tlv, 0, tlv.length);
    }

    /**
     * Below 128 the length is a single byte. Otherwise 81, 82 or 83 is followed by 1 to 3
     * big-endian bytes: 300 gives 82 01 2C.
     */
    private static void writeLength(ByteArrayOutputStream out, int len) {
        if (len < 0x80) {
            out.write(len);
        } else if (len <= 0xFF) {
            out.write(0x81);
            out.write(len);
        } else if (len <= 0xFFFF) {
            out.write(0x82);
            // write(int) keeps only the low 8 bits, so each shift selects one byte.
            out.write(len >> 8);
            out.write(len);
        } else {
            out.write(0x83);
            out.write(len >> 16);
            out.write(len >> 8);
            out.write(len);
        }
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            // A leading 0 keeps the digits right-aligned: "ABC" becomes 0A BC, not AB C0.
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit gives -1 for a character that is not hex.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static String bytesToHex(byte[] data, int offset, int len) {
        char[] digits = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            // & 0x0F after the shift drops the sign bits that a negative byte carries.
            sb.append(digits[(data[i] >> 4) & 0x0F]);
            sb.append(digits[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
