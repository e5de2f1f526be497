package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a pre-authorisation transaction lookup; only the status fields of MSDataStore.
 */
public class PreauthTransactionDetailsResponsedata extends MSDataStore implements Serializable {

    public PreauthTransactionDetailsResponsedata() {
        super();
    }
}
