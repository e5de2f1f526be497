/*
 * Turns a TLV-encoded block of EMV application parameters, given as bytes or as a hex string, into
 * one EmvAid held by the object and read back through getData. Both constructors lead into
 * AidParamConvertEx, which parses the block once into a Tlv. It builds the EmvAid from the
 * identifier, partial-match and version tags, then hands the same Tlv to the private setters for
 * limits, action codes, random-selection values and terminal abilities. It then applies DDOL and
 * the online PIN flag. Most absent tags reach EmvAid as null arrays or zero bytes rather than
 * causing a failure.
 */
package com.welbera.middleware.emvl2lib.emvl2convert;

import com.welbera.middleware.emvl2lib.EmvAid;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.middleware.tlv.TlvUnit;
import com.evretec.utils.HexDump;

public class AidParamConvert {
    /**
     * Stays null until AidParamConvertEx runs; every constructor calls it, so getData returns the
     * last EmvAid built, and calling AidParamConvertEx again replaces it.
     */
    private EmvAid aid = null;

    public AidParamConvert(String hex) {
        byte[] srcData = HexDump.hexStringToByteArray(hex);
        AidParamConvertEx(srcData);
    }
    public AidParamConvert(byte[] srcData) {
        AidParamConvertEx(srcData);
    }

    public EmvAid getData() {
        return aid;
    }

    /**
     * Looks up five limit tags in the parsed Tlv and passes null for any that is absent; it calls
     * a method on aid, so it may only run after the EmvAid is created.
     */
    private void setLimit(Tlv tlv) {
        byte[] floorLimit;
        byte[] contactlessLimit;
        byte[] cvmLimit;
        byte[] terminalLimit;
        byte[] threshold;

        TlvUnit tlvUnit = tlv.find(0x9F1B);
        if (tlvUnit != null) {
            floorLimit = tlvUnit.getValue();
        } else {
            floorLimit = null;
        }

        tlvUnit = tlv.find(0x9F7B);
        if (tlvUnit != null) {
            contactlessLimit = tlvUnit.getValue();
        } else {
            contactlessLimit = null;
        }

        tlvUnit = tlv.find(0xDF19);
        if (tlvUnit != null) {
            cvmLimit = tlvUnit.getValue();
        } else {
            cvmLimit = null;
        }

        tlvUnit = tlv.find(0xDF20);
        if (tlvUnit != null) {
            terminalLimit = tlvUnit.getValue();
        } else {
            terminalLimit = null;
        }

        tlvUnit = tlv.find(0xDF21);
        if (tlvUnit != null) {
            threshold = tlvUnit.getValue();
        } else {
            threshold = null;
        }

        // setLimit takes terminalLimit (DF20) before cvmLimit (DF19), the reverse of the lookup
        // order above, so swapping these two arguments would silently exchange the values.
        aid.setLimit(floorLimit, contactlessLimit, terminalLimit, cvmLimit, threshold);
    }

    /**
     * Collects DF11, DF12 and DF13 as the denial, online and default action codes and passes them
     * in that order; a missing tag becomes null.
     */
    private void setTac(Tlv tlv) {
        byte[] tacDenial;
        byte[] tacOnline;
        byte[] tacDefault;
        TlvUnit tlvUnit = tlv.find(0xDF11);
        if (tlvUnit != null) {
            tacDenial = tlvUnit.getValue();
        } else {
            tacDenial = null;
        }

        tlvUnit = tlv.find(0xDF12);
        if (tlvUnit != null) {
            tacOnline = tlvUnit.getValue();
        } else {
            tacOnline = null;
        }

        tlvUnit = tlv.find(0xDF13);
        if (tlvUnit != null) {
            tacDefault = tlvUnit.getValue();
        } else {
            tacDefault = null;
        }

        aid.setTac(tacDenial, tacOnline, tacDefault);
    }

    /**
     * The DF15 value is forwarded as a whole array, while DF16 and DF17 each contribute only their
     * first byte.
     */
    private void setRandomTransactionParam(Tlv tlv) {
        byte[] recordtransNo;
        byte recordMaxNo;
        byte lowerBound;

        TlvUnit tlvUnit = tlv.find(0xDF15);
        if (tlvUnit != null) {
            recordtransNo = tlvUnit.getValue();
        } else {
            recordtransNo = null;
        }

        tlvUnit = tlv.find(0xDF16);
        // The length check keeps getValue()[0] from throwing on a tag that is present but empty;
        // for example, DF16 with length 0 yields 0, the same as a missing tag.
        if ((tlvUnit != null) && (tlvUnit.getLen() >= 1)) {
            recordMaxNo = tlvUnit.getValue()[0];
        } else {
            recordMaxNo = 0;
        }

        tlvUnit = tlv.find(0xDF17);
        if ((tlvUnit != null) && (tlvUnit.getLen() >= 1)) {
            lowerBound = tlvUnit.getValue()[0];
        } else {
            lowerBound = 0;
        }

        aid.setRandomTransactionParam(recordtransNo, recordMaxNo, lowerBound);
    }

    /**
     * Of the seven values, only terminal type (9F35) is reduced to a single byte, defaulting to 0;
     * all the others are forwarded as full arrays or null.
     */
    private void setTermAbilities(Tlv tlv) {
        byte[] currencyCode;
        byte[] countryCode;
        byte[] capability;
        byte[] addCap;
        byte type;
        byte[] ttq;
        byte[] riskData;
        TlvUnit tlvUnit = tlv.find(0x5F2A);
        if (tlvUnit != null) {
            currencyCode = tlvUnit.getValue();
        } else {
            currencyCode = null;
        }

        tlvUnit = tlv.find(0x9F1A);
        if (tlvUnit != null) {
            countryCode = tlvUnit.getValue();
        } else {
            countryCode = null;
        }

        tlvUnit = tlv.find(0x9F33);
        if (tlvUnit != null) {
            capability = tlvUnit.getValue();
        } else {
            capability = null;
        }

        tlvUnit = tlv.find(0x9F40);
        if (tlvUnit != null) {
            addCap = tlvUnit.getValue();
        } else {
            addCap = null;
        }

        tlvUnit = tlv.find(0x9F35);
        if ((tlvUnit != null) && (tlvUnit.getLen() >= 1)) {
            type = tlvUnit.getValue()[0];
        } else {
            type = 0;
        }

        tlvUnit = tlv.find(0x9F66);
        if (tlvUnit != null) {
            ttq = tlvUnit.getValue();
        } else {
            ttq = null;
        }

        tlvUnit = tlv.find(0x9F1D);
        if (tlvUnit != null) {
            riskData = tlvUnit.getValue();
        } else {
            riskData = null;
        }

        aid.setTermAbilities(currencyCode, countryCode, capability, addCap, type, ttq, riskData);
    }

    /**
     * Parses once, then builds the EmvAid before any setter runs, because each setter calls a
     * method on aid. The online PIN flag is set last and defaults to 1 rather than 0 when DF18 is
     * absent or empty.
     */
    public void AidParamConvertEx(byte[] srcData) {
        byte[] aidParam;
        byte partialMatch;
        byte[] appVer;

        Tlv getTag = new Tlv();
        getTag.parse(srcData);

        TlvUnit tlvUnit = getTag.find(0x9F06);
        if (tlvUnit != null) {
            aidParam = tlvUnit.getValue();
        } else {
            aidParam = null;
        }

        tlvUnit = getTag.find(0xDF01);
        if ((tlvUnit != null) && (tlvUnit.getLen() >= 1)) {
            partialMatch = tlvUnit.getValue()[0];
        } else {
            partialMatch = 0;
        }

        tlvUnit = getTag.find(0x9F09);
        if (tlvUnit != null) {
            appVer = tlvUnit.getValue();
        } else {
            appVer = null;
        }

        // A missing 9F06 or 9F09 still produces an EmvAid, with null in those fields, and a
        // missing DF01 gives partialMatch 0.
        aid = new EmvAid(aidParam, partialMatch, appVer);
        setLimit(getTag);

        setTac(getTag);
        setRandomTransactionParam(getTag);
        setTermAbilities(getTag);

        // Unlike the other fields, DDOL is set only when DF14 is present; otherwise EmvAid keeps
        // whatever value it already has.
        tlvUnit = getTag.find(0xDF14);
        if (tlvUnit != null) {
            aid.setDDOL(tlvUnit.getValue());
        }

        tlvUnit = getTag.find(0xDF18);
        byte supportOnLine;
        if ((tlvUnit != null) && (tlvUnit.getLen() >= 1)) {
            supportOnLine = tlvUnit.getValue()[0];
        } else {
            // online PIN is supported unless the tag says otherwise
            supportOnLine = 1;
        }
        aid.setIsSupportOnlinePin(supportOnLine);
    }
}
