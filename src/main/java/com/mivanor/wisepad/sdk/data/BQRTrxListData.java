/*
 * Holds one transaction row as 24 independent string fields. Each has a getter that returns it and
 * a setter that assigns it. No method reads, combines or checks more than one field, so the object
 * is filled field by field in any order.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class BQRTrxListData extends MSDataStore implements Serializable {

	/**
	 * Every field starts as "", so a field nobody set reads back as "" rather than null. A setter
	 * can still store null, and the matching getter then returns null.
	 */
	private String upiId = "";
	private String custCode = "";
	private String userId = "";
	/**
	 * date and trxDate are separate fields, and so are amount and trxAmount. Setting one never
	 * fills the other, so a reader must use whichever one the producer set.
	 */
	private String date = "";
	private String amount = "";
	/**
	 * txnId, upiTxnId and trxId are three unrelated fields, each with its own accessors. The same
	 * holds for trxType and upiTrxType further down.
	 */
	private String txnId = "";
	private String upiTxnId = "";
	private String rrnNo = "";
	private String trxStatus = "";
	private String payerVpa = "";
	private String payerVerifiedName = "";
	private String payerMobile = "";
	private String payeeVpa = "";
	private String payeeVerifiedName = "";
	private String payeeMobile = "";
	private String merchantId = "";
	private String aggregatorId = "";
	private String refId = "";
	private String trxErrorCode = "";
	private String upiTrxType = "";
	private String trxAmount = "";
	private String trxDate = "";
	private String trxId = "";
	private String trxType = "";


	/**
	 * Accessor capitals do not follow the field names, for example getUPIId, getTxnID, getRRNNo,
	 * getPayerVPA and getPayeeVpa. Look up a getter by its method name, not by the field.
	 */
	public String getUPIId() {
		return upiId;
	}

	public void setUPIId(String upiId) {
		this.upiId = upiId;
	}

	public String getCustCode() {
		return custCode;
	}

	public void setCustCode(String custcode) {
		this.custCode = custcode;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTxnID() {
		return txnId;
	}

	public void setTxnID(String id) {
		this.txnId = id;
	}

	public String getUPITxnID() {
		return upiTxnId;
	}

	public void setUPITxnID(String txnId) {
		this.upiTxnId = txnId;
	}

	public String getRRNNo() {
		return rrnNo;
	}

	public void setRRNNo(String number) {
		this.rrnNo = number;
	}

	public String getTrxStatus() {
		return trxStatus;
	}

	public void setTrxStatus(String status) {
		this.trxStatus = status;
	}

	public String getPayerVPA() {
		return payerVpa;
	}

	public void setPayerVPA(String vpa) {
		this.payerVpa = vpa;
	}

	public String getPayerVerifiedName() {
		return payerVerifiedName;
	}

	public void setPayerVerifiedName(String name) {
		this.payerVerifiedName = name;
	}

	public String getPayerMobile() {
		return payerMobile;
	}

	public void setPayerMobile(String mobile) {
		this.payerMobile = mobile;
	}

	public String getPayeeVpa() {
		return payeeVpa;
	}

	public void setPayeeVpa(String vpa) {
		this.payeeVpa = vpa;
	}

	public String getPayeeVerifiedName() {
		return payeeVerifiedName;
	}

	public void setPayeeVerifiedName(String name) {
		this.payeeVerifiedName = name;
	}

	public String getPayeeMobile() {
		return payeeMobile;
	}

	public void setPayeeMobile(String mobile) {
		this.payeeMobile = mobile;
	}

	public String getMerchantID() {
		return merchantId;
	}

	public void setMerchantID(String id) {
		this.merchantId = id;
	}

	public String getAggregatorID() {
		return aggregatorId;
	}

	public void setAggregatorID(String id) {
		this.aggregatorId = id;
	}

	public String getRefID() {
		return refId;
	}

	public void setRefID(String id) {
		this.refId = id;
	}

	public String getTrxErrorCode() {
		return trxErrorCode;
	}

	public void setTrxErrorCode(String errorCode) {
		this.trxErrorCode = errorCode;
	}

	public String getUPITrxType() {
		return upiTrxType;
	}

	public void setUPITrxType(String trxType) {
		this.upiTrxType = trxType;
	}

	public String getTrxAmount() {
		return trxAmount;
	}

	public void setTrxAmount(String amount) {
		this.trxAmount = amount;
	}

	public String getTrxDate() {
		return trxDate;
	}

	public void setTrxDate(String date) {
		this.trxDate = date;
	}

	public String getTrxId() {
		return trxId;
	}

	public void setTrxId(String id) {
		this.trxId = id;
	}

	public String getTrxType() {
		return trxType;
	}

	public void setTrxType(String trxType) {
		this.trxType = trxType;
	}

}
