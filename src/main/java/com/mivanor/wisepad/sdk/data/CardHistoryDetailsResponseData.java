package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a card sale history request; only the status fields of MSDataStore.
 */
public class CardHistoryDetailsResponseData extends MSDataStore implements Serializable {

    public CardHistoryDetailsResponseData() {
        super();
    }
}
