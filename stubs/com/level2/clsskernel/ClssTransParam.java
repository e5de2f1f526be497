// Stand-in for part of the terminal's contactless EMV kernel (com.level2), a native library that
// can't be had here: the values one contactless transaction starts with.
package com.level2.clsskernel;

/** One contactless transaction's values (EMV tags 9C, 9F02, 9F03, 5F2A, 9A, 9F21, 9F37, 9F41) and switches. */
public class ClssTransParam {
    private byte tag9cValue;
    private boolean mandatoryOnline;
    private long transAmt;
    private long transOtherAmt;
    private byte[] transCurrencyCode;
    private byte[] transDate;
    private byte[] transTime;
    private byte[] transRandData;
    private byte[] transSequenceCounter;

    public byte getTag9cValue() {
        return tag9cValue;
    }

    public void setTag9cValue(byte tag9cValue) {
        this.tag9cValue = tag9cValue;
    }

    public boolean isMandatoryOnline() {
        return mandatoryOnline;
    }

    public void setMandatoryOnline(boolean mandatoryOnline) {
        this.mandatoryOnline = mandatoryOnline;
    }

    /** The kernel here pre-processes whenever preProcess is called, so the switch is not kept. */
    public void setPreProcess(boolean preProcess) {
    }

    /** The kernel here never asks the customer to see the phone, so the switch is not kept. */
    public void setSeephonetryagain(boolean seephonetryagain) {
    }

    public long getTransAmt() {
        return transAmt;
    }

    public void setTransAmt(long transAmt) {
        this.transAmt = transAmt;
    }

    public long getTransOtherAmt() {
        return transOtherAmt;
    }

    public void setTransOtherAmt(long transOtherAmt) {
        this.transOtherAmt = transOtherAmt;
    }

    public byte[] getTransCurrencyCode() {
        return transCurrencyCode;
    }

    public void setTransCurrencyCode(byte[] transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public byte[] getTransDate() {
        return transDate;
    }

    public void setTransDate(byte[] transDate) {
        this.transDate = transDate;
    }

    public byte[] getTransTime() {
        return transTime;
    }

    public void setTransTime(byte[] transTime) {
        this.transTime = transTime;
    }

    public byte[] getTransRandData() {
        return transRandData;
    }

    public void setTransRandData(byte[] transRandData) {
        this.transRandData = transRandData;
    }

    public byte[] getTransSequenceCounter() {
        return transSequenceCounter;
    }

    public void setTransSequenceCounter(byte[] transSequenceCounter) {
        this.transSequenceCounter = transSequenceCounter;
    }
}
