/*
 * Holds the reply to a pre-authorisation lookup on top of MSDataStore's status fields. The setters
 * take each value of the reply, and of these values the amount and the auth number are read back,
 * through getTrxAmount and getAuthNo.
 */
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

    /**
     * Only runs MSDataStore's constructor, so all eleven fields keep their defaults until they are
     * set.
     */
    public PreauthTransactionDetailsResponsedata() {
        super();
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setTrxDate(String trxDate) {
        this.trxDate = trxDate;
    }

    public String getTrxAmount() {
        return this.trxAmount;
    }

    /**
     * Keeps the amount as the text it receives, unparsed, so the format getTrxAmount returns is
     * whatever the caller passed in.
     */
    public void setTrxAmount(String trxAmount) {
        this.trxAmount = trxAmount;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCardLastFourDigits(String cardLastFourDigits) {
        this.cardLastFourDigits = cardLastFourDigits;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getAuthNo() {
        return this.authNo;
    }

    /**
     * Stores the auth number unchanged. A null is accepted and is then returned by getAuthNo in
     * place of the default.
     */
    public void setAuthNo(String authNo) {
        this.authNo = authNo;
    }

    public void setRRNo(String rrNo) {
        this.rrNo = rrNo;
    }

    public void setStanNo(String stanNo) {
        this.stanNo = stanNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }
}
