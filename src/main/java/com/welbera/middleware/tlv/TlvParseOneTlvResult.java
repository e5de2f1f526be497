package com.welbera.middleware.tlv;

/**
 * One element read by Tlv.parseOneTlv, with the offset where the next element starts.
 */
public class TlvParseOneTlvResult {
    public final TlvUnit tlvUnit;
    /**
     * This is the element's start plus its tag, length and value bytes.
     */
    public final int nextOffset;

    public TlvParseOneTlvResult(TlvUnit tlvUnit, int nextOffset) {
        this.tlvUnit = tlvUnit;
        this.nextOffset = nextOffset;
    }
}
