/*
 * Describes one bank account entry, holding codes, names, account details and location text as
 * strings that all start empty, plus the status and error fields inherited from MSDataStore.
 * Instances are gathered in the list held by IPGBankResponseData, and since the superclass is
 * Serializable the list can be serialized together with its entries. Setters store whatever they
 * are given without checks, so passing null replaces the empty default and the matching getter
 * then returns null.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class IPGBankListData extends MSDataStore implements Serializable {
    private String bankCode = "";
    private String bankName = "";
    private String bankBranch = "";
    private String ifsc = "";
    private String accountType = "";
    private String accountNo = "";
    private String locationCode = "";
    private String address = "";
    private String location = "";
    private String pincode = "";

    /**
     * Calls the MSDataStore constructor, which does nothing, so every field keeps its declared
     * initial value and the inherited responseStatus starts as false.
     */
    public IPGBankListData() {
        super();
    }

    public String getBankCode() {
        return this.bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankName() {
        return this.bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankBranch() {
        return this.bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getIFSC() {
        return this.ifsc;
    }

    public void setIFSC(String ifsc) {
        this.ifsc = ifsc;
    }

    public String getAccountType() {
        return this.accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountNo() {
        return this.accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getLocationCode() {
        return this.locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPincode() {
        return this.pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

}
