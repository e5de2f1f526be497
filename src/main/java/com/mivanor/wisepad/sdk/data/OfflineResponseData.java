/*
 * Wraps a list of OfflineTransationData next to the inherited response fields; the list has no
 * initializer, so getOfflineTransactions returns null until the setter is called.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

public class OfflineResponseData extends MSDataStore implements Serializable {

    ArrayList<OfflineTransationData> offlineTransactions;

    public ArrayList<OfflineTransationData> getOfflineTransactions() {
        return offlineTransactions;
    }

    public void setOfflineTransactions(ArrayList<OfflineTransationData> offlineTransactions) {
        this.offlineTransactions = offlineTransactions;
    }
}
