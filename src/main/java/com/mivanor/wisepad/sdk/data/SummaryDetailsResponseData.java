package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a card, QR or link sale summary request; only the status fields of MSDataStore.
 */
public class SummaryDetailsResponseData extends MSDataStore implements Serializable {

    public SummaryDetailsResponseData() {
        super();
    }
}
