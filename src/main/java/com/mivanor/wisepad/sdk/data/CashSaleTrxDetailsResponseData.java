/*
 * Holds the looked-up details of one sale on top of MSDataStore's status fields. Whatever handles
 * the reply fills it through the setters, and callers read the voucher, the amount and the
 * reference number back through the three getters.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a cash or bank sale lookup: the sale's invoice, voucher, date, amount, RRN, reference
 * number, status and cheque number. Strings start as "".
 */
public class CashSaleTrxDetailsResponseData extends MSDataStore implements Serializable {
    private String invoiceNo = "";
    private String voucherNo = "";
    private String trxDate = "";
    private String trxAmount = "";
    private String rrNo = "";
    private String referenceNo = "";
    private String trxStatus = "";
    private String chequeNo = "";

    /**
     * Only runs MSDataStore's constructor, so each field here keeps its default until its setter
     * runs.
     */
    public CashSaleTrxDetailsResponseData() {
        super();
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public void setTrxDate(String trxDate) {
        this.trxDate = trxDate;
    }

    public String getTrxAmount() {
        return trxAmount;
    }

    /**
     * Stores the amount as the text it is given, with no parsing or check. A null replaces the
     * default, so getTrxAmount would then return null rather than an empty string.
     */
    public void setTrxAmount(String trxAmount) {
        this.trxAmount = trxAmount;
    }

    public void setRRNo(String rrNo) {
        this.rrNo = rrNo;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setChequeNo(String chequeNo) {
        this.chequeNo = chequeNo;
    }
}
