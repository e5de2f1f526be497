/*
 * Parses a byte array of BER-TLV style elements into a flat, ordered list of TlvUnit objects that
 * can be searched by tag, and serializes such a list back into bytes. parse walks the input with
 * parseOneTlv, which chains getTag and getLen; each returns the value read plus the offset just
 * past it. Parsing stops silently at the first element that cannot be read and keeps those already
 * decoded. packet sizes the output with getTagSize and getLenSize, allocates once, then writes
 * each unit through packetTag, packetLen and packetValue, which pass the write offset along and
 * return -1 when the buffer is too small. Constructed elements are not expanded; their whole
 * content becomes one unit's value.
 */
package com.welbera.middleware.tlv;

import java.util.ArrayList;
import java.util.List;

public class Tlv {
    /**
     * A first tag byte whose low five bits are all set means more tag bytes follow, e.g. 0x9F or
     * 0xDF but not 0x5A.
     */
    static final byte TLV_TAG_HAS_SECOND_BYTE_MASK 	= 0x1F;
    /**
     * On each later tag byte, a set high bit means yet another tag byte follows.
     */
    static final byte TLV_TAG_HAS_NEXT_BYTE_MASK 	= (byte)0x80;
    /**
     * A set high bit on the first length byte marks long form, where the low seven bits count the
     * length bytes that follow.
     */
    static final byte TLV_LEN_MUTI_BYTE_MASK 		= (byte)0x80;

    /**
     * Units in the order parsed or added; parse clears it first, while add appends, so duplicates
     * are kept and find returns the earliest.
     */
    private List<TlvUnit> list = new ArrayList<TlvUnit>();
    /**
     * Reads a tag at iStartIndex and returns it with the offset just past it. For example, 9F 1B:
     * 0x9F matches the five-bit mask, 0x1B lacks the high bit so the loop stops, and the result is
     * tag 0x9F1B at offset +2. A single 0x5A gives tag 0x5A at offset +1.
     */
    private static TlvGetTagResult getTag(byte[] in, int iStartIndex) {
        if (iStartIndex < 0 || iStartIndex >= in.length) return null;
        int iTag = 0;
        if((in[iStartIndex] & TLV_TAG_HAS_SECOND_BYTE_MASK) == TLV_TAG_HAS_SECOND_BYTE_MASK) {
            iTag = (in[iStartIndex] & 0xFF);
            while ((++iStartIndex < in.length)
                    && ((in[iStartIndex] & TLV_TAG_HAS_NEXT_BYTE_MASK) == TLV_TAG_HAS_NEXT_BYTE_MASK)) {
                iTag = (iTag << 8) | (in[iStartIndex] & 0xFF);
            }
            // Running out of input while the high bit still calls for another byte makes the tag
            // unreadable, so null is returned.
            if (iStartIndex >= in.length) return null;
            iTag = (iTag << 8) | (in[iStartIndex] & 0xFF);
        }
        else {
            iTag = (in[iStartIndex] & 0xFF);
        }
        iStartIndex++;
        return new TlvGetTagResult(iTag, iStartIndex);
    }

    public static List<Integer> getAllTag(byte[] in) {
        List<Integer> list = new ArrayList<Integer>();
        TlvGetTagResult result = new TlvGetTagResult(0, 0);
        while (result.nextOffset < in.length) {
            TlvGetTagResult next = getTag(in, result.nextOffset);
            if (next == null) break;
            result = next;
            list.add((int)result.tag);
        }
        return list;

    }
    /**
     * Decodes a short or long form length. For example, 0x05 gives 5 with the offset +1, and 81 B0
     * gives 176 with the offset +2.
     */
    private TlvGetLenResult getLen(byte[] in, int iStartIndex) {
        if (iStartIndex < 0 || iStartIndex >= in.length) return null;
        int iValueLen = 0;
        if((in[iStartIndex] & TLV_LEN_MUTI_BYTE_MASK) != 0)
        {
            int lenOfLen_length = (in[iStartIndex]&0x7F);
            // Rejects a length field whose declared length bytes would extend past the end of the
            // input.
            if (lenOfLen_length >= in.length - iStartIndex) return null;
            for(int i = 0; i < lenOfLen_length && i<4; i++)
            {
                iValueLen = (iValueLen<<8)|(in[iStartIndex + 1 + i] & 0xFF);
            }
            iStartIndex += lenOfLen_length;
        }
        else
        {
            iValueLen = (in[iStartIndex] & 0xFF);
        }
        iStartIndex++;
        return new TlvGetLenResult(iValueLen, iStartIndex);
    }

    private byte[] tagToBytes(int tag) {
        byte[] buffer = null;
        int tagFormat = 0;

        if( (0xFF000000&tag) != 0 ){
            tagFormat = 4;
        }
        else if( (0x00FF0000&tag) != 0  ){
            tagFormat = 3;
        }
        else if( (0x0000FF00&tag) != 0  ){
            tagFormat = 2;
        }
        else{
            tagFormat = 1;
        }
        buffer = new byte[tagFormat];
        for(int i=0; i<tagFormat; i++)
        {
            buffer[tagFormat-i-1] = (byte)((tag>>(i*8))&0xFF);
        }

        return buffer;
    }

    private byte[] lenToBytes(int len) {
        byte[] bytesLen = null;

        if(len<0){
            return null;
        }
        else if(len<128){
            bytesLen = new byte[1];
            bytesLen[0] = (byte)(len&0x7F);
        }
        else if(len<256){
            bytesLen = new byte[2];
            bytesLen[0] = (byte)(0x81);
            bytesLen[1] = (byte)(len&0xFF);
        }
        else if(len<65536){
            bytesLen = new byte[3];
            bytesLen[0] = (byte)(0x82);
            bytesLen[1] = (byte)((len>>8)&0xFF);
            bytesLen[2] = (byte)(len&0xFF);
        }
        else if(len<16777216){
            bytesLen = new byte[4];
            bytesLen[0] = (byte)(0x83);
            bytesLen[1] = (byte)((len>>16)&0xFF);
            bytesLen[2] = (byte)((len>>8)&0xFF);
            bytesLen[3] = (byte)(len&0xFF);
        }
        return bytesLen;
    }


    /**
     * Returns null when the tag or length cannot be read, or when the declared length exceeds the
     * bytes remaining, so a truncated value is never partly copied; otherwise the value is copied
     * into a new array.
     */
    public TlvParseOneTlvResult parseOneTlv(byte[] in, int startPos) {
        TlvGetTagResult getTagResult;
        TlvGetLenResult getLenResult;
        TlvUnit tlvUnit;
        int iNextOffset;

        getTagResult = getTag(in, startPos);
        if (getTagResult == null) return null;
        getLenResult = getLen(in, getTagResult.nextOffset);
        if (getLenResult == null) return null;
        iNextOffset = getLenResult.nextOffset;
        if ((getLenResult.len < 0) || (getLenResult.len > in.length - iNextOffset))  return null;
        byte[] outValue;
        outValue = new byte[getLenResult.len];
        for (int i = 0; i < getLenResult.len; i++) {
            outValue[i] = in[iNextOffset + i];
        }
        iNextOffset += getLenResult.len;

        tlvUnit = new TlvUnit(getTagResult.tag, getLenResult.len, outValue);
        return (new TlvParseOneTlvResult(tlvUnit, iNextOffset));
    }

    /**
     * Always returns 0, even when parsing stopped early; callers can only detect bad input by find
     * returning null.
     */
    public int parse(byte[] in) {
        list.clear();
        int startPos = 0;
        TlvParseOneTlvResult result = null;
        while (startPos < in.length) {
            result = parseOneTlv(in, startPos);
            if (result == null) break;
            startPos = result.nextOffset;
            list.add(result.tlvUnit);
        }
        return 0;
    }

    /**
     * Linear search for the first unit with an exactly equal tag, so multi-byte tags must be given
     * in their combined form, e.g. 0x9F06.
     */
    public TlvUnit find(int dwTag) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getTag() == dwTag)
            {
                return list.get(i);
            }
        }
        return null;

    }

    public int add(TlvUnit tlvUnit) {
        list.add(tlvUnit);
        return 0;
    }
    /**
     * Counts bytes from the highest nonzero byte of the tag: 0x9F1B gives 2 and 0x5A gives 1.
     */
    private int getTagSize(int iTag) {
        int tagSize = 0;
        int tmpValue = iTag;

        int[] mask = {0xFF000000,0x00FF0000,0x0000FF00,0x000000FF};
        for (int i=0; i<4; i++){
            if ((mask[i]&tmpValue)!=0){
                tagSize = 4 - i;
                break;
            }
        }

        return tagSize;
    }

    /**
     * Writes the tag big-endian in getTagSize bytes and returns the advanced offset, or -1 if the
     * buffer lacks room.
     */
    private int packetTag(int iTag, byte[] outBuffer, int iNextOffset) {
        int tagSize = getTagSize(iTag);
        if (outBuffer.length < (iNextOffset + tagSize)) return (-1);
        int tmpTag = iTag;

        for (int i = 0; i < tagSize; i++){
            outBuffer[iNextOffset + i] = (byte)((tmpTag >> 8*(tagSize-i-1))&0xFF);
        }
        iNextOffset += tagSize;
        return iNextOffset;
    }

    /**
     * Uses the same size thresholds as getLenSize to choose the form; for example, 300 is written
     * as 82 01 2C and advances the offset by 3.
     */
    private int packetLen(int iLenValue, byte[] outBuffer, int iNextOffset) {
        int lenFormat = getLenSize(iLenValue);
        if (lenFormat<0) return (-1);
        if (outBuffer.length < (iNextOffset + lenFormat)) return (-1);
        if(iLenValue<128){
            outBuffer[iNextOffset] = (byte)(iLenValue&0x7F);
            iNextOffset++;
        }
        else if(iLenValue<256){
            outBuffer[iNextOffset] = (byte)0x81;
            outBuffer[iNextOffset+1] = (byte)(iLenValue&0xFF);
            iNextOffset += 2;
        }
        else if(iLenValue<65536){
            outBuffer[iNextOffset] = (byte)0x82;
            outBuffer[iNextOffset+1] = (byte)(iLenValue>>8&0xFF);
            outBuffer[iNextOffset+2] = (byte)(iLenValue&0xFF);
            iNextOffset += 3;
        }
        else if(iLenValue<16777216){
            outBuffer[iNextOffset] = (byte)0x83;
            outBuffer[iNextOffset+1] = (byte)(iLenValue>>16&0xFF);
            outBuffer[iNextOffset+2] = (byte)(iLenValue>>8&0xFF);
            outBuffer[iNextOffset+3] = (byte)(iLenValue&0xFF);
            iNextOffset += 4;
        }
        else{
            outBuffer[iNextOffset] = (byte)0x84;
            outBuffer[iNextOffset+1] = (byte)(iLenValue>>24&0xFF);
            outBuffer[iNextOffset+2] = (byte)(iLenValue>>16&0xFF);
            outBuffer[iNextOffset+3] = (byte)(iLenValue>>8&0xFF);
            outBuffer[iNextOffset+4] = (byte)(iLenValue&0xFF);
            iNextOffset += 5;
        }

        return iNextOffset;
    }

    /**
     * Copies the first iLenValue bytes of value, so value must hold at least that many bytes.
     */
    private int packetValue(byte[] value, int iLenValue, byte[] outBuffer, int iNextOffset){
        if (outBuffer.length < (iNextOffset + iLenValue)) return (-1);
        for (int i = 0; i < iLenValue; i++) {
            outBuffer[i+iNextOffset] = value[i];
        }
        iNextOffset = iNextOffset + iLenValue;
        return iNextOffset;
    }

    /**
     * The first pass sums tag, length and value sizes so the buffer is allocated at its exact
     * size; for example, tag 0x9F1B with a 4-byte value needs 2 + 1 + 4 = 7 bytes. The second pass
     * fills it and returns null if any writer reports -1.
     */
    public byte[] packet() {
        int iBufferLen;
        int tag, lenValue;
        byte[] value;
        byte[] outBuffer = null;
        int tagsize;
        int lensize;
        int iNextOffset = 0;

        iBufferLen = 0;
        for (int i = 0; i < list.size(); i++) {
            tag = list.get(i).getTag();
            lenValue = list.get(i).getLen();
            tagsize = getTagSize(tag);
            lensize = getLenSize(lenValue);

            iBufferLen += tagsize;
            iBufferLen += lensize;
            iBufferLen += lenValue;
        }
        outBuffer = new byte[iBufferLen];

        for (int i = 0; i < list.size(); i++) {
            tag = list.get(i).getTag();
            lenValue = list.get(i).getLen();
            value = list.get(i).getValue();

            iNextOffset = packetTag(tag, outBuffer, iNextOffset);
            if (iNextOffset < 0) return null;

            iNextOffset = packetLen(lenValue, outBuffer, iNextOffset);
            if (iNextOffset<0) return null;

            iNextOffset = packetValue(value, lenValue, outBuffer, iNextOffset);
            if (iNextOffset<0) return null;
        }

        return outBuffer;
    }


    /**
     * Returns -1 for a negative length, otherwise the byte count of the encoded length: 1 below
     * 128, 2 below 256, 3 below 65536, and 4 otherwise.
     */
    private int getLenSize(int iLenValue) {
        int lenFormat = 0;

        if(iLenValue<0){
            lenFormat = -1;
        }
        else if(iLenValue<128){
            lenFormat = 1;
        }
        else if(iLenValue<256){
            lenFormat = 2;
        }
        else if(iLenValue<65536){
            lenFormat = 3;
        }
        else{
            lenFormat = 4;
        }
        return lenFormat;
    }
}
