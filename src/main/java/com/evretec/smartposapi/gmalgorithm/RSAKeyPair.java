package com.evretec.smartposapi.gmalgorithm;

/**
 * RSA key pair generated in the K21, with its CRT parts: modulus n, public exponent e, private
 * exponent d, primes p and q, exponents dp and dq, and the coefficient qInv.
 */
public class RSAKeyPair {
    /**
     * The setters keep the caller's arrays, not copies, so a later change to an array passed in
     * also shows through the getters.
     */
    private byte[] publicKey;
    private byte[] publicKeyExponent;
    private byte[] privateKey;
    /**
     * Example of how the parts relate: p = 61 and q = 53 give n = 3233; with e = 17 and d = 2753,
     * dp = 2753 mod 60 = 53, dq = 2753 mod 52 = 49 and qInv = 38, because 53 * 38 = 2014 = 1 mod
     * 61.
     */
    private byte[] privateKeyFactor1;
    private byte[] privateKeyFactor2;
    private byte[] privateKeyExponent1;
    private byte[] privateKeyExponent2;
    private byte[] CRTCoefficient;

    /** @param publicKey modulus n */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    /** @param publicKeyExponent public exponent e */
    public void setPublicKeyExponent(byte[] publicKeyExponent) {
        this.publicKeyExponent = publicKeyExponent;
    }

    public byte[] getPublicKeyExponent() {
        return publicKeyExponent;
    }

    /** @param privateKey private exponent d */
    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    /** @param privateKeyFactor1 prime p */
    public void setPrivateKeyFactor1(byte[] privateKeyFactor1) {
        this.privateKeyFactor1 = privateKeyFactor1;
    }

    /** @param privateKeyFactor2 prime q */
    public void setPrivateKeyFactor2(byte[] privateKeyFactor2) {
        this.privateKeyFactor2 = privateKeyFactor2;
    }

    /** @param privateKeyExponent1 d mod (p-1) */
    public void setPrivateKeyExponent1(byte[] privateKeyExponent1) {
        this.privateKeyExponent1 = privateKeyExponent1;
    }

    /** @param privateKeyExponent2 d mod (q-1) */
    public void setPrivateKeyExponent2(byte[] privateKeyExponent2) {
        this.privateKeyExponent2 = privateKeyExponent2;
    }

    /** @param CRTCoefficient q^-1 mod p */
    public void setCRTCoefficient(byte[] CRTCoefficient) {
        this.CRTCoefficient = CRTCoefficient;
    }
}
