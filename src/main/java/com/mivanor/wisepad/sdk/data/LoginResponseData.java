/*
 * Holds user and merchant identity, location, bank details, dealer and financing codes, two fee
 * rates and a long set of boolean switches, alongside the response status and error fields
 * inherited from MSDataStore. Every boolean starts false, every string starts empty and both
 * floats start at zero, so an object that was never filled reports every option as off and every
 * text value as empty. Accessors only store and return values; nothing here derives one field from
 * another or checks that related flags agree.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class LoginResponseData extends MSDataStore implements Serializable {
    private boolean firstTimePasswordChanged = false;
    private String referenceId = "";
    private String sessionTokeniser = "";
    private String imeiNo = "";
    private String firstName = "";
    private String currency = "";
    private boolean adminUser = false;
    private boolean tipsRequired = false;
    private boolean receiptRequired = false;
    private boolean cashSaleEnabled = false;
    private boolean preauthEnabled = false;
    private boolean saleWithCashEnabled = false;
    private boolean emiEnabled = false;
    private boolean voidEnabled = false;
    private boolean refundEnabled = false;
    private boolean caatEnabled = false;
    /**
     * groupLoginUser, pinBasedLogin and pinBypass are three independent flags; this class enforces
     * no combination, so pinBypass may be true while pinBasedLogin is false.
     */
    private boolean groupLoginUser = false;
    private boolean pinBasedLogin = false;
    private boolean pinBypass = false;
    private boolean g2User = false;
    private boolean bqrEnabled = false;
    private boolean bqrIdsEnabled = false;
    private boolean mChargeEnabled = false;
    private boolean mCardEnabled = false;
    private boolean sodexoEnabled = false;
    /**
     * Both fee values are plain floats with no unit or range check: the setters accept negative
     * numbers, NaN or values above 100, and the getters return exactly what was stored. Being
     * float, a value such as 0.1 is held only approximately, so sums built from it may show small
     * rounding differences; a caller reading 2.0 as a percent of a 500 sale gets 10, but no such
     * arithmetic happens in this class.
     */
    private float conveniencePercentage = 0f;
    private float serviceTax = 0f;
    /**
     * convenienceFeesEnabled is stored independently of conveniencePercentage, so the flag can be
     * true while the percentage is still zero, or the reverse.
     */
    private boolean convenienceFeesEnabled = false;
    private String merchantName = "";
    /**
     * mid, tid, mcc, otp and ifscCode use upper-case accessor names such as getMID, getOTP and
     * getIFSCCode rather than the field spelling.
     */
    private String mid = "";
    private String tid = "";
    private String merchantAddress = "";
    private String merchantAccNo = "";
    private String merchantBankName = "";
    private String mcc = "";
    private String city = "";
    private String state = "";
    private String postalCode = "";
    private String otp = "";

    /**
     * The dealer, financing and product code fields keep their m prefix in lower case in the
     * accessors, as getmDealerCode and setmDealerName.
     */
    private String mDealerCode = "";
    private String mDealerName = "";
    private String mTypeFinancing = "";
    private String mBusinessProductCode = "";
    /**
     * walletDetails is a single string, so any structure inside it is left for the caller to
     * parse.
     */
    private String walletDetails = "";
    private String ifscCode = "";
    private String bankAccountNumber = "";
    private String countryCode = "";
    private String virtualPaymentId = "";
    /**
     * payByLink and payByLinkBank are separate: the flag can be false while a bank value is set,
     * and nothing here clears one when the other changes.
     */
    private boolean payByLink = false;
    private String custCode = "";
    private String payByLinkBank = "";

    /**
     * Only calls the empty MSDataStore constructor; all starting values come from the field
     * initialisers, including the inherited responseStatus of false and errorNo of 0.
     */
    public LoginResponseData() {
        super();
    }

    public boolean isPayByLink() {
        return payByLink;
    }

    public void setPayByLink(boolean payByLink) {
        this.payByLink = payByLink;
    }

    public String getCustCode() {
        return custCode;
    }

    public void setCustCode(String custCode) {
        this.custCode = custCode;
    }

    public String getVirtualPaymentId() {
        return virtualPaymentId;
    }

    public void setVirtualPaymentId(String virtualPaymentId) {
        this.virtualPaymentId = virtualPaymentId;
    }

    /**
     * The flags mChargeEnabled and mCardEnabled are exposed as isMChargeEnabled and
     * isMCardEnabled, with an upper-case M after the is prefix.
     */
    public boolean isMChargeEnabled() {
        return mChargeEnabled;
    }

    public void setMChargeEnabled(boolean mChargeEnabled) {
        this.mChargeEnabled = mChargeEnabled;
    }

    public boolean isMCardEnabled() {
        return mCardEnabled;
    }

    public void setMCardEnabled(boolean mCardEnabled) {
        this.mCardEnabled = mCardEnabled;
    }

    public boolean isPinBypass() {
        return pinBypass;
    }

    public void setPinBypass(boolean pinBypass) {
        this.pinBypass = pinBypass;
    }

    public boolean isG2User() {
        return g2User;
    }

    public void setG2User(boolean g2User) {
        this.g2User = g2User;
    }

    /**
     * bqrEnabled and bqrIdsEnabled are separate flags with no link in this class; setting one
     * never changes the other.
     */
    public boolean isBQREnabled() {
        return bqrEnabled;
    }

    public void setBQREnabled(boolean bqrEnabled) {
        this.bqrEnabled = bqrEnabled;
    }

    public boolean isBQRIdsEnabled() {
        return bqrIdsEnabled;
    }

    public void setBQRIdsEnabled(boolean bqrIdsEnabled) {
        this.bqrIdsEnabled = bqrIdsEnabled;
    }

    public boolean isFirstTimePasswordChanged() {
        return firstTimePasswordChanged;
    }

    public void setFirstTimePasswordChanged(boolean firstTimePasswordChanged) {
        this.firstTimePasswordChanged = firstTimePasswordChanged;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Returns the stored sessionTokeniser string unchanged; it starts empty, so an empty result
     * means no value was set or an empty one was given.
     */
    public String getSessionTokeniser() {
        return sessionTokeniser;
    }

    public void setSessionTokeniser(String sessionTokeniser) {
        this.sessionTokeniser = sessionTokeniser;
    }

    public String getImeiNo() {
        return this.imeiNo;
    }

    public void setImeiNo(String imeiNo) {
        this.imeiNo = imeiNo;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * currency is free text; nothing here checks it against a set of codes, and it starts empty
     * rather than null.
     */
    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * adminUser defaults to false, so a fresh object reports a non-admin user until
     * setAdminUser(true) is called.
     */
    public boolean isAdminUser() {
        return this.adminUser;
    }

    public void setAdminUser(boolean adminUser) {
        this.adminUser = adminUser;
    }

    public boolean isCAATEnabled() {
        return caatEnabled;
    }

    public void setCAATEnabled(boolean caatEnabled) {
        this.caatEnabled = caatEnabled;
    }

    public boolean isTipsRequired() {
        return this.tipsRequired;
    }

    public void setTipsRequired(boolean tipsRequired) {
        this.tipsRequired = tipsRequired;
    }

    public boolean isReceiptRequired() {
        return this.receiptRequired;
    }

    public void setReceiptRequired(boolean receiptRequired) {
        this.receiptRequired = receiptRequired;
    }

    public boolean isCashSaleEnabled() {
        return this.cashSaleEnabled;
    }

    public void setCashSaleEnabled(boolean cashSaleEnabled) {
        this.cashSaleEnabled = cashSaleEnabled;
    }

    public boolean isPreauthEnabled() {
        return this.preauthEnabled;
    }

    public void setPreauthEnabled(boolean preauthEnabled) {
        this.preauthEnabled = preauthEnabled;
    }

    public boolean isSaleWithCashEnabled() {
        return this.saleWithCashEnabled;
    }

    public void setSaleWithCashEnabled(boolean saleWithCashEnabled) {
        this.saleWithCashEnabled = saleWithCashEnabled;
    }

    public boolean isEmiEnabled() {
        return this.emiEnabled;
    }

    public void setEmiEnabled(boolean emiEnabled) {
        this.emiEnabled = emiEnabled;
    }

    public boolean isVoidEnabled() {
        return this.voidEnabled;
    }

    public void setVoidEnabled(boolean voidEnabled) {
        this.voidEnabled = voidEnabled;
    }

    public boolean isRefundEnabled() {
        return this.refundEnabled;
    }

    public void setRefundEnabled(boolean refundEnabled) {
        this.refundEnabled = refundEnabled;
    }

    /**
     * Returns the stored float as is; with the default of 0f, a caller multiplying an amount by it
     * gets zero.
     */
    public float getConveniencePercentage() {
        return this.conveniencePercentage;
    }

    public void setConveniencePercentage(float conveniencePercentage) {
        this.conveniencePercentage = conveniencePercentage;
    }

    /**
     * serviceTax is kept apart from conveniencePercentage; nothing here combines the two, so any
     * total built from both is computed by the caller.
     */
    public float getServiceTax() {
        return this.serviceTax;
    }

    public void setServiceTax(float serviceTax) {
        this.serviceTax = serviceTax;
    }

    public boolean isConvenienceFeesEnabled() {
        return this.convenienceFeesEnabled;
    }

    public void setConvenienceFeesEnabled(boolean convenienceFeesEnabled) {
        this.convenienceFeesEnabled = convenienceFeesEnabled;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMID() {
        return this.mid;
    }

    public void setMID(String mid) {
        this.mid = mid;
    }

    public String getTID() {
        return this.tid;
    }

    public void setTID(String tid) {
        this.tid = tid;
    }

    public String getMerchantAddress() {
        return this.merchantAddress;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public String getMerchantAccNo() {
        return this.merchantAccNo;
    }

    public void setMerchantAccNo(String merchantAccNo) {
        this.merchantAccNo = merchantAccNo;
    }

    public String getMCC() {
        return this.mcc;
    }

    public void setMCC(String mcc) {
        this.mcc = mcc;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Holds the OTP value as a string, so leading zeros survive, which would be lost if it were
     * stored as a number.
     */
    public String getOTP() {
        return otp;
    }

    public void setOTP(String otp) {
        this.otp = otp;
    }

    public String getmDealerCode() {
        return this.mDealerCode;
    }

    public void setmDealerCode(String mDealerCode) {
        this.mDealerCode = mDealerCode;
    }

    public String getmDealerName() {
        return this.mDealerName;
    }

    public void setmDealerName(String mDealerName) {
        this.mDealerName = mDealerName;
    }

    public String getmTypeFinancing() {
        return this.mTypeFinancing;
    }

    public void setmTypeFinancing(String mTypeFinancing) {
        this.mTypeFinancing = mTypeFinancing;
    }

    public String getMerchantBankName() {
        return this.merchantBankName;
    }

    public void setMerchantBankName(String merchantBankName) {
        this.merchantBankName = merchantBankName;
    }

    public boolean isGroupLoginUser() {
        return groupLoginUser;
    }

    public void setGroupLoginUser(boolean groupLoginUser) {
        this.groupLoginUser = groupLoginUser;
    }

    public boolean isPinBasedLogin() {
        return pinBasedLogin;
    }

    public void setPinBasedLogin(boolean pinBasedLogin) {
        this.pinBasedLogin = pinBasedLogin;
    }

    public String getmBusinessProductCode() {
        return mBusinessProductCode;
    }

    public void setmBusinessProductCode(String mBusinessProductCode) {
        this.mBusinessProductCode = mBusinessProductCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getWalletDetails() {
        return walletDetails;
    }

    public void setWalletDetails(String walletDetails) {
        this.walletDetails = walletDetails;
    }

    public String getIFSCCode() {
        return ifscCode;
    }

    public void setIFSCCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    /**
     * The account number and IFSC code are held as text, so leading zeros and letters are kept as
     * given.
     */
    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isSodexoEnabled() {
        return sodexoEnabled;
    }

    public void setSodexoEnabled(boolean sodexoEnabled) {
        this.sodexoEnabled = sodexoEnabled;
    }

    public String getPayByLinkBank() {
        return payByLinkBank;
    }

    public void setPayByLinkBank(String payByLinkBank) {
        this.payByLinkBank = payByLinkBank;
    }

}
