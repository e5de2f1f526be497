/*
 * Holds the details of one invoice transaction as seventeen string fields, each starting empty,
 * alongside the response status, messages and error codes inherited from MSDataStore. Every getter
 * returns its field and every setter stores its argument unchanged. There is no parsing or
 * validation, so amounts, dates and numbers stay in whatever text form the caller supplies, and a
 * null passed to a setter replaces the empty default.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class InvoiceTransactionDetailsResponseData extends MSDataStore implements Serializable {
    private String invoiceNo = "";
    private String referenceNo = "";
    private String txnDate = "";
    /**
     * Amount is kept as text, so no rounding or currency conversion happens here; any numeric
     * handling is left to the code that reads it.
     */
    private String amount = "";
    /**
     * responseMsg belongs to this class and is distinct from the inherited success message and
     * failure reason, so setting one leaves the others as they were.
     */
    private String responseMsg = "";
    private String merchant = "";
    private String cardHolder = "";
    private String transactionNo = "";
    private String authCode = "";
    private String rrno = "";
    private String cardHolderMobile = "";
    private String merchantMobile = "";
    private String batchNo = "";
    private String cardLastDigits = "";
    private String custDeviceId = "";
    private String transType = "";
    private String voucherNo = "";

    /**
     * Only calls the empty MSDataStore constructor, so every field keeps its declared initial
     * value until a setter runs; the inherited response status starts as false.
     */
    public InvoiceTransactionDetailsResponseData() {
        super();
    }

    /**
     * Accessor names do not always match field names: invoiceNo is reached through getInvoiceNO
     * and setInvoiceNO, rrno through getRRNO and setRRNO, and cardLastDigits through
     * getCard_Last_Digits and setCard_Last_Digits.
     */
    public String getInvoiceNO() {
        return this.invoiceNo;
    }

    public void setInvoiceNO(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getReferenceNo() {
        return this.referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getTxnDate() {
        return this.txnDate;
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public String getAmount() {
        return this.amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getResponseMsg() {
        return this.responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public String getMerchant() {
        return this.merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getCardHolder() {
        return this.cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getTransactionNo() {
        return this.transactionNo;
    }

    public void setTransactionNo(String transactionNo) {
        this.transactionNo = transactionNo;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRRNO() {
        return this.rrno;
    }

    public void setRRNO(String rrno) {
        this.rrno = rrno;
    }

    public String getCardHolderMobile() {
        return this.cardHolderMobile;
    }

    public void setCardHolderMobile(String cardHolderMobile) {
        this.cardHolderMobile = cardHolderMobile;
    }

    public String getMerchantMobile() {
        return this.merchantMobile;
    }

    public void setMerchantMobile(String merchantMobile) {
        this.merchantMobile = merchantMobile;
    }

    public String getBatchNo() {
        return this.batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getCard_Last_Digits() {
        return this.cardLastDigits;
    }

    public void setCard_Last_Digits(String cardLastDigits) {
        this.cardLastDigits = cardLastDigits;
    }

    public String getCustDeviceId() {
        return this.custDeviceId;
    }

    public void setCustDeviceId(String custDeviceId) {
        this.custDeviceId = custDeviceId;
    }

    public String getTransType() {
        return this.transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
