package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a merchant password change; only the status fields of MSDataStore.
 */
public class ChangePasswordResponseData extends MSDataStore implements Serializable {

    /**
     * Nothing of its own to set; callers read only the inherited status fields.
     */
    public ChangePasswordResponseData() {
        super();
    }
}
