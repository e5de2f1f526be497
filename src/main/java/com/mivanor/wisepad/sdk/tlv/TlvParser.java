/*
 * Decodes a hex string of BER-TLV data into a map from hex tag to its element. parse turns the hex
 * into bytes for parseBytes, which reads tag, length and value in turn and uses readLength for the
 * length field. Only the top level is walked, so a constructed element keeps its children inside
 * its hex value. Any exception makes parse return null rather than a partial map.
 */
package com.mivanor.wisepad.sdk.tlv;

import java.util.HashMap;

public class TlvParser
{
    public static HashMap<String, EmvTagValue> parse(String payload)
    {
        try
        {
            return parseBytes(PayloadUtils.hexToBytes(payload));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static HashMap<String, EmvTagValue> parseBytes(byte[] tlvBytes)
    {
        HashMap<String, EmvTagValue> returnTlvMap = new HashMap<>();

        int tlvPosition = 0;

        while (tlvPosition < tlvBytes.length) {

            //<editor-fold desc="Read Tag">
            boolean tagConstructedBitSet = (tlvBytes[tlvPosition] & (byte) 0x20) == 0x20; //constructed bit
            int tagLength = 1;
            // When the low five bits are all set, the tag continues, and each following byte with
            // its top bit set adds one more byte. For 9F 02 the second byte ends it, giving tag
            // 9F02.
            if ((tlvBytes[tlvPosition] & (byte) 0x1F) == 0x1F) //more tag bytes
            {
                tagLength = 2;
                while ((tlvBytes[tlvPosition + tagLength - 1] & (byte) 0x80) == (byte) 0x80) //more tag bytes
                {
                    tagLength++;
                }
            }

            byte[] tagBytes = new byte[tagLength];
            System.arraycopy(tlvBytes, tlvPosition, tagBytes, 0, tagBytes.length);
            tlvPosition += tagBytes.length;
            // A zero first tag byte is taken as padding and ends parsing, returning the elements
            // read so far.
            if (tagBytes[0] == (byte) 0x00) //padding bytes end the data
            {
                return returnTlvMap;
            }
            //</editor-fold>

            // <editor-fold desc="Read Length">
            int lengthLength = 1;
            // In the long form the low seven bits count the extra length bytes, so 81 C8 makes a
            // two-byte length field.
            if ((tlvBytes[tlvPosition] & (byte) 0x80) == (byte) 0x80) {
                //more length bytes
                lengthLength += tlvBytes[tlvPosition] & 0x7F;
            }
            byte[] lengthBytes = new byte[lengthLength];
            System.arraycopy(tlvBytes, tlvPosition, lengthBytes, 0, lengthBytes.length);
            tlvPosition += lengthBytes.length;
            // </editor-fold>

            // <editor-fold desc="Read Value">
            int valueLength = readLength(lengthBytes);
            // This is checked before copying, so an oversize length throws, which parse turns into
            // null.
            if (valueLength < 0 || valueLength > tlvBytes.length - tlvPosition)
            {
                throw new IllegalArgumentException("TLV value length exceeds payload");
            }
            byte[] valueBytes = new byte[valueLength];
            System.arraycopy(tlvBytes, tlvPosition, valueBytes, 0, valueBytes.length);
            tlvPosition += valueBytes.length;
            // </editor-fold>

            // <editor-fold desc="Update the map and go to the next">
            EmvTagValue tagValue = new EmvTagValue();
            tagValue.tag = PayloadUtils.bytesToHex(tagBytes);
            tagValue.length = PayloadUtils.bytesToHex(lengthBytes);
            tagValue.value = PayloadUtils.bytesToHex(valueBytes);
            tagValue.constructed = tagConstructedBitSet;
            // A repeated tag replaces the earlier entry, so the last one wins.
            returnTlvMap.put(tagValue.tag, tagValue);
            // </editor-fold>

        }

        return returnTlvMap;
    }

    private static int readLength(byte[] lengthBytes)
    {
        int numlen = 0;
        if ((lengthBytes[0] & 0x80) == 0x80)
        {
            //more than 1 length byte
            int lenOfLen = lengthBytes[0] & 0x7F;
            // The length bytes are read big-endian, so 82 01 00 gives 256; a negative result is
            // rejected by the caller's range check.
            for (int i = 1; i < lenOfLen + 1; i++)
            {
                numlen = (numlen << 8) | ((int) lengthBytes[i] & 0xFF);
            }
        }
        else
        {
            numlen = lengthBytes[0] & 0xFF;
        }
        return numlen;
    }
}
