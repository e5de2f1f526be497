package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a cash sale history request; only the status fields of MSDataStore.
 */
public class CashHistoryDetailsResponseData extends MSDataStore implements Serializable {

    public CashHistoryDetailsResponseData() {
        super();
    }
}
