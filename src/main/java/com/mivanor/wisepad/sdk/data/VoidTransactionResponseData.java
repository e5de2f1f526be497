package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of voiding a transaction; only the status fields of MSDataStore.
 */
public class VoidTransactionResponseData extends MSDataStore implements Serializable {

    /**
     * Adds nothing to MSDataStore; the status fields carry the whole outcome of the void.
     */
    public VoidTransactionResponseData() {
        super();
    }
}
