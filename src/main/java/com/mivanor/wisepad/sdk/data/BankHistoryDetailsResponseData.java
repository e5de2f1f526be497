package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a bank sale history request; only the status fields of MSDataStore.
 */
public class BankHistoryDetailsResponseData extends MSDataStore implements Serializable {

    public BankHistoryDetailsResponseData() {
        super();
    }
}
