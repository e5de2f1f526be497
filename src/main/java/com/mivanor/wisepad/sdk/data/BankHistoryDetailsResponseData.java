package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of a bank (cheque) sale history request: the sales of the day, one HistoryData each.
 */
public class BankHistoryDetailsResponseData extends MSDataStore implements Serializable {
    private ArrayList<HistoryData> historyData = new ArrayList<HistoryData>();

    public BankHistoryDetailsResponseData() {
        super();
    }

    public ArrayList<HistoryData> getHistoryData() {
        return historyData;
    }

    public void setHistoryData(ArrayList<HistoryData> historyData) {
        this.historyData = historyData;
    }
}
