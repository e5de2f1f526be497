package com.evretec.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (ECB, no padding) with a double-length key K1K2 (used as K1K2K1).
 */
public class EncryptUtil {

    /**
     * Encrypts data (a multiple of 8 bytes; a short last block is padded with zero bytes) with a
     * 16-byte key.
     *
     * @throws IllegalArgumentException if the key is not 16 bytes
     */
    public static byte[] TDES_DOUBLE(byte[] data, byte[] key) {
        if (key == null || key.length != 16) {
            throw new IllegalArgumentException("TDES_DOUBLE needs a 16-byte key");
        }
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        // K1 again as the third key, taken from bytes 0..7, giving K1K2K1.
        System.arraycopy(key, 0, k, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(zeroPad(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("TDES encryption failed", e);
        }
    }

    /** data extended with zero bytes to a multiple of the 8-byte DES block. */
    static byte[] zeroPad(byte[] data) {
        int rem = data.length % 8;
        if (rem == 0) {
            // Aligned data comes back as the same array, not a copy.
            return data;
        }
        // E.g. 13 bytes: rem is 5, so 13 + 8 - 5 = 16.
        byte[] out = new byte[data.length + 8 - rem];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }
}
