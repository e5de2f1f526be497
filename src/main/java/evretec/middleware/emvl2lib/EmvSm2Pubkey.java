package evretec.middleware.emvl2lib;

/**
 * An SM2 CA public key (CAPK key type 4); the record's DF02 value holds the key and its DF04
 * value is kept with it.
 */
public class EmvSm2Pubkey extends EmvPubkey {

	/**
	 * CapkPacket writes this class as DF07 key type 4, and toString shows it as SM2.
	 */
	public EmvSm2Pubkey(byte[] pubkeyModulus, byte[] pubkeyExp) {
		super(pubkeyModulus, pubkeyExp);
	}
}
