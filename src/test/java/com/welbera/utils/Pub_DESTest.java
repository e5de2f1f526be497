package com.welbera.utils;

import static org.junit.Assert.assertArrayEquals;

import com.evretec.utils.StringUtil;

import org.junit.Test;

public class Pub_DESTest {

    private static byte[] hex(String s) {
        return StringUtil.hexStr2Bytes(s);
    }

    @Test
    public void singleDesKnownAnswer() {
        // FIPS 81 example: "Now is t" under 0123456789ABCDEF
        assertArrayEquals(hex("3FA40E8A984D4815"),
                Pub_DES.PubCrypt_DESECB(hex("0123456789ABCDEF"), hex("4E6F772069732074"), 8, 'e'));
        // Decrypting the ciphertext under the same key must give back the plaintext, so 'd' is the
        // exact inverse of 'e'.
        assertArrayEquals(hex("4E6F772069732074"),
                Pub_DES.PubCrypt_DESECB(hex("0123456789ABCDEF"), hex("3FA40E8A984D4815"), 8, 'd'));
    }

    @Test
    public void doubleAndTripleLengthKeysKnownAnswer() {
        // check value of the double-length key 0123456789ABCDEF FEDCBA9876543210 (K1 K2 K1)
        byte[] kcv = hex("08D7B4FB629D0885");
        // A 16-byte key is used as K1 K2 K1, and its check value is single-length DES of an
        // all-zero block.
        assertArrayEquals(kcv, Pub_DES.PubCrypt_DESECB(
                hex("0123456789ABCDEFFEDCBA9876543210"), new byte[8], 8, 'e'));
        // A 24-byte key whose third part repeats K1 must give the same block as the 16-byte key.
        assertArrayEquals(kcv, Pub_DES.PubCrypt_DESECB(
                hex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF"), new byte[8], 8, 'e'));
        // two blocks, and only the first len bytes count
        assertArrayEquals(hex("08D7B4FB629D088508D7B4FB629D0885"), Pub_DES.PubCrypt_DESECB(
                hex("0123456789ABCDEFFEDCBA9876543210"), new byte[20], 16, 'e'));
    }
}
