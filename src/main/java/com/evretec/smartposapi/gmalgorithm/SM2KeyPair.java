package com.evretec.smartposapi.gmalgorithm;

/**
 * SM2 key pair generated in the K21: 64-byte public key (x||y) and 32-byte private key.
 */
public class SM2KeyPair {
    /**
     * Expected to be 64 bytes, x then y, each 32 bytes. The setter stores whatever array it gets,
     * by reference.
     */
    private byte[] publicKey;
    private byte[] privateKey;

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
}
