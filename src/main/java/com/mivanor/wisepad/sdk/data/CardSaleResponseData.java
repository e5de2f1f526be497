package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Response of a card sale, layered on CardData. String fields start as "" rather than null, so
 * readers can compare or print them without a null check unless a setter stores null.
 */
public class CardSaleResponseData extends CardData implements Serializable {

    private String cardSaleApprovedMessage = "";
    private String emvCardExpdate = "";
    private String switchCardType = "";
    private String standId = "";
    private String authCode = "";
    private String rrno = "";
    private String date = "";
    private String tid = "";
    private String mid = "";
    private String batchNo = "";
    private String voucherNo = "";
    private String cardType = "";
    private String cardBalance = "";
    private String fo39Tag = "";
    /**
     * Kept as text, not boolean, and starts as "false"; callers must compare the string, so a
     * value like "FALSE" or "0" would not match "false".
     */
    private String receiptEnabledForAutoVoid = "false";
    private String trxAmount = "";
    /**
     * The getter is getIsAutoVoid and the setter setISAutoVoid, so bean-style tools that pair
     * accessors by name will not see these as one property.
     */
    private boolean isAutoVoid = false;
    private boolean isPreAuthSale = false;
    /**
     * Receipt in raw text form; it is stored apart from receiptData, and setting one never updates
     * the other.
     */
    private String strReceiptData = "";
    private String mCardTicketNo = "";
    private String mCardBalanceAmount = "";
    private String reservedValue = "";
    /**
     * Starts false, so a response counts as unverified until setTrxVerified(true) is called.
     */
    private boolean trxVerified = false;
    /**
     * Each instance gets its own empty ReceiptData, so getReceiptData is non-null until a caller
     * passes null to the setter.
     */
    private ReceiptData receiptData = new ReceiptData();

    /**
     * Accessor names use FO39Tag while the field is fo39Tag; keep both names when renaming.
     */
    public String getFO39Tag() {
        return this.fo39Tag;
    }

    public void setFO39Tag(String fo39Tag) {
        this.fo39Tag = fo39Tag;
    }


    public String getmCardTicketNo() {
        return this.mCardTicketNo;
    }

    public void setmCardTicketNo(String mCardTicketNo) {
        this.mCardTicketNo = mCardTicketNo;
    }

    public String getmCardBalanceAmount() {
        return this.mCardBalanceAmount;
    }

    public void setmCardBalanceAmount(String mCardBalanceAmount) {
        this.mCardBalanceAmount = mCardBalanceAmount;
    }

    public String getStrReceiptData() {
        return strReceiptData;
    }

    public void setStrReceiptData(String strReceiptData) {
        this.strReceiptData = strReceiptData;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }

    /**
     * Stores the reference as given, so later changes to the passed object show up here.
     */
    public void setReceiptData(ReceiptData receiptData) {
        this.receiptData = receiptData;
    }

    /**
     * @return the isAutoVoid
     */
    public boolean getIsAutoVoid() {
        return this.isAutoVoid;
    }

    public void setISAutoVoid(boolean isAutoVoid) {
        this.isAutoVoid = isAutoVoid;
    }

    public boolean getIsPreAuthSale() {
        return isPreAuthSale;
    }

    public void setIsPreAuthSale(boolean isPreAuthSale) {
        this.isPreAuthSale = isPreAuthSale;
    }


    /**
     * @return the trxAmount
     */
    public String getTrxAmount() {
        return this.trxAmount;
    }

    public void setTrxAmount(String trxAmount) {
        this.trxAmount = trxAmount;
    }

    /**
     * @return the cardSaleApprovedMessage
     */
    public String getCardSaleApprovedMessage() {
        return this.cardSaleApprovedMessage;
    }

    /**
     * @param cardSaleApprovedMessage the cardSaleApprovedMessage to set
     */
    public void setCardSaleApprovedMessage(String cardSaleApprovedMessage) {
        this.cardSaleApprovedMessage = cardSaleApprovedMessage;
    }

    /**
     * @return the tid
     */
    public String getTID() {
        return this.tid;
    }

    /**
     * @param tid the tid to set
     */
    public void setTID(String tid) {
        this.tid = tid;
    }

    /**
     * @return the mid
     */
    public String getMID() {
        return this.mid;
    }

    /**
     * @param mid the mid to set
     */
    public void setMID(String mid) {
        this.mid = mid;
    }

    /**
     * @return the batchNo
     */
    public String getBatchNo() {
        return this.batchNo;
    }

    /**
     * @param batchNo the batchNo to set
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * @return the voucherNo
     */
    public String getVoucherNo() {
        return this.voucherNo;
    }

    /**
     * @param voucherNo the voucherNo to set
     */
    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    /**
     * @return the ReceiptEnabledForAutoVoid
     */
    public String getReceiptEnabledForAutoVoid() {
        return this.receiptEnabledForAutoVoid;
    }

    /**
     * @param receiptEnabledForAutoVoid the receiptEnabledForAutoVoid to set
     */
    public void setReceiptEnabledForAutoVoid(String receiptEnabledForAutoVoid) {
        this.receiptEnabledForAutoVoid = receiptEnabledForAutoVoid;
    }

    /**
     * @return the emvCardExpdate
     */
    public String getEmvCardExpdate() {
        return this.emvCardExpdate;
    }

    /**
     * @param emvCardExpdate the emvCardExpdate to set
     */
    public void setEmvCardExpdate(String emvCardExpdate) {
        this.emvCardExpdate = emvCardExpdate;
    }

    /**
     * @return the switchCardType
     */
    public String getSwitchCardType() {
        return this.switchCardType;
    }

    /**
     * @param switchCardType the switchCardType to set
     */
    public void setSwitchCardType(String switchCardType) {
        this.switchCardType = switchCardType;
    }

    /**
     * @return the standId
     */
    public String getStandId() {
        return this.standId;
    }

    /**
     * @param standId the standId to set
     */
    public void setStandId(String standId) {
        this.standId = standId;
    }

    /**
     * @return the authCode
     */
    public String getAuthCode() {
        return this.authCode;
    }

    /**
     * @param authCode the authCode to set
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * @return the rrno
     */
    public String getRRNO() {
        return this.rrno;
    }

    /**
     * @param rrno the rrno to set
     */
    public void setRRNO(String rrno) {
        this.rrno = rrno;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return this.date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * @return the cardType
     */
    public String getCardType() {
        return this.cardType;
    }

    /**
     * @param cardType the cardType to set
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * @return the cardBalance
     */
    public String getCardBalance() {
        return this.cardBalance;
    }

    public void setCardBalance(String cardBalance) {
        this.cardBalance = cardBalance;
    }

    public boolean isTrxVerified() {
        return trxVerified;
    }

    public void setTrxVerified(boolean trxVerified) {
        this.trxVerified = trxVerified;
    }


}
