package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of uploading a card sale receipt and signature; only the status fields of MSDataStore.
 */
public class CardSaleReceiptResponseData extends MSDataStore implements Serializable {

    /**
     * Nothing of its own to set; callers read only the inherited status fields.
     */
    public CardSaleReceiptResponseData() {
        super();
    }
}
