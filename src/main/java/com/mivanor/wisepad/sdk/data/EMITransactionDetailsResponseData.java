package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of the EMI plan lookup for a sale: the list of plans offered. The list starts empty and
 * is filled in place by the request.
 */
public class EMITransactionDetailsResponseData extends MSDataStore implements Serializable {
    /**
     * Final and never replaced: the request adds to the list this getter returns, so it must not
     * be copied or swapped.
     */
    private final ArrayList<EMIData> emiTxtArrayListData = new ArrayList<EMIData>();

    public EMITransactionDetailsResponseData() {
        super();
    }

    public ArrayList<EMIData> getEmiTxtArrayListData() {
        return emiTxtArrayListData;
    }
}
