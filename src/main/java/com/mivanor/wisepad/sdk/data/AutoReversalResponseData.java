package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of the automatic reversal of a card sale that could not complete; only the status
 * fields of MSDataStore.
 */
public class AutoReversalResponseData extends MSDataStore implements Serializable {

    /**
     * Nothing of its own to set; callers read only the inherited status fields.
     */
    public AutoReversalResponseData() {
        super();
    }
}
