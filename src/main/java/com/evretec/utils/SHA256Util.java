package com.evretec.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest as a lowercase hex string (java.security only).
 */
public class SHA256Util {

    /**
     * Returns the 64-character lowercase hex SHA-256 of data; null data hashes as an empty array.
     */
    public static String getSHA256StrJava(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime must provide SHA-256.
            throw new IllegalStateException(e);
        }
        // Null and empty data give the same digest.
        byte[] hash = digest.digest(data == null ? new byte[0] : data);
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask drops sign extension; forDigit gives lowercase letters, unlike the
            // upper-case hex of StringUtil.
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }
}
