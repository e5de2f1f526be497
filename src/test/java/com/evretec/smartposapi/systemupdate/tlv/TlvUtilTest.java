/*
 * Round-trips typed fields through TlvUtil. Each Tag*Value writer puts a length-and-bytes pair
 * under its hex tag, encodingTLV serialises the map, and decodingTLV reads it back for the
 * matching reader to convert. A list travels as one binary value by packing its strings and
 * unpacking them on return. The second test shows that the declared length, not the array length,
 * decides how many bytes are written.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.systemupdate.util.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TlvUtilTest {

    @Test
    public void typedFieldsAndAListPackedIntoTlvReadBack() {
        // The pipe-separated records are packed as opaque strings, and their fields are never
        // parsed here.
        List<String> apps = Arrays.asList("3|OEM|1||V1.2.0_UMS||", "3|K21APP|1||K21APP-V1.0.5_UMS||");
        Map<String, Pair<Integer, byte[]>> fields = new HashMap<String, Pair<Integer, byte[]>>();
        new TagBinaryValue().setTag("9F3E").setValue("K21000000001".getBytes()).put(fields);
        new TagHexValue().setTag("9F18").setValue(1000).put(fields);
        new TagStringBCDValue().setTag("9F1A").setValue("0156").put(fields);
        new TagDoubleBCDValue().setTag("9F02").setValue(156.12).put(fields);
        new TagBinaryValue().setTag("BF47").setValue(TlvUtil.packArray(apps)).put(fields);

        byte[] tlv = TlvUtil.encodingTLV(fields);
        // 1000 is 0x3E8 written in 4 bytes: tag 9F18, length 04, value 000003E8.
        assertTrue(BytesUtil.bcd2str(tlv).contains("9F1804000003E8"));
        // 156.12 is written as 6 BCD bytes with two implied decimals: tag 9F02, length 06, value
        // 000000015612.
        assertTrue(BytesUtil.bcd2str(tlv).contains("9F0206000000015612"));

        Map<String, Pair<Integer, byte[]>> read = TlvUtil.decodingTLV(tlv);
        assertArrayEquals("K21000000001".getBytes(), new TagBinaryValue().setTag("9F3E").getValue(read));
        assertEquals(1000L, new TagHexValue().setTag("9F18").getValue(read));
        assertEquals("0156", new TagStringBCDValue().setTag("9F1A").getValue(read));
        assertEquals(156.12, new TagDoubleBCDValue().setTag("9F02").getValue(read), 0.001);
        List<String> unpacked = new ArrayList<String>();
        for (Pair<String, byte[]> item : TlvUtil.unpackArray(new TagBinaryValue().setTag("BF47").getValue(read))) {
            unpacked.add(new String(item.getValue()));
        }
        // The result is sorted so the test does not rely on unpackArray's order, and the K21APP
        // record sorts before the OEM one.
        unpacked.sort(null);
        assertEquals(Arrays.asList(apps.get(1), apps.get(0)), unpacked);
    }

    @Test
    public void aFieldDeclaredTwoBytesLongIsWrittenWithItsFirstTwoBytesOnly() {
        Map<String, Pair<Integer, byte[]>> fields = new HashMap<String, Pair<Integer, byte[]>>();
        fields.put("9F1A", new Pair<Integer, byte[]>(2, new byte[] {0x01, 0x02, 0x03, 0x04, 0x05}));

        // With a declared length of 2 and five bytes given, the length byte is 02 and only 01 02
        // follow it.
        assertEquals("9F1A020102", BytesUtil.bcd2str(TlvUtil.encodingTLV(fields)));
    }
}
