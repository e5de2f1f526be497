/*
 * Carries the reply to one card status query. NfcDriver treats a cardStatus of 0x04 as a card in
 * the field and then hands cardType, serialNumber, ATQA and info to its search callback. Only
 * plain getters and setters, with no checks or copies.
 */
package com.evretec.smartposapi.card.rf;

/**
 * Contactless card status as reported by the K21 (RfCardCmd.queryCardStatus): status, type,
 * type detail, mode, serial number, UID, ATQA and the info block.
 */
public class RFSearchResultInfo {
    private byte cardStatus;
    /**
     * A signed byte, so NfcDriver masks it with 0xFF before passing it on as an int. Without the
     * mask, a type of 0x80 or more would turn negative.
     */
    private byte cardType;
    private int cardTypeDetail;
    private String cardMode;
    private byte[] serialNumber;
    private String uid;
    private byte[] ATQA;
    private byte[] info;

    /**
     * NfcDriver compares this with 0x04, and any other value, including an unset 0, means no card.
     */
    public byte getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(byte cardStatus) {
        this.cardStatus = cardStatus;
    }

    public byte getCardType() {
        return cardType;
    }

    public void setCardType(byte cardType) {
        this.cardType = cardType;
    }

    public int getCardTypeDetail() {
        return cardTypeDetail;
    }

    public void setCardTypeDetail(int cardTypeDetail) {
        this.cardTypeDetail = cardTypeDetail;
    }

    public String getCardMode() {
        return cardMode;
    }

    public void setCardMode(String cardMode) {
        this.cardMode = cardMode;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(byte[] serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public byte[] getATQA() {
        return ATQA;
    }

    public void setATQA(byte[] ATQA) {
        this.ATQA = ATQA;
    }

    public byte[] getInfo() {
        return info;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }
}
