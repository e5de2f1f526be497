/*
 * A plain mutable data holder for one swipe: each setter stores its argument as given, with no
 * checks, conversion or copying, and each getter returns the stored value. Nothing ties the fields
 * together, so an instance holds whatever mix of plain and encrypted tracks its filler set.
 */
package com.evretec.smartposapi.magcard;

/**
 * Magnetic stripe card data read by the K21: card number, the three tracks (plain or encrypted),
 * per-track validity results, expiry date and service code.
 */
public class CardInfo {
    private String cardNo;
    private String tk1;
    private String tk2;
    private String tk3;
    /**
     * Fields default to 0 until set, which the tk1 setter's own doc reads as not valid.
     */
    private int tk1ValidResult;
    private int tk2ValidResult;
    private int tk3ValidResult;
    /**
     * Kept apart from tk1..tk3, so setting one form of a track leaves the other unchanged; each
     * stays null until set.
     */
    private String encryptedTk1;
    private String encryptedTk2;
    private String encryptedTk3;
    /**
     * Stored as the string given; no date or code format is parsed here.
     */
    private String validDate;
    private String serviceCode;

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setTk1(String tk1) {
        this.tk1 = tk1;
    }

    public String getTk1() {
        return tk1;
    }

    public void setTk2(String tk2) {
        this.tk2 = tk2;
    }

    public String getTk2() {
        return tk2;
    }

    public void setTk3(String tk3) {
        this.tk3 = tk3;
    }

    public String getTk3() {
        return tk3;
    }

    /**
     * @param tk1ValidResult 0 not valid, 1 valid, 2 all tracks reported valid
     */
    public void setTk1ValidResult(int tk1ValidResult) {
        this.tk1ValidResult = tk1ValidResult;
    }

    public int getTk1ValidResult() {
        return tk1ValidResult;
    }

    public void setTk2ValidResult(int tk2ValidResult) {
        this.tk2ValidResult = tk2ValidResult;
    }

    public int getTk2ValidResult() {
        return tk2ValidResult;
    }

    public void setTk3ValidResult(int tk3ValidResult) {
        this.tk3ValidResult = tk3ValidResult;
    }

    public int getTk3ValidResult() {
        return tk3ValidResult;
    }

    public void setEncryptedTk1(String encryptedTk1) {
        this.encryptedTk1 = encryptedTk1;
    }

    public void setEncryptedTk2(String encryptedTk2) {
        this.encryptedTk2 = encryptedTk2;
    }

    public void setEncryptedTk3(String encryptedTk3) {
        this.encryptedTk3 = encryptedTk3;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
}
