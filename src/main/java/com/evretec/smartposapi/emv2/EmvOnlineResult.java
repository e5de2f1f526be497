package com.evretec.smartposapi.emv2;

/**
 * The host's answer to an online request, as the app gives it back to EmvL2: result code
 * (0 approved, -1 declined, -2 no answer from the host, -3 referral), the ISO 8583 response code
 * (field 39) and the issuer's field 55 data (91, 8A, 71/72 scripts).
 */
public class EmvOnlineResult {
    /**
     * Only 0, -1, -2 and -3 are described here; -2 means no answer from the host, not a decline.
     */
    private int resultCode;
    /**
     * The two-character ISO 8583 response code, for example "00".
     */
    private String field39;
    /**
     * Raw TLV bytes as the issuer sent them.
     */
    private byte[] field55;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getField39() {
        return field39;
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
