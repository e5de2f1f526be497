/*
 * Decodes a TLV-encoded AID parameter record, given as bytes or as a hex string, into an EmvAid.
 * AidParamConvertEx parses the payload once and builds the EmvAid from the AID, selection
 * indicator and application version. It then lets setLimit, setTac, setRandomTransactionParam and
 * setTermAbilities each look up their own tags in the same parsed Tlv and push them into that
 * object, before the optional trailing tags are copied. Any absent tag leaves its array null or
 * its byte at a fixed default, so the result reflects only what the payload carried.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import com.evretec.utils.HexUtil;
import com.evretec.utils.StringUtil;

import evretec.middleware.emvl2lib.EmvAid;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.middleware.tlv.TlvUnit;
import com.evretec.utils.HexDump;

public class AidParamConvert {

	/**
	 * Value passed to setIsSupportOnlinePin when tag df22 is missing from the payload.
	 */
	private static final byte defaultOnlinePin = 0x01;
	/**
	 * Set by AidParamConvertEx, which both constructors call, so getData returns the decoded
	 * object right after construction.
	 */
	private EmvAid aid = null;

	public AidParamConvert(String payload) {// aid参数
		AidParamConvertEx(HexDump.hexStringToByteArray(payload));
	}

	public AidParamConvert(byte[] payload) {// aid参数
		AidParamConvertEx(payload);
	}

	public EmvAid getData() {
		return this.aid;
	}

	/**
	 * Collects five optional limit values and hands them to EmvAid in one call; the argument order
	 * puts the contactless online limit (df20) before the offline one (df19).
	 */
	private void setLimit(Tlv tlv) {
		// 基本
		TlvUnit floorLimitT = tlv.find(0x9f1b);
		byte floorLimit[] = null;
		if (floorLimitT != null) {
			floorLimit = floorLimitT.getValue();
		}

		// ec
		TlvUnit ecLimitT = tlv.find(0x9f7b);
		byte ecLimit[] = null;
		if (ecLimitT != null) {
			ecLimit = ecLimitT.getValue();
		}
		
		// CL offline
		TlvUnit clLimitT;
		clLimitT = tlv.find(0xdf19);
		byte clOfflineLimit[] = null;
		if (clLimitT != null) {
			clOfflineLimit = clLimitT.getValue();
		}
		
		// cl online
		clLimitT = tlv.find(0xdf20);
		byte clLimit[] = null;
		if (clLimitT != null) {
			clLimit = clLimitT.getValue();
		}
		
		// CL_CVM,非接免密免签上限
		clLimitT = tlv.find(0xdf21);
		byte cvmLimit[] = null;
		if (clLimitT != null) {
			cvmLimit = clLimitT.getValue();
		}

		aid.setLimit(floorLimit, ecLimit, clLimit, clOfflineLimit, cvmLimit);
	}

	private void setTac(Tlv tlv) {
		// default
		TlvUnit tacT = tlv.find(0xdf11);
		byte tacDefault[] = null;
		if (tacT != null) {
			tacDefault = tacT.getValue();
		}

		// online
		tacT = tlv.find(0xdf12);
		byte tacOnline[] = null;
		if (tacT != null) {
			tacOnline = tacT.getValue();
		}

		// denial
		tacT = tlv.find(0xdf13);
		byte tacDenial[] = null;
		if (tacT != null) {
			tacDenial = tacT.getValue();
		}

		aid.setTac(tacDefault, tacOnline, tacDenial);
	}

	private void setRandomTransactionParam(Tlv tlv) {
		// threshold
		TlvUnit thresholdT = tlv.find(0xdf15);
		byte thresholdValue[] = null;
		if (thresholdT != null) {
			thresholdValue = thresholdT.getValue();
		}

		// max target
		byte maxTargetPercent = 0x00;
		TlvUnit maxTargetT = tlv.find(0xdf16);
		if (maxTargetT != null) {
			byte[] maxTmp;

			maxTmp = new byte[1];

			maxTmp[0] = maxTargetT.getValue()[0];
			// Reads the first byte as BCD digits, parses them as a decimal number and re-encodes
			// that number as a binary byte via its hex string. For example, 0x50 gives "50", then
			// 50, then "32", then 0x32. Only the first byte is used, and the value must have at
			// least one.
			maxTargetPercent = StringUtil.hexStr2Bytes(
					Integer.toHexString(Integer.valueOf(HexUtil.bcd2Str(maxTmp))))[0];
		}

		// target
		byte targetPercent = 0x00;
		TlvUnit targetT = tlv.find(0xdf17);
		if (targetT != null) {
			byte[] maxTmp;

			maxTmp = new byte[1];

			maxTmp[0] = targetT.getValue()[0];
			// Same BCD-to-binary conversion as for df16, applied to the target percentage.
			targetPercent = StringUtil.hexStr2Bytes(
					Integer.toHexString(Integer.valueOf(HexUtil.bcd2Str(maxTmp))))[0];
		}

		aid.setRandomTransactionParam(thresholdValue, maxTargetPercent, targetPercent);
	}

	private void setTermAbilities(Tlv tlv) {
		// terminal abilities
		TlvUnit valueT = tlv.find(0x5F2A);
		byte transcurrcode[] = null;
		if (valueT != null) {
			transcurrcode = valueT.getValue();
		}

		valueT = tlv.find(0x9F1A);
		byte termcountrycode[] = null;
		if (valueT != null) {
			termcountrycode = valueT.getValue();
		}

		valueT = tlv.find(0x9F33);
		byte cap[] = null;
		if (valueT != null) {
			cap = valueT.getValue();
		}

		valueT = tlv.find(0x9F40);
		byte addcap[] = null;
		if (valueT != null) {
			addcap = valueT.getValue();
		}

		TlvUnit typeT = tlv.find(0x9F35);
		byte type = 0x00;
		if (typeT != null) {
			// Only the first byte of terminal type 9F35 is taken; a missing tag leaves 0x00.
			type = typeT.getValue()[0];
		}

		TlvUnit termTTQT = tlv.find(0x9F66);
		byte termTTQ[] = null;
		if (termTTQT != null) {
			termTTQ = termTTQT.getValue();
		}

		aid.setTermAbilities(transcurrcode, termcountrycode, cap, addcap, type, termTTQ);
	}

	/**
	 * Public and called by both constructors; calling it again replaces the held EmvAid with one
	 * built from the new payload.
	 */
	public void AidParamConvertEx(byte[] payload) {
		Tlv tlv = new Tlv();
		tlv.parse(payload);

		// aid
		TlvUnit aidT = tlv.find(0x9f06);
		// This local array shadows the aid field, which is why the rest of the method writes
		// through this.aid.
		byte aid[] = null;
		if (aidT != null) {
			aid = aidT.getValue();
		}

		// app select indicator
		byte appSelectIndicator = 0x00;
		TlvUnit appselT = tlv.find(0xdf01);
		if (appselT != null && appselT.getLen() >= 1) {
			appSelectIndicator = appselT.getValue()[0];
		}

		TlvUnit appverT = tlv.find(0x9f09);
		byte appVer[] = null;
		if (appverT != null) {
			appVer = appverT.getValue();
		}

		// Must come before the helper calls below, since each of them writes into this.aid.
		this.aid = new EmvAid(aid, appSelectIndicator, appVer);

		// limit
		setLimit(tlv);

		// tac
		setTac(tlv);

		// random
		setRandomTransactionParam(tlv);

		// terminal
		setTermAbilities(tlv);

		// DDOL
		TlvUnit ddolT = tlv.find(0xdf18);
		if (ddolT != null) {
			this.aid.setDDOL(ddolT.getValue());
		}

		// is support online pin
		TlvUnit isOnlineT = tlv.find(0xdf22);
		byte isOnline = defaultOnlinePin;
		if (isOnlineT != null) {
			// Only the first byte of df22 is kept, and the value must not be empty.
			isOnline = isOnlineT.getValue()[0];
		}
		this.aid.setIsSupportOnlinePin(isOnline);

		// risk control param
		TlvUnit riskControlParamT = tlv.find(0x9f1d);
		if (riskControlParamT != null) {
			this.aid.setRiskManaData(riskControlParamT.getValue());
		}
		// The int 0x0097 equals 0x97, the one-byte EMV TDOL tag.
		TlvUnit tdolTlvUnit = tlv.find(0x0097);
		if (tdolTlvUnit != null) {
			this.aid.setDefaultTDOL(tdolTlvUnit.getValue());
		}
		
		// acquirer identifier
		TlvUnit acq_idT = tlv.find(0x9f01);
		if (acq_idT != null) {
			this.aid.setAcq_id(acq_idT.getValue());
		}
	}
}
