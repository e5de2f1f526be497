package com.evretec.smartposapi.terminal;

/**
 * Public half of an RSA key pair kept in the K21 (SafetyCertification.getKeyPair): modulus and
 * public exponent as unsigned big-endian bytes; the private half never leaves the K21.
 */
public class PbpvKeyPair {

    private final byte[] publicKey;
    private final byte[] publicKeyExponent;

    public PbpvKeyPair(byte[] publicKey, byte[] publicKeyExponent) {
        // Unsigned, so new BigInteger(1, bytes) reads them. The one-argument constructor would
        // make a modulus whose first byte is 0x80 or above negative.
        this.publicKey = publicKey;
        this.publicKeyExponent = publicKeyExponent;
    }

    /** The modulus. */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPublicKeyExponent() {
        return publicKeyExponent;
    }
}
