package com.welbera.middleware.tlv;

/**
 * A length read by Tlv, with the offset of the first value byte that follows it.
 */
public class TlvGetLenResult {
    /**
     * This counts value bytes only; the tag and length bytes are not included.
     */
    public final int len;
    public final int nextOffset;

    public TlvGetLenResult(int len, int nextOffset) {
        this.len = len;
        this.nextOffset = nextOffset;
    }
}
