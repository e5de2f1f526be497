/*
 * Builds one EmvCapk from a TLV block of key data, given as bytes or hex, and exposes it through
 * getCapk. CapkConvertEx reads the key type first and accepts only RSA or SM2. It then requires
 * the modulus, exponent, expiry date, RID, index and hash tags in turn, and returns early without
 * building anything if any of them is missing.
 */
package com.welbera.middleware.emvl2lib.emvl2convert;

import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvPubkey;
import evretec.middleware.emvl2lib.EmvRsaPubkey;
import evretec.middleware.emvl2lib.EmvSm2Pubkey;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.middleware.tlv.TlvUnit;
import com.evretec.utils.HexDump;

public class CapkConvert {
    /**
     * Null unless a conversion has fully succeeded, so callers must check getCapk for null.
     */
    private EmvCapk capk = null;

    public CapkConvert(String hex) {
        byte[] srcData = HexDump.hexStringToByteArray(hex);
        CapkConvertEx(srcData);
    }

    public CapkConvert(byte[] srcData) {
        CapkConvertEx(srcData);
    }

    /**
     * An early return leaves capk untouched, so if this is called again on the same object and the
     * new data fails, the previously built key is still returned.
     */
    public void CapkConvertEx(byte[] srcData) {
        byte[] expDate;
        byte[] rid;
        byte index;
        byte[] pkMod;
        byte[] pkExp;
        byte[] hashValue;
        byte kType;

        Tlv getTag = new Tlv();
        getTag.parse(srcData);

        TlvUnit tlvUnit = getTag.find(0xDF07);
        // The length check also rejects a present DF07 with zero length, which would otherwise
        // throw on getValue()[0].
        if ((tlvUnit == null) || (tlvUnit.getLen() < 1)) {
            return;
        }
        kType = tlvUnit.getValue()[0];

        // only RSA (1) and SM2 (4) keys are supported
        if (kType != 1 && kType != 4) {
            return;
        }

        tlvUnit = getTag.find(0xDF02);
        if (tlvUnit == null) {
            return;
        }
        pkMod = tlvUnit.getValue();

        tlvUnit = getTag.find(0xDF04);
        if (tlvUnit == null) {
            return;
        }
        pkExp = tlvUnit.getValue();

        // Both key types receive the same pair of values, DF02 as the first argument and DF04 as
        // the second; only the class built differs.
        EmvPubkey pubkey;
        if (kType == 1) {
            pubkey = new EmvRsaPubkey(pkMod, pkExp);
        } else {
            pubkey = new EmvSm2Pubkey(pkMod, pkExp);
        }

        tlvUnit = getTag.find(0xDF05);
        if (tlvUnit == null) {
            return;
        }
        expDate = tlvUnit.getValue();

        tlvUnit = getTag.find(0x9F06);
        if (tlvUnit == null) {
            return;
        }
        rid = tlvUnit.getValue();

        tlvUnit = getTag.find(0x9F22);
        // The index is the first byte of 9F22; an empty 9F22 aborts the conversion like a missing
        // one.
        if ((tlvUnit == null) || (tlvUnit.getLen() < 1)) {
            return;
        }
        index = tlvUnit.getValue()[0];

        tlvUnit = getTag.find(0xDF03);
        if (tlvUnit == null) {
            return;
        }
        hashValue = tlvUnit.getValue();

        capk = new EmvCapk(expDate, rid, index, pubkey, hashValue);
    }

    public EmvCapk getCapk() {
        return capk;
    }
}
