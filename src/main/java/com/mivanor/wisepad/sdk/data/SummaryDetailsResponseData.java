package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of a card, QR or link sale summary request: per day the count and amount of the sales
 * (HistoryData TrxDate, TrxCount, TrxAmount), and the totals of the range.
 */
public class SummaryDetailsResponseData extends MSDataStore implements Serializable {
    /**
     * Starts as an empty list, not null. setSummaryData stores the list it is given as it is, null
     * included.
     */
    private ArrayList<HistoryData> summaryData = new ArrayList<HistoryData>();
    private String totalAmount = "";
    private String totalCount = "";

    public SummaryDetailsResponseData() {
        super();
    }

    public void setSummaryData(ArrayList<HistoryData> summaryData) {
        this.summaryData = summaryData;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }
}
