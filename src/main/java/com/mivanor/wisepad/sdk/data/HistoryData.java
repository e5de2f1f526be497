/*
 * Holds one history entry as a plain Serializable bean that does not extend MSDataStore, so it
 * carries no response status or error fields; most values are public fields read and written
 * directly, and getters and setters cover only some of them.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class HistoryData implements Serializable {
    public String MonthAlias = "";
    /**
     * Amount and count default to the text "0" rather than empty, so a caller that parses them as
     * numbers gets zero for an unset entry; the fields declared without an initializer start as
     * null.
     */
    public String TrxAmount = "0";
    public String TrxCount = "0";
    public String MonthId = "";
    public String trxDate;
    public String trxType;
    public String trxNotes;
    public String TerminalMessage;
    public String TrxStatus;
    public String cardLastFourDigits;
    public String stanSale;
    public String voucherSale;
    public String authNo;
    public String rrNo;
    public String merchantInvoce;
    public String MchargeStatus = "";
    public String MchargeAuthcode = "";
    public String MchargeTransId = "";
    public String chequeNo;
    /**
     * Backs getTrxDate and setTrxDate; it is separate from the public trxDate field, so writing
     * one leaves the other unchanged.
     */
    private String trxDateValue = "";

    public String getMchargeStatus() {
        return MchargeStatus;
    }

    public void setMchargeStatus(String mchargeStatus) {
        MchargeStatus = mchargeStatus;
    }

    public String getMchargeAuthcode() {
        return MchargeAuthcode;
    }

    public void setMchargeAuthcode(String mchargeAuthcode) {
        MchargeAuthcode = mchargeAuthcode;
    }

    public String getMchargeTransId() {
        return MchargeTransId;
    }

    public void setMchargeTransId(String mchargeTransId) {
        MchargeTransId = mchargeTransId;
    }

    public String getTrxDate() {
        return trxDateValue;
    }

    public void setTrxDate(String date) {
        this.trxDateValue = date;
    }

    public String getMonthAlias() {
        return MonthAlias;
    }

    public void setMonthAlias(String MonthAlias) {
        this.MonthAlias = MonthAlias;
    }

    public String getTrxAmount() {
        return TrxAmount;
    }

    public void setTrxAmount(String TrxAmount) {
        this.TrxAmount = TrxAmount;
    }

    public String getTrxCount() {
        return TrxCount;
    }

    public void setTrxCount(String TrxCount) {
        this.TrxCount = TrxCount;
    }

    public String getMonthId() {
        return MonthId;
    }

    public void setMonthId(String MonthId) {
        this.MonthId = MonthId;
    }
}
