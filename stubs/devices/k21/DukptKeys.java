// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: its DUKPT
// key groups (ANSI X9.24-1, TDES), where the initial key stays inside and every encryption uses
// the next transaction key derived from it.
package devices.k21;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * PED group 1A, DUKPT part: 17 loads a group's initial key (IPEK) and KSN, 31 gives the KSN of the
 * group used last, 32 deletes a group, 33 tells whether it holds a key, 34 encrypts or decrypts
 * with the group's next transaction key. Keys are derived as X9.24-1 (2009) says: the non-reversible
 * key generation over the set bits of the 21-bit counter, then the variant of the key usage
 * (bits 7-6 of the usage byte: 00 PIN, 01 data, 10 MAC; the data key also encrypted with itself).
 * The counter moves on before each use, skipping values with more than ten 1 bits. Answers start
 * with a status: 00 done, 01 parameter error, 03 wrong key length, 04 no key, 05 keys used up.
 */
public class DukptKeys implements K21Module {

    static final int OK = 0x00, PARAM = 0x01, KEY_LENGTH = 0x03, NO_KEY = 0x04, EXHAUSTED = 0x05;

    private static final int PLAIN_KEY = 0x01;
    private static final int COUNTER_BITS = 0x1FFFFF;
    private static final byte[] KEY_MASK = hex("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
    private static final byte[] MAC_VARIANT = hex("000000000000FF00000000000000FF00");
    private static final byte[] DATA_VARIANT = hex("0000000000FF00000000000000FF0000");

    /** One DUKPT key group: its initial key and the KSN of the last key used (counter 0: none yet). */
    private static final class Group {
        final byte[] ipek;
        final byte[] ksn;

        Group(byte[] ipek, byte[] ksn) {
            this.ipek = ipek;
            this.ksn = ksn;
        }
    }

    private final Map<Integer, Group> groups = new HashMap<>();
    private Group last;

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) throws GeneralSecurityException {
        if ((cmd[0] & 0xFF) != 0x1A) {
            return null;
        }
        K21Bytes.Reader in = new K21Bytes.Reader(data);
        switch (cmd[1] & 0xFF) {
            case 0x17: return load(in);
            case 0x31: // -> [status][LLVAR KSN]
                return last == null ? status(NO_KEY)
                        : K21Answer.ok(new K21Bytes.Writer().u8(OK).llvar(last.ksn).toByteArray());
            case 0x32: // [group] -> [status]
                return status(groups.remove(in.u8()) == null ? NO_KEY : OK);
            case 0x33: // [group] -> [status]
                return status(groups.containsKey(in.u8()) ? OK : NO_KEY);
            case 0x34: return crypt(in, data);
            default:
                return null;
        }
    }

    /**
     * 17: [key type 01 plain][group][LLVAR KSN 10][LLVAR IPEK 16][usage][LLVAR check value] ->
     * [status][LLVAR check value 8]; a check value sent must match the key's.
     */
    private K21Answer load(K21Bytes.Reader in) throws GeneralSecurityException {
        int keyType = in.u8();
        int group = in.u8();
        byte[] ksn = in.llvar();
        byte[] ipek = in.llvar();
        in.u8();
        byte[] kcv = in.llvar();
        if (keyType != PLAIN_KEY || ksn.length != 10) {
            return status(PARAM);
        }
        if (ipek.length != 16) {
            return status(KEY_LENGTH);
        }
        byte[] check = PedKeys.des(ipek, Cipher.ENCRYPT_MODE, null, new byte[8]);
        if (kcv.length > 0 && !Arrays.equals(kcv, Arrays.copyOf(check, kcv.length))) {
            return status(PARAM);
        }
        byte[] start = ksn.clone();
        setCounter(start, 0);
        Group g = new Group(ipek.clone(), start);
        groups.put(group, g);
        last = g;
        return K21Answer.ok(new K21Bytes.Writer().u8(OK).llvar(check).toByteArray());
    }

    /**
     * 34: [channel][group][usage][fill byte, 00 none][mode: bit 0 decrypt, bit 1 CBC][LLVAR data]
     * [IV 8|16][LLVAR XOR data, empty] -> [status][KSN 10][LLVAR result].
     */
    private K21Answer crypt(K21Bytes.Reader in, byte[] request) throws GeneralSecurityException {
        in.u8();
        Group g = groups.get(in.u8());
        int usage = in.u8();
        int fill = in.u8();
        int mode = in.u8();
        byte[] data = in.llvar();
        byte[] iv = in.fixed(ivLength(request, in.position()));
        byte[] xor = in.llvar();
        if (g == null) {
            return status(NO_KEY);
        }
        if (fill != 0 && data.length % 8 != 0) {
            int padded = (data.length / 8 + 1) * 8;
            int from = data.length;
            data = Arrays.copyOf(data, padded);
            Arrays.fill(data, from, padded, (byte) fill);
        }
        if (xor.length != 0 || data.length == 0 || data.length % 8 != 0 || (usage >> 6) == 3) {
            return status(PARAM);
        }
        int counter = counter(g.ksn);
        do {
            counter++;
        } while (Integer.bitCount(counter) > 10);
        if (counter > COUNTER_BITS) {
            return status(EXHAUSTED);
        }
        setCounter(g.ksn, counter);
        last = g;
        byte[] key = usageKey(transactionKey(g.ipek, g.ksn), usage >> 6);
        byte[] out = PedKeys.des(key, (mode & 0x01) != 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
                (mode & 0x02) != 0 ? Arrays.copyOf(iv, 8) : null, data);
        return K21Answer.ok(new K21Bytes.Writer().u8(OK).bytes(g.ksn).llvar(out).toByteArray());
    }

    /** The transaction key of a KSN: one non-reversible key generation per set counter bit, high first. */
    static byte[] transactionKey(byte[] ipek, byte[] ksn) throws GeneralSecurityException {
        byte[] key = ipek.clone();
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        int counter = counter(ksn);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nonReversible(key, reg);
            }
        }
        return key;
    }

    private static byte[] nonReversible(byte[] key, byte[] reg) throws GeneralSecurityException {
        byte[] right = half(key, reg);
        byte[] masked = xor(key, KEY_MASK);
        byte[] left = half(masked, reg);
        byte[] out = Arrays.copyOf(left, 16);
        System.arraycopy(right, 0, out, 8, 8);
        return out;
    }

    /** (reg XOR keyRight) encrypted with keyLeft (single DES), XOR keyRight. */
    private static byte[] half(byte[] key, byte[] reg) throws GeneralSecurityException {
        byte[] kl = Arrays.copyOf(key, 8);
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        return xor(PedKeys.des(kl, Cipher.ENCRYPT_MODE, null, xor(reg, kr)), kr);
    }

    /** The key for the usage: 0 PIN, 1 data (variant, then encrypted with itself), 2 MAC. */
    private static byte[] usageKey(byte[] key, int usage) throws GeneralSecurityException {
        switch (usage) {
            case 0:
                return xor(key, PIN_VARIANT);
            case 2:
                return xor(key, MAC_VARIANT);
            default:
                byte[] variant = xor(key, DATA_VARIANT);
                return PedKeys.des(variant, Cipher.ENCRYPT_MODE, null, variant);
        }
    }

    private static int counter(byte[] ksn) {
        return ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
    }

    private static void setCounter(byte[] ksn, int counter) {
        ksn[7] = (byte) ((ksn[7] & 0xE0) | (counter >> 16));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
    }

    /** The IV is 8 or 16 bytes, as the terminal model asks: the one after which only the XOR LLVAR is left. */
    private static int ivLength(byte[] data, int at) {
        for (int iv : new int[]{8, 16}) {
            int llvarAt = at + iv;
            if (llvarAt + 2 <= data.length) {
                try {
                    if (llvarAt + 2 + K21Bytes.bcdLength(data, llvarAt) == data.length) {
                        return iv;
                    }
                } catch (IllegalArgumentException notBcd) {
                    // not the length field: try the other IV length
                }
            }
        }
        throw new IllegalArgumentException("no IV length fits the request");
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = a.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= b[i];
        }
        return out;
    }

    private static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static K21Answer status(int status) {
        return K21Answer.ok(new byte[]{(byte) status});
    }
}
