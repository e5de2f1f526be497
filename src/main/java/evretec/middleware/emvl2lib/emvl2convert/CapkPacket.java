package evretec.middleware.emvl2lib.emvl2convert;

import com.welbera.middleware.tlv.Tlv;
import com.welbera.middleware.tlv.TlvUnit;

import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvPubkey;
import evretec.middleware.emvl2lib.EmvSm2Pubkey;

/**
 * Serializes an EmvCapk back into the TLV record CapkConvert reads (9F06 RID, 9F22 index,
 * DF05 expiry, DF07 key type, DF02 key, DF04 exponent, DF03 hash).
 */
public class CapkPacket {
	private Tlv tlv = null;

	public CapkPacket(EmvCapk capk) {
		tlv = new Tlv();
		add(0x9f06, capk.getRid());
		// getIndex is 0..255, and the cast gives back the single 9F22 byte, e.g. 146 becomes 0x92.
		add(0x9f22, new byte[]{(byte) capk.getIndex()});
		add(0xdf05, capk.getExpDate());

		EmvPubkey pubkey = capk.getPubkey();
		// key type: 1 RSA, 4 SM2
		add(0xdf07, new byte[]{(byte) (pubkey instanceof EmvSm2Pubkey ? 4 : 1)});
		// With no key, DF07 is still written as 1 while DF02 and DF04 are left out.
		if (pubkey != null) {
			add(0xdf02, pubkey.getPubkeyModulus());
			add(0xdf04, pubkey.getPubkeyExp());
		}
		add(0xdf03, capk.getHash());
	}

	/**
	 * A null value is left out of the record.
	 */
	private void add(int tag, byte[] value) {
		if (value != null) {
			tlv.add(new TlvUnit(tag, value.length, value));
		}
	}

	public byte[] packet() {
		return tlv.packet();
	}
}
