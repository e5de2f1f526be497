package com.evretec.smartposapi.emv2old;

/**
 * The host's answer to an online request, as the app gives it back to EmvL2: result code
 * (0 approved, -1 declined, -2 no answer from the host, -3 referral) and the issuer's field 55
 * data (91 issuer authentication data, 8A response code, 71/72 scripts).
 */
public class EmvOnlineResult {
    /**
     * The same codes as in emv2: 0 approved, -1 declined, -2 no answer from the host, -3 referral.
     */
    private int resultCode;
    /**
     * There is no field 39 here; the response code reaches the kernel as 8A inside this data.
     */
    private byte[] field55;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public byte[] getField55() {
        return field55;
    }

    public void setField55(byte[] field55) {
        this.field55 = field55;
    }
}
