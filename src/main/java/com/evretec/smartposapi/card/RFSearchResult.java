package com.evretec.smartposapi.card;

/**
 * Result of a contactless (RF / M1) card search: status code, card type, serial number (SNR),
 * ATQA and the optional info block the K21 returns.
 */
public class RFSearchResult {
    /**
     * The raw status of the search. getCode documents 0 and 4 as a card being present, so a check
     * for == 0 alone misses one of the two.
     */
    private int code;
    /**
     * A single byte from the reader; widen it with & 0xFF before comparing it with codes above
     * 0x7F.
     */
    private byte caryType;
    /**
     * The setters keep the caller's arrays rather than copies, so changing an array afterwards
     * changes this result.
     */
    private byte[] SNR;
    private byte[] ATQA;
    private byte[] info;

    /**
     * Search status code; 0 and 4 mean a card is present in the field.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte getCaryType() {
        return caryType;
    }

    public void setCaryType(byte caryType) {
        this.caryType = caryType;
    }

    public byte[] getSNR() {
        return SNR;
    }

    public void setSNR(byte[] SNR) {
        this.SNR = SNR;
    }

    public byte[] getATQA() {
        return ATQA;
    }

    public void setATQA(byte[] ATQA) {
        this.ATQA = ATQA;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }
}
