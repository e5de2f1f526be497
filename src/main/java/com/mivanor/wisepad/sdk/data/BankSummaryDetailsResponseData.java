package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a bank sale summary request; only the status fields of MSDataStore.
 */
public class BankSummaryDetailsResponseData extends MSDataStore implements Serializable {

    public BankSummaryDetailsResponseData() {
        super();
    }
}
