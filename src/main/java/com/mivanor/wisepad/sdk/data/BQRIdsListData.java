/*
 * Holds one entry of a BQR id list as nine strings. Each string has a getter and a setter that
 * only read or assign it, with no checks and no link between fields. The class extends MSDataStore
 * and is Serializable.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class BQRIdsListData extends MSDataStore implements Serializable {
	/**
	 * Every field starts as "", so an unset field reads back as "" rather than null. A setter
	 * stores whatever it gets, null included, without trimming or validating it.
	 */
	private String tid = "";
	private String vpa = "";
	private String address = "";
	private String city = "";
	private String state = "";
	private String pinCode = "";
	private String bankAccount = "";
	private String bank = "";
	private String softposId = "";

	/**
	 * The accessors for tid are spelled TID in capitals, unlike the field.
	 */
	public String getTID() {
		return tid;
	}

	public void setTID(String tid) {
		this.tid = tid;
	}

	public String getVPA() {
		return vpa;
	}

	public void setVPA(String vpa) {
		this.vpa = vpa;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getSoftposId() {
		return softposId;
	}

	public void setSoftposId(String softposId) {
		this.softposId = softposId;
	}
}
