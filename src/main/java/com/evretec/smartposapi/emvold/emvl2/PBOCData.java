package com.evretec.smartposapi.emvold.emvl2;

/**
 * Parameters of one legacy PBOC transaction (EMVL2.beginExecuteProcess): amounts in the minor
 * unit, date and time as BCD hex, the process and transaction types, the card interface, the
 * forced-online and electronic-cash switches and the terminal data used when no setParam data is
 * kept.
 */
public class PBOCData {
    /**
     * Minor units, so 12.34 is 1234.
     */
    private long amount;
    /**
     * 0 when there is no cash back.
     */
    private long otherAmount;
    private String tradeDate;
    private String tradeTime;
    /** 2 contact card, any other value contactless. */
    private int inputType;
    private int processType;
    /**
     * The single 9C byte, for example 0x00 for goods and services.
     */
    private byte transType;
    private int transFlow;
    private int serialNumber;
    private byte[] ifdSerialNum;
    /**
     * There are two separate force-online switches: this one for contactless, pbocForceOnline for
     * contact. Set the one that matches inputType.
     */
    private boolean mandatoryOnline;
    private boolean pbocForceOnline;
    /**
     * The fixed electronic-cash choice. When callbackEC is true, the app is asked through callback
     * code 7 instead.
     */
    private boolean supportEC;
    private boolean supportGM;
    /**
     * Takes precedence over supportEC when set.
     */
    private boolean callbackEC;
    private boolean callbackConfirmTransType;
    /**
     * The m-fields are terminal data used only when no setParam data is kept.
     */
    private byte[] mTransCurrCode;
    private byte[] mTermCountryCode;
    private byte[] mCap;
    private byte[] mAddCap;
    private byte[] mType;

    /** Amount authorised (9F02). */
    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /** Amount other, cash back (9F03). */
    public long getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(long otherAmount) {
        this.otherAmount = otherAmount;
    }

    /** yyyyMMdd or yyMMdd as hex digits (9A). */
    public String getTradeDate() {
        // The date is given as hex digits, in either the yyyyMMdd or the yyMMdd form.
        return tradeDate;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    /** HHmmss as hex digits (9F21). */
    public String getTradeTime() {
        // HHmmss as hex digits, so 143005 is 14:30:05.
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /** The kernel's process (transaction kind) it runs. */
    public int getProcessType() {
        return processType;
    }

    public void setProcessType(int processType) {
        this.processType = processType;
    }

    /** Transaction type (9C). */
    public byte getTransType() {
        return transType;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    /** The kernel's flow (full or simplified). */
    public int getTransFlow() {
        return transFlow;
    }

    public void setTransFlow(int transFlow) {
        this.transFlow = transFlow;
    }

    /** Transaction sequence counter (9F41). */
    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** Interface device serial number (9F1E). */
    public byte[] getIfdSerialNum() {
        return ifdSerialNum;
    }

    public void setIfdSerialNum(byte[] ifdSerialNum) {
        this.ifdSerialNum = ifdSerialNum;
    }

    /** Contactless transactions forced online. */
    public boolean isMandatoryOnline() {
        // Applies to contactless transactions only; contact ones use isPbocForceOnline.
        return mandatoryOnline;
    }

    public void setMandatoryOnline(boolean mandatoryOnline) {
        this.mandatoryOnline = mandatoryOnline;
    }

    /** Contact transactions forced online. */
    public boolean isPbocForceOnline() {
        return pbocForceOnline;
    }

    public void setPbocForceOnline(boolean pbocForceOnline) {
        this.pbocForceOnline = pbocForceOnline;
    }

    public boolean isSupportEC() {
        return supportEC;
    }

    public void setSupportEC(boolean supportEC) {
        this.supportEC = supportEC;
    }

    /** SM (national) algorithms supported. */
    public boolean isSupportGM() {
        return supportGM;
    }

    public void setSupportGM(boolean supportGM) {
        this.supportGM = supportGM;
    }

    /** Ask the app (callback code 7) whether to use electronic cash, instead of deciding by isSupportEC. */
    public boolean isCallbackEC() {
        return callbackEC;
    }

    public void setCallbackEC(boolean callbackEC) {
        this.callbackEC = callbackEC;
    }

    /** Ask the app (callback code 8) to confirm the transaction type. */
    public boolean isCallbackConfirmTransType() {
        return callbackConfirmTransType;
    }

    public void setCallbackConfirmTransType(boolean callbackConfirmTransType) {
        this.callbackConfirmTransType = callbackConfirmTransType;
    }

    /** Transaction currency code (5F2A). */
    public byte[] getmTransCurrCode() {
        return mTransCurrCode;
    }

    public void setmTransCurrCode(byte[] mTransCurrCode) {
        this.mTransCurrCode = mTransCurrCode;
    }

    /** Terminal country code (9F1A). */
    public byte[] getmTermCountryCode() {
        return mTermCountryCode;
    }

    public void setmTermCountryCode(byte[] mTermCountryCode) {
        this.mTermCountryCode = mTermCountryCode;
    }

    /** Terminal capabilities (9F33). */
    public byte[] getmCap() {
        return mCap;
    }

    public void setmCap(byte[] mCap) {
        this.mCap = mCap;
    }

    /** Additional terminal capabilities (9F40). */
    public byte[] getmAddCap() {
        return mAddCap;
    }

    public void setmAddCap(byte[] mAddCap) {
        this.mAddCap = mAddCap;
    }

    /** Terminal type (9F35). */
    public byte[] getmType() {
        return mType;
    }

    public void setmType(byte[] mType) {
        this.mType = mType;
    }
}
