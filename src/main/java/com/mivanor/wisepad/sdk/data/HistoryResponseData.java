package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of a history request (monthly, daily or per-transaction): the list of history records.
 */
public class HistoryResponseData extends MSDataStore implements Serializable {
    private ArrayList<HistoryData> historyData = new ArrayList<HistoryData>();

    public HistoryResponseData() {
        super();
    }

    public ArrayList<HistoryData> getHistoryData() {
        return historyData;
    }

    /**
     * Replaces the list reference; if null is passed, getHistoryData returns null instead of an
     * empty list.
     */
    public void setHistoryData(ArrayList<HistoryData> historyData) {
        this.historyData = historyData;
    }
}
