package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of an OTP request (login OTP, IPG bank OTP); only the status fields of MSDataStore.
 */
public class OTPResponseData extends MSDataStore implements Serializable {

    /**
     * Nothing of its own to set; callers read only the inherited status fields.
     */
    public OTPResponseData() {
        super();
    }
}
