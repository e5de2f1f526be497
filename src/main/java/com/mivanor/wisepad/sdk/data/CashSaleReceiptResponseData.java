package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of uploading a cash or bank sale receipt and signature; only the status fields of
 * MSDataStore.
 */
public class CashSaleReceiptResponseData extends MSDataStore implements Serializable {

    /**
     * Nothing of its own to set; callers read only the inherited status fields.
     */
    public CashSaleReceiptResponseData() {
        super();
    }
}
