package com.evretec.smartposapi.safetycerti;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.OperationResult;
import com.evretec.smartposapi.terminal.PbpvKeyPair;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's device certification service: the RSA key store inside the K21
 * secure processor (its command codes are not in the project), which can't be had. It keeps the
 * private keys by name in memory, makes them with the JDK's KeyPairGenerator and does the raw
 * private-key RSA with BouncyCastle's RSAEngine. Key type 2 (RSA) is the only one it keeps.
 */
public class SafetyCertification {

    private static final byte KEY_TYPE_RSA = 2;

    private static SafetyCertification instance;

    private final Map<String, RSAPrivateCrtKey> keys = new HashMap<String, RSAPrivateCrtKey>();

    public static synchronized SafetyCertification getInstance() {
        if (instance == null) {
            instance = new SafetyCertification();
        }
        return instance;
    }

    /**
     * Makes a key pair (public exponent 65537) under the name, replacing one of the same name.
     *
     * @param keyLen key length in bytes (256 for RSA-2048)
     */
    public synchronized boolean createKeyPair(byte keyType, int keyLen, byte[] keyName) throws SDKException {
        checkName(keyName);
        if (keyType != KEY_TYPE_RSA || keyLen <= 0) {
            return false;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(keyLen * 8, RSAKeyGenParameterSpec.F4));
            keys.put(name(keyName), (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Deletes the named key; false when there is none. */
    public synchronized boolean deletePrivateKey(byte[] keyName) throws SDKException {
        checkName(keyName);
        return keys.remove(name(keyName)) != null;
    }

    /** Public half of the named key, or null when there is none. */
    public synchronized PbpvKeyPair getKeyPair(byte keyType, byte[] keyName) throws SDKException {
        checkName(keyName);
        RSAPrivateCrtKey key = keys.get(name(keyName));
        if (keyType != KEY_TYPE_RSA || key == null) {
            return null;
        }
        return new PbpvKeyPair(unsigned(key.getModulus()), unsigned(key.getPublicExponent()));
    }

    /**
     * Stores an RSA private key given by its CRT parts under the name.
     *
     * @return 0 when stored, -1 when the key is not valid
     */
    public synchronized int loadRsaPrivateCrtKey(byte[] keyName, RSAPrivateCrtKeySpec keySpec) throws SDKException {
        checkName(keyName);
        if (keySpec == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        try {
            keys.put(name(keyName), (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(keySpec));
            return 0;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    /**
     * Runs the raw private-key RSA of the named key on one block (operation 1 encrypts a padded
     * block, i.e. signs; 2 decrypts); the block must be smaller than the modulus.
     *
     * @return the result, as long as the modulus; null when there is no such key or the block
     * does not fit
     */
    public synchronized OperationResult privateKeyOperation(byte keyType, byte operation, byte[] keyName,
                                                            byte[] data) throws SDKException {
        checkName(keyName);
        RSAPrivateCrtKey key = keys.get(name(keyName));
        if (keyType != KEY_TYPE_RSA || key == null || data == null || (operation != 1 && operation != 2)) {
            return null;
        }
        int size = (key.getModulus().bitLength() + 7) / 8;
        if (data.length > size || new BigInteger(1, data).compareTo(key.getModulus()) >= 0) {
            return null;
        }
        RSAEngine engine = new RSAEngine();
        engine.init(true, new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(),
                key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
                key.getPrimeExponentQ(), key.getCrtCoefficient()));
        byte[] out = engine.processBlock(data, 0, data.length);
        byte[] block = new byte[size];
        System.arraycopy(out, 0, block, size - out.length, out.length);
        return new OperationResult(block);
    }

    private static void checkName(byte[] keyName) throws SDKException {
        if (keyName == null || keyName.length == 0) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
    }

    private static String name(byte[] keyName) {
        return new String(keyName, StandardCharsets.UTF_8);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }
}
