package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a cash sale transaction lookup; only the status fields of MSDataStore.
 */
public class CashSaleTrxDetailsResponseData extends MSDataStore implements Serializable {

    public CashSaleTrxDetailsResponseData() {
        super();
    }
}
