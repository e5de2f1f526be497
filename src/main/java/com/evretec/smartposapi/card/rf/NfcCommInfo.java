package com.evretec.smartposapi.card.rf;

/**
 * Result of one contactless card exchange: the card's result code (0 = success) and the data it
 * returned.
 */
public class NfcCommInfo {
    /**
     * The card's result code. data carries the answer only when this is 0.
     */
    private int code;
    private byte[] data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
