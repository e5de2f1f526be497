// Stand-in for the GM (Chinese national) algorithm unit inside the K21 secure processor: SM2 keys,
// signatures and encryption, SM3 digests, SM4 ciphers and random numbers, computed for real with
// BouncyCastle, and RSA keys and raw RSA with java.security; the real terminal can't be had here.
package devices.k21;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * The K21's GM unit (command group 2A). It keeps the SM2 key pair it generated last as its own
 * key, which signs (2A 05) and gives the signer digest Z (2A 09); 2A 06 and 2A 08 sign and verify
 * with the keys the request carries. RSA (2A 0D, 0E, 0F) keeps no key: a key pair goes whole to
 * the caller, who sends its parts back with each operation. Every answer starts with a
 * status byte: 00 done, 01 wrong parameter, 02 verification or decryption failed, 03 no key pair
 * generated yet (or no CRT parts sent).
 */
public class GmAlgorithms implements K21Module {

    private static final byte OK = 0x00, BAD_PARAM = 0x01, FAILED = 0x02, NO_KEY = 0x03;

    private static final X9ECParameters SM2P256V1 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters CURVE = new ECDomainParameters(SM2P256V1);
    private static final BigInteger N = CURVE.getN();

    private final SecureRandom random = new SecureRandom();
    private BigInteger privateKey;
    private ECPoint publicKey;

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) {
        if (cmd[0] != 0x2A) {
            return null;
        }
        byte[] d = data == null ? new byte[0] : data;
        try {
            switch (cmd[1]) {
                case 0x01: // init: the unit is ready at power-on
                    return K21Answer.ok(null);
                case 0x03: // -> [00][public key x||y 64][private key 32]
                    return K21Answer.ok(concat(new byte[]{OK}, generateKeyPair()));
                case 0x04: // [flag][mode][LL key][LL data] -> [00][LL result]
                    return sm2Cipher(d[0], d[1], fields(d, 2, 2));
                case 0x05: { // [LL user id][LL a][LL b][LL digest e] -> [00][r||s 64]
                    byte[][] f = fields(d, 0, 4);
                    if (!onSm2Curve(f[1], f[2])) {
                        return status(BAD_PARAM);
                    }
                    return privateKey == null ? status(NO_KEY)
                            : K21Answer.ok(concat(new byte[]{OK}, sign(f[3], privateKey)));
                }
                case 0x06: { // [LL digest e][LL private key 32] -> [00][r||s 64]
                    byte[][] f = fields(d, 0, 2);
                    if (f[1].length != 32) {
                        return status(BAD_PARAM);
                    }
                    return K21Answer.ok(concat(new byte[]{OK}, sign(f[0], new BigInteger(1, f[1]))));
                }
                case 0x08: { // [LL digest e][LL signature r||s 64][LL public key 64] -> [status]
                    byte[][] f = fields(d, 0, 3);
                    if (f[1].length != 64 || f[2].length != 64) {
                        return status(BAD_PARAM);
                    }
                    return status(verify(f[0], f[1], f[2]) ? OK : FAILED);
                }
                case 0x09: { // [LL user id][LL a][LL b] -> [00][LL Z]
                    byte[][] f = fields(d, 0, 3);
                    if (!onSm2Curve(f[1], f[2])) {
                        return status(BAD_PARAM);
                    }
                    return publicKey == null ? status(NO_KEY) : result(signerDigest(f[0], f[1], f[2]));
                }
                case 0x0A: // [LL data] -> [00][LL SM3 digest 32]
                    return result(sm3(fields(d, 0, 1)[0]));
                case 0x0B: { // [flag][mode][LL data][LL key][LL IV] -> [00][LL result]
                    byte[][] f = fields(d, 2, 3);
                    return sm4(d[0], d[1], f[0], f[1], f[2]);
                }
                case 0x0C: { // [LL data][LL key][LL IV] -> [00][LL MAC 16]
                    byte[][] f = fields(d, 0, 3);
                    return sm4Mac(f[0], f[1], f[2]);
                }
                case 0x0D: // [e 3][n length in bits 4] -> [00][e 3][LL n][LL d][LL p][LL q][LL dp][LL dq][LL qInv]
                    return rsaKeyPair(new K21Bytes.Reader(d));
                case 0x0E: { // [e 3][n length in bits 4][LL n][LL data] -> [00][LL data^e mod n]
                    K21Bytes.Reader r = new K21Bytes.Reader(d);
                    BigInteger e = new BigInteger(1, r.fixed(3));
                    int bits = new BigInteger(1, r.fixed(4)).intValue();
                    BigInteger n = new BigInteger(1, r.llvar());
                    return n.bitLength() != bits ? status(BAD_PARAM) : rsa(new RSAPublicKeySpec(n, e), r.llvar());
                }
                case 0x0F: // [mode][e 3][n length in bits 4][LL n][LL p][LL q][LL dp][LL dq][LL qInv][LL data][LL d]
                    return rsaPrivate(new K21Bytes.Reader(d));
                case 0x10: { // [length] -> [00][LL random bytes]
                    byte[] r = new byte[d[0] & 0xFF];
                    random.nextBytes(r);
                    return result(r);
                }
                default:
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            return K21Answer.error("01"); // request shorter than its layout
        }
    }

    private byte[] generateKeyPair() {
        do {
            privateKey = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.valueOf(2)), random);
            publicKey = CURVE.getG().multiply(privateKey).normalize();
        } while (publicKey.isInfinity());
        return concat(point(publicKey), BigIntegers.asUnsignedByteArray(32, privateKey));
    }

    /** An RSA key pair of the requested size (a multiple of 16 bits) and public exponent. */
    private K21Answer rsaKeyPair(K21Bytes.Reader r) {
        BigInteger e = new BigInteger(1, r.fixed(3));
        int bits = new BigInteger(1, r.fixed(4)).intValue();
        if (bits < 512 || bits > 4096 || bits % 16 != 0) {
            return status(BAD_PARAM);
        }
        RSAPrivateCrtKey k;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(bits, e), random);
            k = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        } catch (GeneralSecurityException ex) {
            return status(BAD_PARAM); // e.g. an even exponent
        }
        int size = bits / 8, half = bits / 16;
        return K21Answer.ok(new K21Bytes.Writer().u8(OK).bytes(BigIntegers.asUnsignedByteArray(3, e))
                .llvar(BigIntegers.asUnsignedByteArray(size, k.getModulus()))
                .llvar(BigIntegers.asUnsignedByteArray(size, k.getPrivateExponent()))
                .llvar(BigIntegers.asUnsignedByteArray(half, k.getPrimeP()))
                .llvar(BigIntegers.asUnsignedByteArray(half, k.getPrimeQ()))
                .llvar(BigIntegers.asUnsignedByteArray(half, k.getPrimeExponentP()))
                .llvar(BigIntegers.asUnsignedByteArray(half, k.getPrimeExponentQ()))
                .llvar(BigIntegers.asUnsignedByteArray(half, k.getCrtCoefficient())).toByteArray());
    }

    /** Mode 00 raises the data to d mod n; mode 01 computes the same by CRT from p, q, dp, dq, qInv. */
    private static K21Answer rsaPrivate(K21Bytes.Reader r) {
        int mode = r.u8();
        BigInteger e = new BigInteger(1, r.fixed(3));
        int bits = new BigInteger(1, r.fixed(4)).intValue();
        BigInteger n = new BigInteger(1, r.llvar());
        byte[][] crt = {r.llvar(), r.llvar(), r.llvar(), r.llvar(), r.llvar()};
        byte[] data = r.llvar();
        BigInteger d = new BigInteger(1, r.llvar());
        if (n.bitLength() != bits || mode > 0x01) {
            return status(BAD_PARAM);
        }
        if (mode == 0x00) {
            return rsa(new RSAPrivateKeySpec(n, d), data);
        }
        for (byte[] part : crt) {
            if (part.length == 0) {
                return status(NO_KEY);
            }
        }
        return rsa(new RSAPrivateCrtKeySpec(n, e, d, new BigInteger(1, crt[0]), new BigInteger(1, crt[1]),
                new BigInteger(1, crt[2]), new BigInteger(1, crt[3]), new BigInteger(1, crt[4])), data);
    }

    /** RSA without padding with the public or private key of spec; the result is as long as n. */
    private static K21Answer rsa(KeySpec spec, byte[] data) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            if (spec instanceof RSAPublicKeySpec) {
                cipher.init(Cipher.ENCRYPT_MODE, factory.generatePublic(spec));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, factory.generatePrivate(spec));
            }
            return data.length == 0 ? status(BAD_PARAM) : result(cipher.doFinal(data));
        } catch (GeneralSecurityException e) {
            return status(FAILED); // data not below n
        }
    }

    /** GB/T 32918.2 signature of digest e with private key d: r || s. */
    private byte[] sign(byte[] e, BigInteger d) {
        BigInteger ev = new BigInteger(1, e);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), random);
            BigInteger x1 = CURVE.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = ev.add(x1).mod(N);
            if (r.signum() == 0 || r.add(k).equals(N)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(N).multiply(k.subtract(r.multiply(d))).mod(N);
            if (s.signum() != 0) {
                return concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
            }
        }
    }

    private static boolean verify(byte[] e, byte[] signature, byte[] publicKeyXY) {
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        if (r.signum() == 0 || s.signum() == 0 || r.compareTo(N) >= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(N);
        ECPoint p = decode(publicKeyXY);
        if (t.signum() == 0 || p == null) {
            return false;
        }
        ECPoint sum = CURVE.getG().multiply(s).add(p.multiply(t)).normalize();
        return !sum.isInfinity()
                && new BigInteger(1, e).add(sum.getAffineXCoord().toBigInteger()).mod(N).equals(r);
    }

    /**
     * GB/T 32918.4 encryption with a public key x||y (flag 00) or decryption with a private key
     * (flag 01); mode 00 lays the cipher text out C1 C3 C2, mode 01 C1 C2 C3, C1 as 04||x||y.
     */
    private K21Answer sm2Cipher(byte flag, byte mode, byte[][] keyAndData) {
        byte[] key = keyAndData[0], data = keyAndData[1];
        if (mode != 0x00 && mode != 0x01 || data.length == 0) {
            return status(BAD_PARAM);
        }
        SM2Engine engine = new SM2Engine(mode == 0x00 ? SM2Engine.Mode.C1C3C2 : SM2Engine.Mode.C1C2C3);
        try {
            if (flag == 0x00) {
                ECPoint p = decode(key);
                if (p == null) {
                    return status(BAD_PARAM);
                }
                engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(p, CURVE), random));
            } else if (flag == 0x01 && key.length == 32) {
                engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, key), CURVE));
            } else {
                return status(BAD_PARAM);
            }
            return result(engine.processBlock(data, 0, data.length));
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            return status(FAILED);
        }
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of the unit's own public key. */
    private byte[] signerDigest(byte[] id, byte[] a, byte[] b) {
        int bits = id.length * 8;
        return sm3(concat(new byte[]{(byte) (bits >> 8), (byte) bits}, id, a, b,
                point(CURVE.getG().normalize()), point(publicKey)));
    }

    /** The caller's curve coefficients a and b are those of sm2p256v1, the only curve of the unit. */
    private static boolean onSm2Curve(byte[] a, byte[] b) {
        return Arrays.equals(a, BigIntegers.asUnsignedByteArray(32, CURVE.getCurve().getA().toBigInteger()))
                && Arrays.equals(b, BigIntegers.asUnsignedByteArray(32, CURVE.getCurve().getB().toBigInteger()));
    }

    /** SM4 with a 16-byte key: flag 00 encrypts, 01 decrypts; mode 00 ECB, 01 CBC with the IV. */
    private static K21Answer sm4(byte flag, byte mode, byte[] data, byte[] key, byte[] iv) {
        if (key.length != 16 || data.length == 0 || data.length % 16 != 0 || (flag != 0x00 && flag != 0x01)
                || (mode != 0x00 && !(mode == 0x01 && iv.length == 16))) {
            return status(BAD_PARAM);
        }
        BlockCipher cipher = mode == 0x00 ? new SM4Engine() : CBCBlockCipher.newInstance(new SM4Engine());
        cipher.init(flag == 0x00, mode == 0x00 ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            cipher.processBlock(data, i, out, i);
        }
        return result(out);
    }

    /** SM4 CBC-MAC: the data padded with zeros to whole blocks, CBC encrypted, last block kept. */
    private static K21Answer sm4Mac(byte[] data, byte[] key, byte[] iv) {
        if (key.length != 16 || iv.length != 16) {
            return status(BAD_PARAM);
        }
        byte[] padded = Arrays.copyOf(data, Math.max(16, (data.length + 15) / 16 * 16));
        BlockCipher cipher = CBCBlockCipher.newInstance(new SM4Engine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] block = new byte[16];
        for (int i = 0; i < padded.length; i += 16) {
            cipher.processBlock(padded, i, block, 0);
        }
        return result(block);
    }

    // ---- helpers ----

    /** The point x||y (64 bytes) if it lies on the curve, else null. */
    private static ECPoint decode(byte[] xy) {
        if (xy.length != 64) {
            return null;
        }
        try {
            return CURVE.getCurve().decodePoint(concat(new byte[]{0x04}, xy));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] point(ECPoint p) {
        return concat(BigIntegers.asUnsignedByteArray(32, p.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, p.getAffineYCoord().toBigInteger()));
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static K21Answer status(byte status) {
        return K21Answer.ok(new byte[]{status});
    }

    private static K21Answer result(byte[] value) {
        return K21Answer.ok(concat(new byte[]{OK}, MifareCards.llvar(value)));
    }

    /** count LLVAR fields starting at offset at. */
    private static byte[][] fields(byte[] d, int at, int count) {
        byte[][] f = new byte[count][];
        for (int i = 0; i < count; i++) {
            f[i] = MifareCards.llvarAt(d, at);
            at += 2 + f[i].length;
        }
        return f;
    }

    private static byte[] concat(byte[]... parts) {
        return MifareCards.concat(parts);
    }
}
