package com.welbera.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple-DES in ECB mode for keypad key handling; the key length picks the algorithm.
 */
public class Pub_DES {

    /**
     * Encrypts or decrypts the first len bytes of data, block by block (ECB, no padding; a short
     * last block is filled with zero bytes).
     *
     * @param key  8 bytes single DES, 16 bytes double-length (K1 K2 K1) or 24 bytes triple-length
     *             triple-DES
     * @param mode 'e' to encrypt, 'd' to decrypt (either case)
     * @throws IllegalArgumentException for another key length or mode, or len beyond data
     */
    public static byte[] PubCrypt_DESECB(byte[] key, byte[] data, int len, char mode) {
        int cipherMode;
        if (mode == 'e' || mode == 'E') {
            cipherMode = Cipher.ENCRYPT_MODE;
        } else if (mode == 'd' || mode == 'D') {
            cipherMode = Cipher.DECRYPT_MODE;
        } else {
            throw new IllegalArgumentException("mode must be 'e' or 'd': " + mode);
        }
        // len is checked before the copy, so a bad len gives IllegalArgumentException rather than
        // an index error.
        if (len < 0 || len > data.length) {
            throw new IllegalArgumentException("len " + len + " for " + data.length + " data bytes");
        }
        // len is rounded up to whole 8-byte blocks, and the new array starts zeroed. So len 10
        // gives 16 bytes with six trailing zeros, and len 0 gives an empty result.
        byte[] input = new byte[(len + 7) / 8 * 8];
        System.arraycopy(data, 0, input, 0, len);
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(cipherMode, new SecretKeySpec(key, "DES"));
            } else if (key.length == 16 || key.length == 24) {
                byte[] k = new byte[24];
                // DESede needs 24 bytes, so a 16-byte key gets its first 8 bytes again in bytes 16
                // to 23, making K1 K2 K1.
                System.arraycopy(key, 0, k, 0, key.length);
                if (key.length == 16) {
                    System.arraycopy(key, 0, k, 16, 8);
                }
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(cipherMode, new SecretKeySpec(k, "DESede"));
            } else {
                throw new IllegalArgumentException("DES key must be 8, 16 or 24 bytes: " + key.length);
            }
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Checked crypto exceptions come out unchecked, so callers need no throws clause.
            throw new IllegalArgumentException("DES failed", e);
        }
    }
}
