package com.welbera.middleware.emvl2lib;

/**
 * The values one transaction on the welbera kernel starts with; the same fields, of the same
 * types, as evretec.middleware.emvl2lib.EmvStartProcessParam, which is copied into it field by
 * field.
 */
public class EmvStartProcessParam {
    /**
     * The copy from the evretec class goes by matching names and types, so rename or retype a
     * field in both classes together.
     */
    public int mProcType;
    public int mTransType;
    public int mSeqNo;
    /** Amount authorised (9F02) in the minor unit. */
    public long mTransAmt;
    /** Amount other (9F03) in the minor unit. */
    public long mCashbackAmt;
    /** BCD date yyMMdd. */
    public byte[] mTransDate;
    /** BCD time HHmmss. */
    public byte[] mTransTime;
    /** Transaction type (9C). */
    public byte mTag9CValue;
    public boolean mIsSupportEC;
    /** 0 contact, 1 contactless (EmvL2.CONTACTLESS_TYPE). */
    public int mChannelType;
    public boolean mIsQpbocForceOnline;
    public boolean mQpbocExceptionT2;
    public boolean mIsPbocForceOnline;
    public byte[] mTransCurrCode;
    public byte[] mTermCountryCode;
    public byte[] mCap;
    public byte[] mAddCap;
    public byte[] mType;
    /** 1 when SM (national) algorithms are supported, 0 when not. */
    public byte mSupportSM;
    /** Interface device serial number (9F1E). */
    public byte[] mIfdSerialNum;
}
