/*
 * Holds one card log entry as the log parser sets it. Every field has only a setter, and all
 * fields are serialized with the object when a list of entries is put into a Bundle.
 */
package com.evretec.smartposapi.emvold.emvl2;

import java.io.Serializable;

/**
 * One transaction log record read from an IC card. Serializable because lists of them are put in
 * a Bundle.
 */
public class ICCardLog implements Serializable {
    /**
     * A fixed version id, so the serialized form still matches this class as long as its fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String transAmount;
    private String otherAmount;
    private String transDate;
    private String transTime;
    private String termCountryCode;
    private String transCurrencyCode;
    private String transCount;
    /**
     * The only numeric field. The others keep the card's values as strings, such as the YYMMDD
     * date.
     */
    private int transTypeInt;
    private String merchantName;

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    /** @param transDate YYMMDD */
    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    /** @param transTime HHMMSS */
    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public void setTermCountryCode(String termCountryCode) {
        this.termCountryCode = termCountryCode;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public void setTransCount(String transCount) {
        this.transCount = transCount;
    }

    public void setTransTypeInt(int transTypeInt) {
        this.transTypeInt = transTypeInt;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
