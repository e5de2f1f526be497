/*
 * Holds one identity card read as a serializable bean: text fields as strings, the photo and
 * fingerprint as byte arrays, and an int status that starts at 0. ScannerCommand.parseIdCard fills
 * the text fields and, when it decodes the photo, the photo bytes. ScannerCommand.readIdCard
 * instead returns an instance with only status set to 1 when the device answers with status byte
 * 0x0F.
 */
package com.evretec.command.idcard;

import java.io.Serializable;
import java.util.Arrays;

public class IdCardInfo implements Serializable {

	private static final long serialVersionUID = -4060196510656321544L;
	
	/** 状态信息 */
	private int status=0;

	private String address = null; // 住址

	/**
	 * Filled from 8 UTF-16LE characters, trimmed, and kept as text with no date parsing; the two
	 * validity dates below are filled the same way.
	 */
	private String birthday = null;// 出生日期

	private String cardNum = null; // 身份证号

	/** 男 或 女 */
	private String gender = null; // 性别

	private String name = null;// 姓名

	/**
	 * Holds the name mapped from a two-digit numeric code, or an empty string when the code is
	 * unknown or not numeric.
	 */
	private String nation = null;// 民族

	/** 指纹数据 */
	private byte[] fingerInfo = null;

	/**
	 * PNG-encoded bytes from ScannerCommand's photo step; stays null if that step did not run.
	 */
	private byte[] photo = null;// 照片图像

	private String registInstitution = null;// 登记机关

	private String validEndDate = null;// 有效期终止日期

	private String validStartDate = null;// 有效期起始日期

	private String newAddress;
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}

	public byte[] getFingerInfo() {
		return fingerInfo;
	}
	
	public String getNewAddress() {
		return newAddress;
	}

	public String getAddress() {
		return address;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getCardNum() {
		return cardNum;
	}

	public String getGender() {
		return gender;
	}

	public String getName() {
		return name;
	}

	public String getNation() {
		return nation;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public String getRegistInstitution() {
		return registInstitution;
	}

	public String getValidEndDate() {
		return validEndDate;
	}

	public String getValidStartDate() {
		return validStartDate;
	}
	
	public void setFingerInfo(byte[] fingerInfo) {
		this.fingerInfo = fingerInfo;
	}
	
	public void setNewAddress(String newAddress) {
		this.newAddress = newAddress;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getPhoto; setFingerInfo behaves the same way.
	 */
	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public void setRegistInstitution(String registInstitution) {
		this.registInstitution = registInstitution;
	}

	public void setValidEndDate(String validEndDate) {
		this.validEndDate = validEndDate;
	}

	public void setValidStartDate(String validStartDate) {
		this.validStartDate = validStartDate;
	}

	@Override
	public String toString() {
		// Arrays.toString writes out every byte of photo and fingerInfo, so the string grows with
		// the image size; status is left out.
		return "IDCardInfo [address=" + address + ", birthday=" + birthday + ", cardNum="
				+ cardNum + ", gender=" + gender + ", name=" + name + ", nation=" + nation
				+ ", photo=" + Arrays.toString(photo) + ", registInstitution="
				+ registInstitution + ", validEndDate=" + validEndDate + ", validStartDate="
				+ validStartDate + ", newAddress=" + newAddress + ", fingerInfo="
				+ Arrays.toString(fingerInfo) + "]";
	}

}
