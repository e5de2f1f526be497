/*
 * Checks the K21's SM2, SM3, SM4 and RSA commands by rebuilding or checking each result with
 * Bouncy Castle or the JCE, or by running the inverse command on it. SM2 key pairs and the SM3
 * digest made by one command feed the signing, verifying and encryption commands in the same test.
 * Each test is independent and starts the K21 anew in start.
 */
package com.evretec.command.gmalgorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.gmalgorithm.RSAKeyPair;
import com.evretec.smartposapi.gmalgorithm.SM2KeyPair;
import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SM2/SM3/SM4 and RSA computed by the K21; standard test vectors from GB/T 32905 and GB/T 32907. */
@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class CmdStateSecretTest {

    /**
     * One handle from the singleton is shared by all tests of this instance; it only works once
     * start has brought the K21 up.
     */
    private final CmdStateSecret gm = CmdStateSecret.getInstance();

    @Before
    public void start() throws Exception {
        K21TestApp.start();
    }

    @Test
    public void sm2KeyPairPublicKeyIsPrivateKeyTimesG() throws Exception {
        SM2KeyPair pair = gm.SM2CreateKeyPair();
        byte[] publicKey = pair.getPublicKey();
        byte[] privateKey = pair.getPrivateKey();

        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        // The private key is read as an unsigned big-endian integer and must lie in 1..n-1 of the
        // SM2 curve.
        BigInteger d = new BigInteger(1, privateKey);
        assertTrue(d.signum() > 0 && d.compareTo(sm2.getN()) < 0);
        // d·G is normalized to affine form so its coordinates can be encoded; the public key must
        // equal x then y, 32 bytes each, with no 04 prefix.
        ECPoint q = sm2.getG().multiply(d).normalize();
        assertEquals(StringUtil.byte2HexStr(q.getAffineXCoord().getEncoded())
                + StringUtil.byte2HexStr(q.getAffineYCoord().getEncoded()), StringUtil.byte2HexStr(publicKey));
    }

    @Test
    public void sm3OfAbcIsTheStandardVector() throws Exception {
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                StringUtil.byte2HexStr(gm.SM3GetAbstract("abc".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void sm4EncryptsTheStandardVectorAndDecryptsBack() throws Exception {
        byte[] key = StringUtil.hexStr2Bytes("0123456789ABCDEFFEDCBA9876543210");
        // The key doubles as the single plaintext block, so the expected cipher text is the
        // standard vector for that key and block; the last argument is a 16-byte zero IV.
        byte[] cipher = gm.SM4((byte) 0x00, (byte) 0x00, key, key, new byte[16]); // encrypt, ECB
        assertEquals("681EDF34D206965E86B3E94F536E4246", StringUtil.byte2HexStr(cipher));
        // Mode byte 0x01 runs the same ECB call backwards and must restore the key block.
        assertArrayEquals(key, gm.SM4((byte) 0x01, (byte) 0x00, cipher, key, new byte[16]));
        // CBC-MAC of one block with a zero IV is that block's cipher text
        assertArrayEquals(cipher, gm.SM4CalculateMAC(key, key, new byte[16]));
    }

    @Test
    public void sm2SignatureVerifiesOnlyForItsDigest() throws Exception {
        SM2KeyPair pair = gm.SM2CreateKeyPair();
        byte[] publicKey = pair.getPublicKey();
        byte[] digest = gm.SM3GetAbstract("message".getBytes(StandardCharsets.US_ASCII));

        // The signature is made over the already-computed SM3 digest, not over the message.
        byte[] signature = gm.SM2SignPre(digest, pair.getPrivateKey());
        assertTrue(gm.SM2CheckSignPre(digest, signature, publicKey));
        // Flipping the low bit of the first digest byte must be enough for the same signature to
        // be rejected.
        digest[0] ^= 1;
        assertFalse(gm.SM2CheckSignPre(digest, signature, publicKey));
    }

    @Test
    public void sm2EncryptsForThePublicKeyAndDecryptsWithThePrivateKey() throws Exception {
        SM2KeyPair pair = gm.SM2CreateKeyPair();
        byte[] plain = "card data".getBytes(StandardCharsets.US_ASCII);
        byte[] cipher = gm.SM2((byte) 0x00, (byte) 0x00, pair.getPublicKey(), plain);

        // For the 9-byte "card data" this is 65 + 32 + 9 = 106 bytes.
        assertEquals(65 + 32 + plain.length, cipher.length); // C1 (04||x||y), C3, C2
        assertArrayEquals(plain, gm.SM2((byte) 0x01, (byte) 0x00, pair.getPrivateKey(), cipher));
    }

    @Test
    public void rsaEncryptsWithThePublicKeyAndDecryptsWithThePrivateKey() throws Exception {
        byte[] e = {0x01, 0x00, 0x01};
        // The bit length goes as a 4-byte big-endian count: 0x00000400 = 1024.
        byte[] bits = {0x00, 0x00, 0x04, 0x00}; // 1024-bit modulus
        // The key-pair request is the 3-byte exponent (65537) followed by the 4 bit-length bytes,
        // 7 bytes in all.
        RSAKeyPair pair = gm.SMCreateRSAKeyPair(new byte[]{e[0], e[1], e[2], bits[0], bits[1], bits[2], bits[3]});
        byte[] n = pair.getPublicKey();
        assertEquals(1024, new BigInteger(1, n).bitLength());

        // The block has n's length and its top bytes stay zero, so as an integer it is below n;
        // the 28-byte text fills its last 28 bytes.
        byte[] plain = new byte[n.length]; // a session key block, right-aligned, below n
        byte[] text = "session key 0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, plain, plain.length - text.length, text.length);
        byte[] cipher = gm.SMRSAPublicKeyComputation(pair.getPublicKeyExponent(), bits, n, plain);

        // Raw RSA with no padding gives the reference result the K21's public-key operation must
        // match byte for byte.
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, pair.getPublicKeyExponent()))));
        assertArrayEquals(rsa.doFinal(plain), cipher);
        // Mode 0x00 decrypts with the private exponent alone, so the five CRT arguments may be
        // null.
        assertArrayEquals(plain, gm.SMRSAPrivateKeyComputation((byte) 0x00, e, bits, n,
                null, null, null, null, null, cipher, pair.getPrivateKey()));
        // mode 01 asks for the CRT computation, but p, q, dp, dq and qInv were left out
        assertNull(gm.SMRSAPrivateKeyComputation((byte) 0x01, e, bits, n,
                null, null, null, null, null, cipher, pair.getPrivateKey()));
    }
}
