/*
 * Adds seven String result fields to the status fields inherited from MSDataStore. Each setter
 * stores the given value as is, with no check or trimming.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a zero-amount (airline) sale: approval code, card last four digits, RRN, STAN,
 * merchant and terminal ids and voucher number. Strings start as "".
 */
public class TransactionResponseData extends MSDataStore implements Serializable {
    private String authCode = "";
    private String last4Digits = "";
    private String rrNo = "";
    private String stanNo = "";
    private String merchantId = "";
    private String terminalId = "";
    private String voucherNo = "";

    /**
     * Runs MSDataStore's constructor first; only then do this class's field initializers set every
     * string to the empty string.
     */
    public TransactionResponseData() {
        super();
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * A null argument replaces the empty-string default, so getAuthCode can then return null; the
     * other setters behave the same way.
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setLast4Digits(String last4Digits) {
        this.last4Digits = last4Digits;
    }

    public String getRRNo() {
        return rrNo;
    }

    public void setRRNo(String rrNo) {
        this.rrNo = rrNo;
    }

    public void setStanNo(String stanNo) {
        this.stanNo = stanNo;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
