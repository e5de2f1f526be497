// Stand-in for part of the terminal's contactless EMV kernel (com.level2), a native library that
// can't be had here: the terminal's data for a contactless flow.
package com.level2.clsskernel;

/** Terminal data of a contactless flow (EMV tags 9F1E, 9F15, 9F16, 9F4E, 9F39, 9F40, 9F33, 9F1A, 9F1C, 9F35). */
public class ClssTermParam {
    private byte[] ifdSerialNum;
    private byte[] merCategoryCode;
    private byte[] merchantId;
    private byte[] merchantName;
    private byte posEntry;
    private byte[] termAddCap;
    private byte[] termCap;
    private byte[] termCountryCode;
    private byte[] terminalId;
    private byte type;

    public byte[] getIfdSerialNum() {
        return ifdSerialNum;
    }

    public void setIfdSerialNum(byte[] ifdSerialNum) {
        this.ifdSerialNum = ifdSerialNum;
    }

    public byte[] getMerCategoryCode() {
        return merCategoryCode;
    }

    public void setMerCategoryCode(byte[] merCategoryCode) {
        this.merCategoryCode = merCategoryCode;
    }

    public byte[] getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(byte[] merchantId) {
        this.merchantId = merchantId;
    }

    public byte[] getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(byte[] merchantName) {
        this.merchantName = merchantName;
    }

    public byte getPosEntry() {
        return posEntry;
    }

    public void setPosEntry(byte posEntry) {
        this.posEntry = posEntry;
    }

    public byte[] getTermAddCap() {
        return termAddCap;
    }

    public void setTermAddCap(byte[] termAddCap) {
        this.termAddCap = termAddCap;
    }

    public byte[] getTermCap() {
        return termCap;
    }

    public void setTermCap(byte[] termCap) {
        this.termCap = termCap;
    }

    public byte[] getTermCountryCode() {
        return termCountryCode;
    }

    public void setTermCountryCode(byte[] termCountryCode) {
        this.termCountryCode = termCountryCode;
    }

    public byte[] getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(byte[] terminalId) {
        this.terminalId = terminalId;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }
}
