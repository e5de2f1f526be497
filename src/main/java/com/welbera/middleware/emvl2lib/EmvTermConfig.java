package com.welbera.middleware.emvl2lib;

import com.evretec.utils.StringUtil;

/**
 * Terminal-wide EMV settings of the welbera kernel: merchant data, terminal id, type, country
 * and capabilities, and whether RuPay runs service based.
 */
public class EmvTermConfig {
    /**
     * This field has no getter; it is only set and shown by toString.
     */
    private byte rupayIsServiceBased;
    /**
     * The setters keep the caller's array rather than a copy, so changing that array afterwards
     * changes this config too.
     */
    private byte[] merchantCategoryCode;
    private byte[] merchantID;
    private byte[] merchantName;
    private byte[] additionalTermCap;
    private byte[] termCap;
    private byte[] termCountryCode;
    private byte[] termID;
    private byte termType;

    /** 1 when RuPay transactions run service based, 0 when not. */
    public void setRupayIsServiceBased(byte rupayIsServiceBased) {
        this.rupayIsServiceBased = rupayIsServiceBased;
    }

    /** Merchant category code (9F15). */
    public void setMerchantCategoryCode(byte[] merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public byte[] getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    /** Merchant identifier (9F16). */
    public void setMerchantID(byte[] merchantID) {
        this.merchantID = merchantID;
    }

    public byte[] getMerchantID() {
        return merchantID;
    }

    /** Merchant name and location (9F4E). */
    public void setMerchantName(byte[] merchantName) {
        this.merchantName = merchantName;
    }

    public byte[] getMerchantName() {
        return merchantName;
    }

    /** Additional terminal capabilities (9F40). */
    public void setAdditionalTermCap(byte[] additionalTermCap) {
        this.additionalTermCap = additionalTermCap;
    }

    public byte[] getAdditionalTermCap() {
        return additionalTermCap;
    }

    /** Terminal capabilities (9F33). */
    public void setTermCap(byte[] termCap) {
        this.termCap = termCap;
    }

    public byte[] getTermCap() {
        return termCap;
    }

    /** Terminal country code as three digit characters, e.g. "356". */
    public void setTermCountryCode(byte[] termCountryCode) {
        this.termCountryCode = termCountryCode;
    }

    public byte[] getTermCountryCode() {
        return termCountryCode;
    }

    /** Terminal identification (9F1C). */
    public void setTermID(byte[] termID) {
        this.termID = termID;
    }

    public byte[] getTermID() {
        return termID;
    }

    /** Terminal type (9F35). */
    public void setTermType(byte termType) {
        this.termType = termType;
    }

    public byte getTermType() {
        return termType;
    }

    @Override
    public String toString() {
        // rupayIsServiceBased is concatenated as a signed decimal byte, while every other field
        // goes through byte2HexStr as hex. The merchant and terminal ids appear in full in the
        // output.
        return "EmvTermConfig{rupayIsServiceBased=" + rupayIsServiceBased
                + ", merchantCategoryCode=" + StringUtil.byte2HexStr(merchantCategoryCode)
                + ", merchantID=" + StringUtil.byte2HexStr(merchantID)
                + ", merchantName=" + StringUtil.byte2HexStr(merchantName)
                + ", additionalTermCap=" + StringUtil.byte2HexStr(additionalTermCap)
                + ", termCap=" + StringUtil.byte2HexStr(termCap)
                + ", termCountryCode=" + StringUtil.byte2HexStr(termCountryCode)
                + ", termID=" + StringUtil.byte2HexStr(termID)
                + ", termType=" + StringUtil.byte2HexStr(termType) + "}";
    }
}
