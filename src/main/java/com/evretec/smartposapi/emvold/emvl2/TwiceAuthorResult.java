package com.evretec.smartposapi.emvold.emvl2;

/**
 * Outcome of the second authorization (the card's answer to the host's response): the kernel's
 * result code, the transaction status ("01" accepted, "02" refused, "FF" failed) and the
 * transaction data as hex TLV.
 */
public class TwiceAuthorResult {
    /**
     * Kernel result code of the second authorization; it is only written here, and no getter is
     * declared.
     */
    private int result;
    /**
     * Kept as the two-character text code, so "01" keeps its leading zero; a number would lose it.
     */
    private String status;
    private String tlv;

    public void setResult(int result) {
        this.result = result;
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
}
