package com.welbera.smartposapi.emv2;

/**
 * The outcome of the second authorization (EmvL2.twiceAuthorization): status "01" approved,
 * "FF" failed, the TLV data to report, and the kernel's own result.
 */
public class TwiceAuthorResult {
    private String status;
    private String tlv;
    /**
     * The kernel's code is kept apart from status. Both constructors leave it 0 until setResult
     * runs.
     */
    private int result;

    /**
     * This constructor leaves status and tlv null until they are set.
     */
    public TwiceAuthorResult() {
    }

    public TwiceAuthorResult(String status, String tlv) {
        this.status = status;
        this.tlv = tlv;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTlv() {
        return tlv;
    }

    public void setTlv(String tlv) {
        this.tlv = tlv;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
