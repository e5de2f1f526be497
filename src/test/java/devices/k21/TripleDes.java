package devices.k21;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The tests' own 3DES, to check what the K21 computed with the keys a test loaded. */
public final class TripleDes {

    private TripleDes() {
    }

    /** 3DES with a double-length key (K1 K2 K1): ECB, or CBC from iv. */
    public static byte[] tdes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // The key must be 16 bytes. copyOf zero-pads it to 24, then bytes 0-7 overwrite 16-23,
        // giving K1 K2 K1. With a 24-byte key, its K3 is replaced by K1.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
        } else {
            cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
        }
        // With NoPadding, data must be a multiple of 8 bytes, or doFinal throws
        // IllegalBlockSizeException.
        return cipher.doFinal(data);
    }
}
