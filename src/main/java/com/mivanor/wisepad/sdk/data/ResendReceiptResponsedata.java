package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a request to resend a sale receipt; only the status fields of MSDataStore.
 */
public class ResendReceiptResponsedata extends MSDataStore implements Serializable {

    /**
     * Adds nothing to MSDataStore; the status fields carry the whole outcome of the resend.
     */
    public ResendReceiptResponsedata() {
        super();
    }
}
