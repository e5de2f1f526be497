// Stand-in for the terminal's security system service ("com.pos.service.security", descriptor
// com.pos.sdk.security.IPosSecurity), whose keys live in the device's secure processor. It keeps
// the keys loaded into its slots in memory, answers their check values and encrypts PIN blocks
// with javax.crypto, and sends its events to the registered SecurityListeners.
package devices.posservice;

import android.os.IBinder;
import android.os.RemoteException;

import com.d.a.data.ByteArrayPair;
import com.d.a.keyparcel.PosSecurity;
import com.d.a.keyparcel.SecurityListener;
import com.d.a.util.PosByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in security service.
 * installKey(EXEC_LOAD_KEY, step, slot, alg, key, kcv, token) loads a clear key into a slot; a
 * non-empty kcv (hex) must match the key's check value or the key is refused.
 * readKeyBlock(slot, out) gives the 3-byte check value (the key encrypting a zero block).
 * verifyPin(block, slot) encrypts the PIN block (ECB) and hands it to the listeners through
 * onPedPinBlockRet. Results: 0, or one of the ERR_ codes, also reported through onError.
 */
public class SecurityService extends PosSecurity.Stub {

    public static final int EXEC_LOAD_KEY = 1;
    public static final int ALG_TDES = 1;
    public static final int ALG_AES = 2;

    public static final int OK = 0;
    public static final int ERR_UNSUPPORTED = -2;
    public static final int ERR_KEY_FORMAT = -3;
    public static final int ERR_KCV_MISMATCH = -4;
    public static final int ERR_NO_KEY = -5;
    public static final int ERR_DATA_LENGTH = -6;

    private final Map<Integer, SecretKeySpec> keys = new HashMap<>();
    private final List<SecurityListener> listeners = new ArrayList<>();

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized void registerCallback(SecurityListener listener) {
        if (listener == null) {
            return;
        }
        for (SecurityListener l : listeners) {
            if (l.asBinder() == listener.asBinder()) {
                return;
            }
        }
        listeners.add(listener);
    }

    @Override
    public synchronized int installKey(int execId, int step, int index, int alg, byte[] data, String extra, IBinder token) {
        if (execId != EXEC_LOAD_KEY) {
            return error(execId, ERR_UNSUPPORTED);
        }
        SecretKeySpec key = keyOf(alg, data);
        if (key == null) {
            return error(execId, ERR_KEY_FORMAT);
        }
        if (extra != null && !extra.isEmpty() && !extra.equalsIgnoreCase(hex(kcv(key)))) {
            return error(execId, ERR_KCV_MISMATCH);
        }
        keys.put(index, key);
        for (SecurityListener l : listeners) {
            try {
                l.onInfo(execId, OK);
            } catch (RemoteException e) {
                // a client that went away gets no further events
            }
        }
        return OK;
    }

    @Override
    public synchronized int readKeyBlock(int request, PosByteArray data) {
        SecretKeySpec key = keys.get(request);
        if (key == null) {
            return ERR_NO_KEY;
        }
        data.buffer = kcv(key);
        data.length = data.buffer.length;
        return OK;
    }

    @Override
    public synchronized int verifyPin(byte[] data, int key) {
        SecretKeySpec k = keys.get(key);
        if (k == null) {
            return error(key, ERR_NO_KEY);
        }
        int block = k.getAlgorithm().equals("AES") ? 16 : 8;
        if (data == null || data.length == 0 || data.length % block != 0) {
            return error(key, ERR_DATA_LENGTH);
        }
        byte[] encrypted = encrypt(k, data);
        for (SecurityListener l : listeners) {
            try {
                l.onPedPinBlockRet(encrypted.length, encrypted);
            } catch (RemoteException e) {
                // a client that went away gets no further events
            }
        }
        return OK;
    }

    /** Access codes and policies guard nothing here (every caller may load keys), so they are not kept. */
    @Override
    public int setAccessCode(int execId, int step, int index, String extra, IBinder token) {
        return OK;
    }

    @Override
    public int setAccessPolicy(int execId, int step, int index, String extra, ByteArrayPair parcel, IBinder token) {
        return OK;
    }

    private int error(int cmd, int code) {
        for (SecurityListener l : listeners) {
            try {
                l.onError(cmd, code);
            } catch (RemoteException e) {
                // a client that went away gets no further events
            }
        }
        return code;
    }

    /** A DES key of 8, 16 or 24 bytes becomes a 3-key TDES key (K1 K2 K1 / K K K); AES 16, 24 or 32. */
    private static SecretKeySpec keyOf(int alg, byte[] data) {
        if (data == null) {
            return null;
        }
        if (alg == ALG_AES && (data.length == 16 || data.length == 24 || data.length == 32)) {
            return new SecretKeySpec(data, "AES");
        }
        if (alg == ALG_TDES && (data.length == 8 || data.length == 16 || data.length == 24)) {
            byte[] k = new byte[24];
            for (int i = 0; i < 24; i++) {
                k[i] = data[i % data.length];
            }
            return new SecretKeySpec(k, "DESede");
        }
        return null;
    }

    private static byte[] kcv(SecretKeySpec key) {
        byte[] zeros = new byte[key.getAlgorithm().equals("AES") ? 16 : 8];
        byte[] check = new byte[3];
        System.arraycopy(encrypt(key, zeros), 0, check, 0, 3);
        return check;
    }

    private static byte[] encrypt(SecretKeySpec key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }
}
