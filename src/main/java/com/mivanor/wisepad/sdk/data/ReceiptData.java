/*
 * Plain holder of receipt values as public mutable String fields, with no logic: amounts, rates
 * and flags alike are text, so any code that computes with or compares them must parse them
 * itself. Because the class is Serializable, an instance can travel through Java serialization,
 * for example as a Bundle or Intent extra.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * The receipt fields of a sale as the gateway returns them (merchant, card, amounts, EMV and EMI
 * details), read by the receipt screens and printers. Every field starts as "".
 */
public class ReceiptData implements Serializable {
    public String appId = "";
    public String appName = "";
    public String appVersion = "";
    public String authCode = "";
    public String bankLogoData = "";
    public String bankLogoName = "";
    public String bankName = "";
    /**
     * Amounts are kept as text exactly as set; no numeric format or decimal scale is enforced
     * here.
     */
    public String baseAmount = "";
    public String batchNo = "";
    public String billNo = "";
    public String cardHolderName = "";
    public String cardIssuer = "";
    public String cardNo = "";
    public String cardType = "";
    public String cashAmount = "";
    public String certif = "";
    public String currency = "";
    public String dateTime = "";
    public String discount = "";
    public String emiPer = "";
    public String emiPerMonthAmount = "";
    public String emiRate = "";
    public String emvSigExpDate = "";
    public String expDate = "";
    public String firstDigitsOfCard = "";
    public String instDiscPer = "";
    public String interestRate = "";
    public String invoiceNo = "";
    /**
     * This yes/no value, like isPinVarifed, is a String rather than a boolean, so an unset flag
     * reads as the empty string, not false.
     */
    public String isConvenceFeeEnable = "";
    public String isPinVarifed = "";
    public String loanAmount = "";
    public String mId = "";
    public String merchantAdd = "";
    public String merchantName = "";
    public String noOfEmi = "";
    public String refNo = "";
    public String rrNo = "";
    public String saleType = "";
    public String stan = "";
    public String tId = "";
    public String tipAmount = "";
    public String totalAmount = "";
    public String total_Pay_Amount = "";
    public String trxBatchNo = "";
    public String trxType = "";
    public String tsi = "";
    public String tvr = "";
    public String CBTermsConditionse = "";
    public String MfrName = "";
    public String Mobile = "";
    public String OfferTitle = "";
    public String ProdCategory = "";
    public String ProdDesc = "";
    public String ProdSerial = "";
    public String TermsConditionse = "";

    /**
     * Leaves each field at its initializer. Java deserialization restores the stored values
     * without running this constructor or the initializers, so a field stored as null comes back
     * null.
     */
    public ReceiptData() {
    }
}
