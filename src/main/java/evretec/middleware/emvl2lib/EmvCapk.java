package evretec.middleware.emvl2lib;

import com.evretec.utils.StringUtil;

/**
 * A certification authority public key for the EMV kernels: RID, key index, expiry date, the
 * key itself and its check value (hash).
 */
public class EmvCapk {
	private final byte[] expDate;
	private final byte[] rid;
	private final int index;
	private final EmvPubkey pubkey;
	private final byte[] hash;

	/**
	 * The index is one byte (tag 9F22) and is kept as 0..255 whether it is passed signed or not.
	 */
	public EmvCapk(byte[] expDate, byte[] rid, int index, EmvPubkey pubkey, byte[] hash) {
		this.expDate = expDate;
		this.rid = rid;
		// The mask turns a signed byte into 0..255: (byte) 0x92 arrives as -110 and is kept as
		// 146, which CapkPacket casts back to 0x92.
		this.index = index & 0xFF;
		this.pubkey = pubkey;
		this.hash = hash;
	}

	public byte[] getExpDate() {
		return expDate;
	}

	public byte[] getRid() {
		return rid;
	}

	public int getIndex() {
		return index;
	}

	public EmvPubkey getPubkey() {
		return pubkey;
	}

	/**
	 * The key when it is an RSA key, else null (an SM2 key).
	 */
	public EmvRsaPubkey getRsaKey() {
		// Null both for an SM2 key and when no key was set.
		return pubkey instanceof EmvRsaPubkey ? (EmvRsaPubkey) pubkey : null;
	}

	public byte[] getHash() {
		return hash;
	}

	@Override
	public String toString() {
		// The index is cast back to one byte so it prints as a single hex byte. A null key prints
		// an empty modulus and exponent, with type RSA.
		return "EmvCapk{rid=" + StringUtil.byte2HexStr(rid)
				+ ", index=" + StringUtil.byte2HexStr((byte) index)
				+ ", expDate=" + StringUtil.byte2HexStr(expDate)
				+ ", type=" + (pubkey instanceof EmvSm2Pubkey ? "SM2" : "RSA")
				+ ", modulus=" + (pubkey == null ? "" : StringUtil.byte2HexStr(pubkey.getPubkeyModulus()))
				+ ", exp=" + (pubkey == null ? "" : StringUtil.byte2HexStr(pubkey.getPubkeyExp()))
				+ ", hash=" + StringUtil.byte2HexStr(hash) + "}";
	}
}
