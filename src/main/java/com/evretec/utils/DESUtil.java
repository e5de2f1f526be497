package com.evretec.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES (ECB, no padding) with an 8-byte key.
 */
public class DESUtil {

    /**
     * Encrypts data (a multiple of 8 bytes; a short last block is padded with zero bytes).
     *
     * @throws IllegalArgumentException if the key is not a usable DES key
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // Only the first 8 bytes of key are used, so a longer key acts through its first 8
            // bytes alone.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            // E.g. 13 bytes of data are encrypted as 16.
            return cipher.doFinal(EncryptUtil.zeroPad(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES encryption failed", e);
        }
    }
}
