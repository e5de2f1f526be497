/*
 * Holds one row of a pay-by-link transaction list, which PayByLinkResponseData keeps in its list.
 * Each row is filled through its setters, and the amount, transaction id and mobile number are
 * read back through the three getters.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * One pay-by-link transaction of a status list: amount, user, transaction id and status,
 * customer name, mobile, e-mail and date. Strings start as "".
 */
public class PayByLinkTrxData implements Serializable {
    private String amount = "";
    private String userId = "";
    private String trxId = "";
    private String trxStatus = "";
    private String custName = "";
    private String mobileNo = "";
    private String emailId = "";
    private String trxDate = "";

    /**
     * Takes no arguments, so each field keeps its default until its setter runs.
     */
    public PayByLinkTrxData() {
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Stores the amount as text with no parsing or check. A null here makes getAmount return null
     * instead of an empty string.
     */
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

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getMobileNo() {
        return mobileNo;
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
}
