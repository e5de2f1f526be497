/*
 * Wraps a bank name and a list of IPGBankListData entries alongside the inherited response fields;
 * the list starts empty, and both getter and setter pass the list reference itself, so changes a
 * caller makes to it show up in this object.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

public class IPGBankResponseData extends MSDataStore implements Serializable {
    private ArrayList<IPGBankListData> mIPGBankListData = new ArrayList<>();
    private String mBankName = "";

    public IPGBankResponseData() {
        super();
    }

    public ArrayList<IPGBankListData> getmIPGBankListData() {
        return this.mIPGBankListData;
    }

    public void setmIPGBankListData(ArrayList<IPGBankListData> mIPGBankListData) {
        this.mIPGBankListData = mIPGBankListData;
    }

    public String getmBankName() {
        return this.mBankName;
    }

    public void setmBankName(String mBankName) {
        this.mBankName = mBankName;
    }
}
