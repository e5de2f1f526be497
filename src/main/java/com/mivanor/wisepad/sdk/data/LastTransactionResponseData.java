/*
 * Describes a single transaction's outcome, holding its date, amount, type, notes, reference
 * numbers, status, terminal message and card details as empty-initialised strings, plus a
 * ReceiptData object created with each instance. It inherits MSDataStore's response status and
 * error fields, so one object carries both the response outcome and the transaction values. All
 * accessors store and return values as given, without parsing.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class LastTransactionResponseData extends MSDataStore implements Serializable {
    private String trxDate = "";
    private String cardHolderName = "";
    private String cardLastFourDigits = "";
    private String trxAmount = "";
    private String trxType = "";
    private String trxNotes = "";
    private String voucherNo = "";
    private String authNo = "";
    private String rrNo = "";
    private String stanNo = "";
    private String trxStatus = "";
    /**
     * trxStatus and terminalMessage are fields of this class, independent of the inherited
     * responseStatus and message fields; setting one never updates the other.
     */
    private String terminalMessage = "";
    private String mid = "";
    private String tid = "";
    private String batchNo = "";
    private String receiptNo = "";
    private String cardType = "";
    private String ksn = "";
    /**
     * Starts as a fresh ReceiptData rather than null, so getReceiptData returns a non-null object
     * even if no receipt was set; setReceiptData replaces it with the given reference, and passing
     * null makes the getter return null.
     */
    private ReceiptData receiptData = new ReceiptData();

    /**
     * Only runs the empty MSDataStore constructor; the field initialisers supply all starting
     * values, including the inherited status of false.
     */
    public LastTransactionResponseData() {
        super();

    }

    public String getTrxDate() {
        return this.trxDate;
    }

    public void setTrxDate(String trxDate) {
        this.trxDate = trxDate;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardLastFourDigits() {
        return cardLastFourDigits;
    }

    public void setCardLastFourDigits(String cardLastFourDigits) {
        this.cardLastFourDigits = cardLastFourDigits;
    }

    public String getTrxAmount() {
        return this.trxAmount;
    }

    public void setTrxAmount(String trxAmount) {
        this.trxAmount = trxAmount;
    }

    public String getTrxType() {
        return this.trxType;
    }

    public void setTrxType(String trxType) {
        this.trxType = trxType;
    }

    public String getTrxNotes() {
        return this.trxNotes;
    }

    public void setTrxNotes(String trxNotes) {
        this.trxNotes = trxNotes;
    }

    public String getVoucherNo() {
        return this.voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getAuthNo() {
        return this.authNo;
    }

    public void setAuthNo(String authNo) {
        this.authNo = authNo;
    }

    /**
     * Like getMID, getTID and getKSN, this accessor spells its field name in a different case,
     * here rrNo as RRNo.
     */
    public String getRRNo() {
        return this.rrNo;
    }

    public void setRRNo(String rrNo) {
        this.rrNo = rrNo;
    }

    public String getStanNo() {
        return this.stanNo;
    }

    public void setStanNo(String stanNo) {
        this.stanNo = stanNo;
    }

    public String getTrxStatus() {
        return this.trxStatus;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public String getTerminalMessage() {
        return this.terminalMessage;
    }

    public void setTerminalMessage(String terminalMessage) {
        this.terminalMessage = terminalMessage;
    }

    public String getMID() {
        return this.mid;
    }

    public void setMID(String mid) {
        this.mid = mid;
    }

    public String getTID() {
        return this.tid;
    }

    public void setTID(String tid) {
        this.tid = tid;
    }

    public String getBatchNo() {
        return this.batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getReceiptNo() {
        return this.receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getCardType() {
        return this.cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * @return the receiptData
     */
    public ReceiptData getReceiptData() {
        // Returns the held object itself, so changes made through the returned reference affect
        // this response.
        return this.receiptData;
    }

    public void setReceiptData(ReceiptData receiptData) {
        this.receiptData = receiptData;
    }

    /**
     * @return the ksn
     */
    public String getKSN() {
        return this.ksn;
    }

    /**
     * @param ksn the ksn to set
     */
    public void setKSN(String ksn) {
        this.ksn = ksn;
    }
}
