package com.mivanor.wisepad.sdk.manager.cipher.impl;

import android.util.Base64;

import com.mivanor.wisepad.sdk.manager.cipher.CipherStrategy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding over UTF-8 text; the key is SHA-256 of the subclass's key text, a
 * random 16-byte IV is put in front of the cipher text and the whole is Base64 (NO_WRAP).
 */
abstract class AesCipher implements CipherStrategy {

    /**
     * The IV is put in front of the cipher text, so decrypt reads it back from the first 16 bytes
     * of the decoded input.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The key text the AES key is derived from, read at each call so a changed setting applies. */
    protected abstract String keyText();

    /**
     * SHA-256 always gives 32 bytes, so key text of any length, even a short one, yields an
     * AES-256 key.
     */
    private SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    @Override
    public String encrypt(String data) throws Exception {
        // Null and empty text give "" with no IV. Decrypt maps blank input back to "", so empty
        // text round-trips.
        if (data == null || data.length() == 0) {
            return "";
        }
        // A fresh random IV per call makes the same text encrypt differently each time.
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // The output is IV followed by cipher text. For example, 5 bytes of text pad to 16, giving
        // 32 bytes and 44 Base64 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    @Override
    public String decrypt(String data, byte[] unused) throws Exception {
        if (data == null || data.trim().length() == 0) {
            return "";
        }
        byte[] in = Base64.decode(data.trim(), Base64.NO_WRAP);
        // The shortest valid input is the IV plus one padded block (32 bytes), and the cipher text
        // must be whole 16-byte blocks. Other lengths are rejected before the cipher runs.
        if (in.length < IV_LENGTH + 16 || (in.length - IV_LENGTH) % 16 != 0) {
            throw new IllegalArgumentException("not a cipher text of this strategy");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
