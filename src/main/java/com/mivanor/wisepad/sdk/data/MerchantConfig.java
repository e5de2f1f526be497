package com.mivanor.wisepad.sdk.data;

import com.mivanor.wisepad.sdk.MSWisepadController.NETWORK_SOURCE;

import java.io.Serializable;

/**
 * Serializable holder of merchant and session settings. Object fields default to "" or false
 * rather than null; networkSource is the exception and starts null.
 */
public class MerchantConfig implements Serializable {
    private String referenceId = "";
    private String sessionToken = "";
    private String custCode = "";
    private String imeiNo = "";
    private String firstName = "";
    private String currency = "";
    /**
     * Flags are boxed Booleans, so a setter can store null and unboxing the getter result would
     * then throw.
     */
    private Boolean adminUser = false;
    private Boolean tipsRequired = false;

    private String merchantName = "";
    /**
     * Percentages are plain doubles with 0.0 meaning none; no range is enforced here.
     */
    private double conveniencePercentage = 0.0;
    private double serviceTax = 0.0;
    private Boolean emiEnabled = false;
    private Boolean saleWithCashEnabled = false;
    private String merchantAddress = "";
    private Boolean voidEnabled = false;
    private String mid = "";
    private String tid = "";
    /**
     * mcc has no accessor in this class, so it always stays "".
     */
    private String mcc = "";
    /**
     * Stays null until it is set, unlike the other fields, which start empty or false.
     */
    private NETWORK_SOURCE networkSource = null;

    /**
     * check if tips enable for this merchant or not
     * @return
     */
    public Boolean getTipsRequired() {
        return this.tipsRequired;
    }

    /**
     * enable/disable tips for this merchant
     * @param requiredFlag
     */
    public void setTipsRequired(Boolean requiredFlag) {
        this.tipsRequired = requiredFlag;
    }

    /**
     * get the merchant reference id
     * @return referenceId
     */
    public String getReferenceId() {
        return referenceId;
    }

    /**
     * set the Reference Id
     * @param referenceId
     */
    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * get the session token
     * @return
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * set the session token
     * @param sessionToken
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * get the customer id
     * @return
     */
    public String getCustCode() {
        return custCode;
    }

    /**
     * set the customer id
     * @param custCode
     */
    public void setCustCode(String custCode) {
        this.custCode = custCode;
    }

    /**
     * get the device imei no
     * @return
     */
    public String getImeiNo() {
        return imeiNo;
    }

    /**
     * set the device imei no
     * @param imeiNo
     */
    public void setImeiNo(String imeiNo) {
        this.imeiNo = imeiNo;
    }

    /**
     * Returns the user's first name.
     *
     * @return First name of the user
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Refers to the first name of the user
     *
     * @param firstName   Merchant's first name
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Returns the currency code of the user.
     *
     * @return Currency code of the user
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Refers to the currency of the user.
     *
     * @param currency  Currency code of the user
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    /**
     * flag indicates whether the user is an admin user
    * @return
    */
      public Boolean getAdminUser() {
          return adminUser;
      }

    /**
     * update the admin user flag
     * @param adminUser
     */
      public void setAdminUser(Boolean adminUser) {
          this.adminUser = adminUser;
      }

    /**
     * Returns the merchant name, "" when it was never set.
     */
    public String getMerchantName() {
        return merchantName;
    }

    /**
     * set the merchant name
     * @param merchantName
     */
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * get the merchant convenience percentage
     * @return
     */
    public double getConveniencePercentage() {
        return conveniencePercentage;
    }

    /**
     * set the merchant convenience percentage
     * @param conveniencePercentage
     */
    public void setConveniencePercentage(double conveniencePercentage) {
        this.conveniencePercentage = conveniencePercentage;
    }

    /**
     * get the merchant service tax
     * @return
     */
    public double getServiceTax() {
        return serviceTax;
    }

    /**
     * set the merchant service tax
     * @param serviceTax
     */
    public void setServiceTax(double serviceTax) {
        this.serviceTax = serviceTax;
    }

    /**
     * Refers to the type of network source used
     *
     * @return Value will be one of the enum values of {@link NETWORK_SOURCE}.
     */
    public NETWORK_SOURCE getNetworkSource() {
        return networkSource;
    }

    /**
     * updates the type of the network source
     *
     * @param networkSource   Type of network source used
     */
    public void setNetworkSource(NETWORK_SOURCE networkSource) {
        this.networkSource = networkSource;
    }

    /**
     * get the tid
     * @return
     */
    public String getTid() {
        return tid;
    }

    /**
     * set the tid
     * @param tid
     */
    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * get the mid
     * @return
     */
    public String getMid() {
        return mid;
    }

    /**
     * set the mid
     * @param mid
     */
    public void setMid(String mid) {
        this.mid = mid;
    }

    /**
     * get the merchant address
     * @return
     */
    public String getMerchantAddress() {
        return merchantAddress;
    }

    /**
     * set the merchant address
     * @param merchantAddress
     */
    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    /**
     * check if void is enable for this merchant
     * @return
     */
    public Boolean getVoidEnabled() {
        return voidEnabled;
    }

    /**
     * update the void flag
     * @param voidEnabled
     */
    public void setVoidEnabled(Boolean voidEnabled) {
        this.voidEnabled = voidEnabled;
    }

    /**
     * checks if sale with cash is enabled for this merchant
     * @return
     */
    public Boolean getSaleWithCashEnabled() {
        return saleWithCashEnabled;
    }

    /**
     * set the sale with cash flag
     * @param saleWithCashEnabled
     */
    public void setSaleWithCashEnabled(Boolean saleWithCashEnabled) {
        this.saleWithCashEnabled = saleWithCashEnabled;
    }

    /**
     * check if emi enable for this transactions
     * @return
     */
    public Boolean getEmiEnabledFlag() {
        return emiEnabled;
    }

    /**
     * set the emi enable flag
     * @param emiEnabled
     */
    public void setEmiEnabledFlag(Boolean emiEnabled) {
        this.emiEnabled = emiEnabled;
    }
}
