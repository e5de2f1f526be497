/*
 * Holds terminal-wide EMV settings as a mutable bean. It keeps byte arrays for capabilities,
 * country and currency codes, merchant and terminal identifiers and ICS, plus currency exponents,
 * a reference-currency conversion value, the terminal type and several int flags. Each field is
 * read and written only through its own getter and setter, with no validation, defaults or
 * cross-field rules. Callers may therefore set fields in any order, and any array never set stays
 * null. toString renders the arrays with Arrays.toString.
 */
package evretec.middleware.emvl2lib;

import java.util.Arrays;

/**
 * EMV公共参数配置类
 */
public class EmvTermConfig
{
	/**
	 * Every byte array field is stored and returned by reference: a setter keeps the caller's
	 * array and a getter hands back that same array, so changing the array afterwards changes this
	 * config too.
	 */
	private byte[] capability;
	private byte[] countryCode;
	private byte[] extCapability;
	private byte[] merchCateCode;
	private byte[] merchId;
	private byte[] merchName;

	private byte[] referCurrCode;
	/**
	 * The only long field; its setter accepts any long value without a range check.
	 */
	private long referCurrCon;
	private int referCurrExp;

	private byte[] termId;
	private int termType;
	private byte[] transCurrCode;

	private int transCurrExp;

	private byte[] ics;

	/**
	 * The int flags below have no value set defined in this class; they start at 0 like any Java
	 * int field and are stored exactly as passed.
	 */
	private int is_DA_Support_CAPK_Checksum;
	public int getIs_DA_Support_CAPK_Checksum() {
		return is_DA_Support_CAPK_Checksum;
	}

	public void setIs_DA_Support_CAPK_Checksum(
			int is_DA_Support_CAPK_Checksum) {
		this.is_DA_Support_CAPK_Checksum = is_DA_Support_CAPK_Checksum;
	}

	private int is_TRM_Support_FloorLimit;
	public int getIs_TRM_Support_FloorLimit() {
		return is_TRM_Support_FloorLimit;
	}

	public void setIs_TRM_Support_FloorLimit(
			int is_TRM_Support_FloorLimit) {
		this.is_TRM_Support_FloorLimit = is_TRM_Support_FloorLimit;
	}
	
	private int is_TRM_Support_RandomSelect;

	public int getIs_TRM_Support_RandomSelect() {
		return is_TRM_Support_RandomSelect;
	}

	public void setIs_TRM_Support_RandomSelect(
			int is_TRM_Support_RandomSelect) {
		this.is_TRM_Support_RandomSelect = is_TRM_Support_RandomSelect;
	}

	private int is_TRM_Support_VelocityCheck;
	
	public int getIs_TRM_Support_VelocityCheck() {
		return is_TRM_Support_VelocityCheck;
	}

	public void setIs_TRM_Support_VelocityCheck(
			int is_TRM_Support_VelocityCheck) {
		this.is_TRM_Support_VelocityCheck = is_TRM_Support_VelocityCheck;
	}

	public int getIsOfflinePinSafe() {
		return isOfflinePinSafe;
	}

	public void setIsOfflinePinSafe(int isOfflinePinSafe) {
		this.isOfflinePinSafe = isOfflinePinSafe;
	}
	/**
	 * Declared after its own accessors, which Java allows because a field's position does not
	 * affect its use from methods.
	 */
	private int isOfflinePinSafe;
	public byte[] getCapability()
	{
		return this.capability;
	}

	public byte[] getCountryCode()
	{
		return this.countryCode;
	}

	public byte[] getExtCapability()
	{
		return this.extCapability;
	}

	public byte[] getMerchCateCode()
	{
		return this.merchCateCode;
	}

	public byte[] getMerchId()
	{
		return this.merchId;
	}

	public byte[] getMerchName()
	{
		return this.merchName;
	}

	public byte[] getReferCurrCode()
	{
		return this.referCurrCode;
	}

	public long getReferCurrCon()
	{
		return this.referCurrCon;
	}

	public int getReferCurrExp()
	{
		return this.referCurrExp;
	}

	public byte[] getTermId()
	{
		return this.termId;
	}

	public int getTermType()
	{
		return this.termType;
	}

	public byte[] getTransCurrCode()
	{
		return this.transCurrCode;
	}

	public int getTransCurrExp()
	{
		return this.transCurrExp;
	}
	public byte[] getIcs()
	{
		return this.ics;
	}
	public void setCapability(byte[] capability)
	{
		this.capability = capability;
	}

	public void setCountryCode(byte[] countryCode)
	{
		this.countryCode = countryCode;
	}

	public void setExtCapability(byte[] extCapability)
	{
		this.extCapability = extCapability;
	}

	public void setMerchCateCode(byte[] merchCateCode)
	{
		this.merchCateCode = merchCateCode;
	}

	public void setMerchId(byte[] merchId)
	{
		this.merchId = merchId;
	}

	public void setMerchName(byte[] merchName)
	{
		this.merchName = merchName;
	}

	public void setReferCurrCode(byte[] referCurrCode)
	{
		this.referCurrCode = referCurrCode;
	}

	public void setReferCurrCon(long referCurrCon)
	{
		this.referCurrCon = referCurrCon;
	}

	public void setReferCurrExp(int referCurrExp)
	{
		this.referCurrExp = referCurrExp;
	}

	public void setTermId(byte[] termId)
	{
		this.termId = termId;
	}

	public void setTermType(int termType)
	{
		this.termType = termType;
	}

	public void setTransCurrCode(byte[] transCurrCode)
	{
		this.transCurrCode = transCurrCode;
	}

	public void setTransCurrExp(int transCurrExp)
	{
		this.transCurrExp = transCurrExp;
	}

	public void setIcs(byte[] ics)
	{
		this.ics = ics;
	}

	/**
	 * The output includes isOfflinePinSafe but none of the four is_ flags; null arrays print as
	 * "null" through Arrays.toString.
	 */
	@Override
	public String toString() {
		return "EmvTermConfig{" +
				"capability=" + Arrays.toString(capability) +
				", countryCode=" + Arrays.toString(countryCode) +
				", extCapability=" + Arrays.toString(extCapability) +
				", merchCateCode=" + Arrays.toString(merchCateCode) +
				", merchId=" + Arrays.toString(merchId) +
				", merchName=" + Arrays.toString(merchName) +
				", referCurrCode=" + Arrays.toString(referCurrCode) +
				", referCurrCon=" + referCurrCon +
				", referCurrExp=" + referCurrExp +
				", termId=" + Arrays.toString(termId) +
				", termType=" + termType +
				", transCurrCode=" + Arrays.toString(transCurrCode) +
				", transCurrExp=" + transCurrExp +
				", ics=" + Arrays.toString(ics) +
				", isOfflinePinSafe=" + isOfflinePinSafe;
	}
}
