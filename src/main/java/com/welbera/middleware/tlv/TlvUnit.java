package com.welbera.middleware.tlv;

/**
 * One BER-TLV element as Tlv reads and writes it: the tag packed into an int (9F 1B gives
 * 0x9F1B), the value length and the value bytes.
 */
public class TlvUnit {
    private final int tag;
    /**
     * For example, 9F 1B 04 01 02 03 04 gives tag 0x9F1B, len 4, and the four bytes after the
     * length as the value.
     */
    private final int len;
    private final byte[] value;

    /**
     * len is the number of value bytes Tlv.packet writes, so it must not exceed value.length.
     */
    public TlvUnit(int tag, int len, byte[] value) {
        this.tag = tag;
        this.len = len;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public int getLen() {
        return len;
    }

    public byte[] getValue() {
        return value;
    }
}
