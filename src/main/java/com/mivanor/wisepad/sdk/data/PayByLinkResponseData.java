/*
 * One type carries several kinds of pay-by-link reply, and each reply sets only the fields it
 * holds. A generated link fills invoiceID, a single-link status fills the transaction fields, and
 * a list reply fills mTransHistoryData with PayByLinkTrxData rows. Fields no setter touches keep
 * their defaults, so an unset field reads the same as an empty value.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of a pay-by-link request: the invoice id of a generated link, the status fields of one
 * link, or the list of link transactions. Strings start as "" and the list empty.
 */
public class PayByLinkResponseData extends MSDataStore implements Serializable {
    private String invoiceID = "";
    private String amount = "";
    private String userId = "";
    private String trxId = "";
    private String trxStatus = "";
    private String custName = "";
    private String mobileNo = "";
    private String emailId = "";
    private String trxDate = "";
    /**
     * Starts as an empty list rather than null, so a reader can loop over it even when the reply
     * carried no transactions.
     */
    private ArrayList<PayByLinkTrxData> mTransHistoryData = new ArrayList<PayByLinkTrxData>();

    public PayByLinkResponseData() {
        super();
    }

    public String getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(String invoiceID) {
        this.invoiceID = invoiceID;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTrxId() {
        return trxId;
    }

    public void setTrxId(String trxId) {
        this.trxId = trxId;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setTrxDate(String trxDate) {
        this.trxDate = trxDate;
    }

    /**
     * Returns the list itself, not a copy, so adding to or removing from the result changes this
     * object's list.
     */
    public ArrayList<PayByLinkTrxData> getmTransHistoryData() {
        return mTransHistoryData;
    }

    /**
     * Replaces the whole list reference. Passing null would make getmTransHistoryData return null
     * instead of an empty list.
     */
    public void setmTransHistoryData(ArrayList<PayByLinkTrxData> mTransHistoryData) {
        this.mTransHistoryData = mTransHistoryData;
    }
}
