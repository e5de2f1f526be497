package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a pre-authorisation transaction lookup: the pre-authorised sale's invoice, date,
 * amount, card and host references. Strings start as "".
 */
public class PreauthTransactionDetailsResponsedata extends MSDataStore implements Serializable {
    private String invoiceNo = "";
    private String trxDate = "";
    private String trxAmount = "";
    private String cardHolderName = "";
    private String cardLastFourDigits = "";
    private String cardType = "";
    private String authNo = "";
    private String rrNo = "";
    private String stanNo = "";
    private String voucherNo = "";
    private String trxStatus = "";

    public PreauthTransactionDetailsResponsedata() {
        super();
    }

    public String getInvoiceNo() {
        return this.invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getTrxDate() {
        return this.trxDate;
    }

    public void setTrxDate(String trxDate) {
        this.trxDate = trxDate;
    }

    public String getTrxAmount() {
        return this.trxAmount;
    }

    public void setTrxAmount(String trxAmount) {
        this.trxAmount = trxAmount;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardLastFourDigits() {
        return this.cardLastFourDigits;
    }

    public void setCardLastFourDigits(String cardLastFourDigits) {
        this.cardLastFourDigits = cardLastFourDigits;
    }

    public String getCardType() {
        return this.cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getAuthNo() {
        return this.authNo;
    }

    public void setAuthNo(String authNo) {
        this.authNo = authNo;
    }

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

    public String getVoucherNo() {
        return this.voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getTrxStatus() {
        return this.trxStatus;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }
}
