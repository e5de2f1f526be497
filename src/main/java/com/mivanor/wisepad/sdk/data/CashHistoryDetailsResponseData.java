package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of a cash sale history request: the sales of the day, one HistoryData each.
 */
public class CashHistoryDetailsResponseData extends MSDataStore implements Serializable {
    private ArrayList<HistoryData> historyData = new ArrayList<HistoryData>();

    public CashHistoryDetailsResponseData() {
        super();
    }

    public ArrayList<HistoryData> getHistoryData() {
        return historyData;
    }

    public void setHistoryData(ArrayList<HistoryData> historyData) {
        this.historyData = historyData;
    }
}
