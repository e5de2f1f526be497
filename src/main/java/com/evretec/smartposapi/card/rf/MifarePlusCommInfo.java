/*
 * Holds what one Mifare Plus command returned, filled in through setters and read back by callers.
 * Nothing is checked or copied, so each array field is the very array passed to its setter, and
 * later changes to that array show through here.
 */
package com.evretec.smartposapi.card.rf;

/**
 * Result of a Mifare Plus command: the K21 status byte plus whichever card data the command
 * returned (SNR/ATQA/SAK, ATS, PCD caps and KMF, block data, card type and security level).
 */
public class MifarePlusCommInfo {
    /**
     * A single status byte. An unset value reads as 0, like cardType and cardLevel.
     */
    private byte respCode;
    /**
     * Array fields stay null until their setter runs.
     */
    private byte[] snr;
    private byte[] atqa;
    private byte[] sak;
    private byte[] ats;
    private byte[] pcdCaps1;
    private byte[] pcdCaps2;
    private byte[] kmf;
    private byte[] readData;
    private byte cardType;
    private byte cardLevel;

    public void setRespCode(byte respCode) {
        this.respCode = respCode;
    }

    public byte getRespCode() {
        return respCode;
    }

    public void setSnr(byte[] snr) {
        this.snr = snr;
    }

    public byte[] getSnr() {
        return snr;
    }

    public void setAtqa(byte[] atqa) {
        this.atqa = atqa;
    }

    public void setSak(byte[] sak) {
        this.sak = sak;
    }

    public void setAts(byte[] ats) {
        this.ats = ats;
    }

    public byte[] getAts() {
        return ats;
    }

    public void setPcdCaps1(byte[] pcdCaps1) {
        this.pcdCaps1 = pcdCaps1;
    }

    public void setPcdCaps2(byte[] pcdCaps2) {
        this.pcdCaps2 = pcdCaps2;
    }

    public void setKmf(byte[] kmf) {
        this.kmf = kmf;
    }

    public void setReadData(byte[] readData) {
        this.readData = readData;
    }

    /**
     * Returns the same array reference that setReadData stored, not a copy.
     */
    public byte[] getReadData() {
        return readData;
    }

    public void setCardType(byte cardType) {
        this.cardType = cardType;
    }

    public void setCardLevel(byte cardLevel) {
        this.cardLevel = cardLevel;
    }

    public byte getCardLevel() {
        return cardLevel;
    }
}
