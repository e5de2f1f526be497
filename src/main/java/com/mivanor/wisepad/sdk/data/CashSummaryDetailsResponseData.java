package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a cash sale summary request; only the status fields of MSDataStore.
 */
public class CashSummaryDetailsResponseData extends MSDataStore implements Serializable {

    public CashSummaryDetailsResponseData() {
        super();
    }
}
