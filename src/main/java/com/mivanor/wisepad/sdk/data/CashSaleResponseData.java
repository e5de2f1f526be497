package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a cash or bank sale: invoice and voucher numbers, date, merchant and terminal ids
 * and the receipt fields. Strings start as "" and receiptData as an empty ReceiptData.
 */
public class CashSaleResponseData extends MSDataStore implements Serializable {
    private String invoiceNo = "";
    private String voucherNo = "";
    private String date = "";
    private String mid = "";
    private String tid = "";
    /**
     * Starts as an empty ReceiptData, so getReceiptData can be read before a reply fills it;
     * setReceiptData stores null as given, and the getter then returns null.
     */
    private ReceiptData receiptData = new ReceiptData();

    public CashSaleResponseData() {
        super();
    }

    public String getInvoiceNo() {
        return invoiceNo;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The sale reply's own MID; the merchant profile keeps a separate copy in PreferenceStore.
     */
    public String getMID() {
        return mid;
    }

    public void setMID(String mid) {
        this.mid = mid;
    }

    public String getTID() {
        return tid;
    }

    public void setTID(String tid) {
        this.tid = tid;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }

    public void setReceiptData(ReceiptData receiptData) {
        this.receiptData = receiptData;
    }
}
