package evretec.middleware.emvl2lib;

import com.evretec.utils.StringUtil;

/**
 * The values one EMV transaction starts with (amounts, date and time, transaction type, channel,
 * forced-online flags, terminal data that overrides the term config). Filled by the caller field
 * by field.
 */
public class EmvStartProcessParam {
	/**
	 * All fields are public and have no set defaults: unset arrays stay null, numbers 0 and flags
	 * false.
	 */
	public int mProcType;
	public int mTransType;
	public int mSeqNo;
	/** Amount authorised (9F02) in the minor unit. */
	public long mTransAmt;
	/** Amount other (9F03) in the minor unit. */
	public long mCashbackAmt;
	/** BCD date, yyyyMMdd or yyMMdd. */
	public byte[] mTransDate;
	/** BCD time HHmmss. */
	public byte[] mTransTime;
	/** Transaction type (9C). */
	public byte mTag9CValue;
	public boolean mIsSupportEC;
	/** 0 contact, 1 contactless. */
	public int mChannelType;
	public boolean mIsQpbocForceOnline;
	public boolean mQpbocExceptionT2;
	public boolean mIsPbocForceOnline;
	/**
	 * EMV numeric codes are two BCD bytes, e.g. code 978 is sent as 09 78.
	 */
	public byte[] mTransCurrCode;
	public byte[] mTermCountryCode;
	public byte[] mCap;
	public byte[] mAddCap;
	public byte[] mType;
	/** 1 when SM (national) algorithms are supported, 0 when not. */
	public byte mSupportSM;
	/** Interface device serial number (9F1E). */
	public byte[] mIfdSerialNum;

	@Override
	public String toString() {
		// Byte arrays print as hex; mTag9CValue goes through the one-byte overload.
		return "EmvStartProcessParam{mProcType=" + mProcType + ", mTransType=" + mTransType
				+ ", mSeqNo=" + mSeqNo + ", mTransAmt=" + mTransAmt + ", mCashbackAmt=" + mCashbackAmt
				+ ", mTransDate=" + StringUtil.byte2HexStr(mTransDate)
				+ ", mTransTime=" + StringUtil.byte2HexStr(mTransTime)
				+ ", mTag9CValue=" + StringUtil.byte2HexStr(mTag9CValue)
				+ ", mIsSupportEC=" + mIsSupportEC + ", mChannelType=" + mChannelType
				+ ", mIsQpbocForceOnline=" + mIsQpbocForceOnline
				+ ", mQpbocExceptionT2=" + mQpbocExceptionT2
				+ ", mIsPbocForceOnline=" + mIsPbocForceOnline
				+ ", mTransCurrCode=" + StringUtil.byte2HexStr(mTransCurrCode)
				+ ", mTermCountryCode=" + StringUtil.byte2HexStr(mTermCountryCode)
				+ ", mCap=" + StringUtil.byte2HexStr(mCap) + ", mAddCap=" + StringUtil.byte2HexStr(mAddCap)
				+ ", mType=" + StringUtil.byte2HexStr(mType) + ", mSupportSM=" + mSupportSM
				+ ", mIfdSerialNum=" + StringUtil.byte2HexStr(mIfdSerialNum) + "}";
	}
}
