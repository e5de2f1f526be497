package com.welbera.smartposapi.emv2;

/**
 * The host's answer to an online request: result code (0 approved by the host), the ISO 8583
 * response code (field 39) and the issuer's EMV data (field 55, TLV).
 */
public class EmvOnlineResult {
    private int resultCode;
    /**
     * field39 has a setter but no getter; only resultCode and field55 can be read back.
     */
    private String field39;
    private byte[] field55;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setField39(String field39) {
        this.field39 = field39;
    }

    public byte[] getField55() {
        return field55;
    }

    public void setField55(byte[] field55) {
        this.field55 = field55;
    }
}
