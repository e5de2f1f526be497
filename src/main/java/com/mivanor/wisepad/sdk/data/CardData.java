/*
 * Holds the data read from one card: number, holder name, expiry, first and last four digits,
 * service code, TLV data and other strings. It also holds flags for PIN, signature, NFC and
 * fallback, and a CARDSCHEMERRESULTS value. The class extends MSDataStore and is Serializable, and
 * every accessor only reads or assigns one field.
 */
package com.mivanor.wisepad.sdk.data;

import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

import java.io.Serializable;

public class CardData extends MSDataStore implements Serializable {

	/**
	 * cardSchemeResults has no initializer, so it is null until setCardSchemeResults is called.
	 * The string fields below start as "" instead.
	 */
	private MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemeResults;
	private String creditCardNo="";
	private String cardHolderName="";
	private String expiryDate="";
	private String first4Digits="";
	private String last4Digits="";
	private String serviceCode="";
	private String tvr="";
	private String tsi="";
	private String applicationName="";
	private String appIdentifier="";
	private String certif="";
	private String deviceId = "";
	/**
	 * Flag defaults are pin false, signatureRequired true, nfcCard false and allowFallBack false.
	 * A new CardData therefore reports that a signature is required until
	 * setSignatureRequired(false) is called.
	 */
	private boolean pin = false;
	private boolean signatureRequired = true;
	private boolean nfcCard = false;
	private String tlvData="";
	private String epbKsn="";
	private String epb="";
	private String paddingInfo="";
	private boolean allowFallBack = false;

	/**
	 * The constructor is empty, so a new object holds exactly the field defaults declared above.
	 */
	public CardData(){

	}

	public String getDeviceId() {

		return deviceId;
	}

	public void setDeviceId(String value) {

		this.deviceId = value;
	}


	public MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS getCardSchemeResults() {
		return cardSchemeResults;
	}

	public void setCardSchemeResults(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemeResults) {
		this.cardSchemeResults = cardSchemeResults;
	}

	public String getCreditCardNo() {
		return creditCardNo;
	}

	/**
	 * The number is stored as given. first4Digits and last4Digits are separate fields, and this
	 * setter does not fill them from it.
	 */
	public void setCreditCardNo(String creditCardNo) {
		this.creditCardNo = creditCardNo;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getFirst4Digits() {
		return first4Digits;
	}

	public void setFirst4Digits(String first4Digits) {
		this.first4Digits = first4Digits;
	}

	public String getLast4Digits() {
		return last4Digits;
	}

	public void setLast4Digits(String last4Digits) {
		this.last4Digits = last4Digits;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getAppIdentifier() {
		return appIdentifier;
	}

	public void setAppIdentifier(String appIdentifier) {
		this.appIdentifier = appIdentifier;
	}

	/**
	 * Several accessors do not match their field names: getTVR and getTSI for tvr and tsi,
	 * getEPBKsn and getEPB for epbKsn and epb, and isNFCCard for nfcCard. Find them by method name
	 * rather than by field name.
	 */
	public String getTVR() {
		return tvr;
	}

	public void setTVR(String tvr) {
		this.tvr = tvr;
	}

	public String getTSI() {
		return tsi;
	}

	public void setTSI(String tsi) {
		this.tsi = tsi;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getCertif() {
		return certif;
	}

	public void setCertif(String certif) {
		this.certif = certif;
	}

	public boolean isPin() {
		return pin;
	}

	public void setPin(boolean pin) {
		this.pin = pin;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	public String getTlvData() {
		return tlvData;
	}

	public void setTlvData(String tlvData) {
		this.tlvData= tlvData;
	}

	public String getEPBKsn() {
		return epbKsn;
	}

	/**
	 * The EPB setters take a parameter named s and store it unchanged. No format or length is
	 * checked, and null replaces the "" default.
	 */
	public void setEPBKsn(String s) {
		this.epbKsn = s;
	}

	public String getEPB() {
		return epb;
	}

	public void setEPB(String s) {
		this.epb = s;
	}

	public String getPaddingInfo() {
		return paddingInfo;
	}

	public void setPaddingInfo(String s) {
		this.paddingInfo = s;
	}

	public boolean isAllowFallBack() {
		return allowFallBack;
	}

	/**
	 * allowFallBack only records a value here. Nothing in this class reads it or changes any other
	 * field when it is set.
	 */
	public void setAllowFallBack(boolean allowFallBack) {
		this.allowFallBack = allowFallBack;
	}

	public boolean isNFCCard(){
		return nfcCard;
	}

	public void setNFCCard(boolean nfcCard){
		this.nfcCard = nfcCard;
	}
}
