package evretec.middleware.emvl2lib;

/**
 * An RSA CA public key (CAPK key type 1): modulus and exponent.
 */
public class EmvRsaPubkey extends EmvPubkey {

	/**
	 * CapkPacket writes this class as DF07 key type 1.
	 */
	public EmvRsaPubkey(byte[] pubkeyModulus, byte[] pubkeyExp) {
		super(pubkeyModulus, pubkeyExp);
	}
}
