package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of a card sale history request: one HistoryData per card transaction, newest first as
 * the gateway sends them.
 */
public class CardHistoryDetailsResponseData extends MSDataStore implements Serializable {
    private ArrayList<HistoryData> historyData = new ArrayList<HistoryData>();

    public CardHistoryDetailsResponseData() {
        super();
    }

    public ArrayList<HistoryData> getHistoryData() {
        return historyData;
    }

    public void setHistoryData(ArrayList<HistoryData> historyData) {
        this.historyData = historyData;
    }
}
