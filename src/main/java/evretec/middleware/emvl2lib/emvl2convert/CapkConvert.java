/*
 * Decodes a TLV-encoded CA public key record into an EmvCapk. CapkConvertEx looks up the RID,
 * index, check value, checksum, modulus and exponent. It then uses the first byte of df07 to
 * choose the public key class before wrapping everything in an EmvCapk that getCapk returns.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import com.evretec.utils.ByteUtil;

import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvPubkey;
import evretec.middleware.emvl2lib.EmvRsaPubkey;
import evretec.middleware.emvl2lib.EmvSm2Pubkey;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.middleware.tlv.TlvUnit;
import com.evretec.utils.HexDump;

public class CapkConvert {
	
	private EmvCapk capk = null;
	
	public CapkConvert(String payload) {
		CapkConvertEx(HexDump.hexStringToByteArray(payload));
	}
	
	public CapkConvert(byte payload[]) {
		CapkConvertEx(payload);
	}
	
	/**
	 * 转换成数据结构
	 */
	public void CapkConvertEx(byte payload[]) {
		Tlv tlv = new Tlv();
		tlv.parse(payload);
		
		/**
		 * rid
		 * index
		 * checkvalue
		 */
		TlvUnit temp = tlv.find(0x9f06);
		TlvUnit index = tlv.find(0x9f22);
		TlvUnit checkValue = tlv.find(0xdf05);

		/**
		 * checksum
		 */
		TlvUnit checkSum = tlv.find(0xdf03);
		
		/**
		 * mod
		 */
		TlvUnit mod = tlv.find(0xdf02);

		/**
		 * exp
		 */
		TlvUnit exponent = tlv.find(0xdf04);
		
		/**
		 * type: 1 为RSA, 4 为SM2
		 */
		TlvUnit type = tlv.find(0xdf07);
		EmvPubkey capk;
		// df07 must be present, since its value is read without a null check; the same modulus and
		// exponent go to either key class.
		if (type.getValue()[0] == 1) {
			capk = new EmvRsaPubkey(mod.getValue(), exponent.getValue());
		} else if (type.getValue()[0] == 4) {
			capk = new EmvSm2Pubkey(mod.getValue(), exponent.getValue());
		} else {
			// Any other type value returns early, leaving capk null so getCapk returns null.
			return ;
		}
		// Only the first byte of the 9F22 index is converted to an int.
		this.capk = new EmvCapk(checkValue.getValue(), temp.getValue(), 
				ByteUtil.byteToInt(index.getValue()[0]), capk, checkSum.getValue());
	}
	
	public EmvCapk getCapk() {
		return this.capk;
	}	
}
