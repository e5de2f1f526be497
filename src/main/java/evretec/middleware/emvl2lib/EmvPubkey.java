package evretec.middleware.emvl2lib;

/**
 * A CA public key of a CAPK record: the key value (tag DF02) and its exponent (tag DF04) as the
 * record carries them. The subclass says which algorithm the key is for.
 */
public abstract class EmvPubkey {
	private final byte[] pubkeyModulus;
	private final byte[] pubkeyExp;

	/**
	 * Both arrays are stored as passed; for an SM2 key the modulus field holds the whole DF02
	 * value.
	 */
	protected EmvPubkey(byte[] pubkeyModulus, byte[] pubkeyExp) {
		this.pubkeyModulus = pubkeyModulus;
		this.pubkeyExp = pubkeyExp;
	}

	public byte[] getPubkeyModulus() {
		return pubkeyModulus;
	}

	public byte[] getPubkeyExp() {
		return pubkeyExp;
	}
}
