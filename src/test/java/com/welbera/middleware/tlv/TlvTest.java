/*
 * Checks Tlv on well-formed and malformed input. parse fills the element list, find returns an
 * element by its numeric tag, and packet writes the elements back as bytes. It covers a round trip
 * with one-byte and two-byte tags and both long length forms, and a truncated last element. A
 * separate check has the static getAllTag split a bare list of tags, including a three-byte one,
 * into ints.
 */
package com.welbera.middleware.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evretec.utils.StringUtil;

import java.util.Arrays;

import org.junit.Test;

public class TlvTest {

    private static byte[] hex(String s) {
        return StringUtil.hexStr2Bytes(s);
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Test
    public void parseThenPacketGivesTheSameBytes() {
        // one-byte tag, two-byte tag, 81 and 82 long-form lengths
        String v200 = repeat("AB", 200);
        String v300 = repeat("CD", 300);
        // 81 C8 carries a one-byte length, 200, and 82 01 2C carries a two-byte length, 300; both
        // values are above 127, which a single plain length byte cannot hold.
        byte[] in = hex("5A08" + "6222020000000001" + "9F1B0400002710"
                + "DF0281C8" + v200 + "DF0382012C" + v300);

        Tlv tlv = new Tlv();
        tlv.parse(in);

        assertArrayEquals(hex("00002710"), tlv.find(0x9F1B).getValue());
        assertEquals(200, tlv.find(0xDF02).getLen());
        assertEquals(300, tlv.find(0xDF03).getLen());
        // The output must be byte-for-byte the input, so packet has to reuse the same length forms
        // it parsed.
        assertArrayEquals(in, tlv.packet());
    }

    @Test
    public void parseKeepsWhatPrecedesAMalformedElementAndFindGivesTheFirstOfATag() {
        // the second 5A repeats the tag; 9F02 claims 6 bytes but only 2 follow
        Tlv tlv = new Tlv();
        tlv.parse(hex("5A021234" + "5A025678" + "9F02060000"));

        // Both 5A elements are kept, but find gives the first one, 1234.
        assertArrayEquals(hex("1234"), tlv.find(0x5A).getValue());
        // The truncated 9F02 is dropped, while the elements before it stay, so packet writes back
        // only the two whole 5A elements.
        assertNull(tlv.find(0x9F02));
        assertArrayEquals(hex("5A0212345A025678"), tlv.packet());
    }

    @Test
    public void getAllTagReadsATagList() {
        // DF8129 comes back as a single int, which shows a tag three bytes long is read whole.
        assertEquals(Arrays.asList(0x9F02, 0x9F03, 0x5A, 0x9F1A, 0xDF8129),
                Tlv.getAllTag(hex("9F029F035A9F1ADF8129")));
    }
}
