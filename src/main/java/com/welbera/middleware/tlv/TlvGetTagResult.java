package com.welbera.middleware.tlv;

/**
 * A tag read by Tlv, with the offset of the byte that follows it.
 */
public class TlvGetTagResult {
    /**
     * The tag is packed as in TlvUnit, so the two bytes 9F 1B read as 0x9F1B.
     */
    public final int tag;
    public final int nextOffset;

    public TlvGetTagResult(int tag, int nextOffset) {
        this.tag = tag;
        this.nextOffset = nextOffset;
    }
}
