package com.mivanor.wisepad.sdk.manager.cipher;

/**
 * A reversible text cipher of the gateway protocol; SdkUtils.transformWithMode picks one by type.
 */
public interface CipherStrategy {

    /** Encrypts text into printable (Base64) text; null and "" give "". */
    String encrypt(String data) throws Exception;

    /**
     * Decrypts text made by encrypt; null and "" give "". The byte array is a placeholder the
     * caller passes (SdkUtils gives a one-byte array) and is not read.
     */
    String decrypt(String data, byte[] unused) throws Exception;
}
