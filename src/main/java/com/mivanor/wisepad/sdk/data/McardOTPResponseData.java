/*
 * Holds a token, mobile number, card expiry date and card holder name as strings that start empty,
 * next to MSDataStore's response fields, and since it declares no constructor Java supplies a
 * default one that runs the empty superclass constructor and leaves every field at its initial
 * value.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class McardOTPResponseData extends MSDataStore implements Serializable {

    private String mToken = "";
    private String mMobileNo = "";
    private String mCardExpDate = "";
    private String mCardHolderName = "";

    public String getmCardExpDate() {
        return mCardExpDate;
    }

    public void setmCardExpDate(String mCardExpDate) {
        this.mCardExpDate = mCardExpDate;
    }

    public String getmCardHolderName() {
        return mCardHolderName;
    }

    public void setmCardHolderName(String mCardHolderName) {
        this.mCardHolderName = mCardHolderName;
    }

    public String getmToken() {
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }

    public String getmMobileNo() {
        return mMobileNo;
    }

    public void setmMobileNo(String mMobileNo) {
        this.mMobileNo = mMobileNo;
    }
}
