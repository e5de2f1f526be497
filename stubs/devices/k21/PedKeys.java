// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: its PIN pad
// key store and the DES/3DES work done with the keys loaded into it.
package devices.k21;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PED group 1A of the K21 with DES and 3DES keys (8, 16 or 24 bytes). Master keys are kept by
 * index, work keys by (key type, index); a work key arrives encrypted (ECB) under a master key.
 * The data answers start with a status byte: 00 done, 01 parameter error or algorithm not held
 * here (SM4, AES), 02 key index out of range, 03 wrong key length, 04 no key at that place, 05 no
 * PAN for a PIN block that needs one.
 * Field meanings are those of the SDK's Ped facade, which CmdPed's answer lengths follow (a 16-byte
 * check value for SM4/AES key types).
 */
public class PedKeys implements K21Module {

    static final int OK = 0x00, PARAM = 0x01, KEY_INDEX = 0x02, KEY_LENGTH = 0x03, NO_KEY = 0x04;

    /** Master-key load key types: encrypted under another master key, or plain. */
    private static final int MASTER_ENCRYPTED = 1, MASTER_PLAIN = 2;
    /** Key type naming the master key table in 1A 1C (Ped.KEY_TYPE_MASTER_KEY). */
    private static final int TYPE_MASTER = 0x05;
    /** MAC modes: ANSI X9.9, ANSI X9.19 (retail MAC), plain CBC. */
    private static final int MAC_X99 = 0x00, MAC_X919 = 0x01, MAC_CBC = 0x04;
    /** Status of 1A 1A when the PIN block format needs a PAN and the request has none. */
    static final int PAN = 0x05;
    /** Work key type of PIN keys (Ped.WORK_KEY_TYPE_PIN_KEY). */
    private static final int TYPE_PIN = 0x02;
    /** Where 1A 1A takes the PIN: the digits in the request (MK/SK), the K21's own PIN pad. */
    private static final int PIN_FROM_REQUEST = 0x00, PIN_FROM_PAD = 0x04;
    /** PIN block formats of 1A 1A (SafetyPed.PIN_BLOCK_FORMAT_0..3): ISO 9564 formats 0 to 3. */
    private static final int ISO_0 = 0x03, ISO_1 = 0x04, ISO_3 = 0x06;
    /** Algorithms of 1A 1A (Ped.DES_TYPE_*): single DES with the key's first half, SM4, AES. */
    private static final int ALG_DES = 0x00, ALG_SM4 = 0x02, ALG_AES = 0x03;

    private final Map<Integer, byte[]> masterKeys = new HashMap<>();
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The PIN the cardholder entered on the K21's pad, until a PIN block is made from it. */
    private String enteredPin;

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) throws GeneralSecurityException {
        if ((cmd[0] & 0xFF) != 0x1A) {
            return null;
        }
        K21Bytes.Reader in = new K21Bytes.Reader(data);
        switch (cmd[1] & 0xFF) {
            case 0x02: return loadMasterKey(in);
            case 0x05: return loadWorkKey(in);
            case 0x1C: return keyCheckValue(in);
            case 0x04: return mac(in, data);
            case 0x03: return cipher(in, data);
            case 0x1E: return deleteMasterKey(in);
            case 0x1A: return encryptPin(in);
            case 0x1F: // format the key area -> [00]
                masterKeys.clear();
                workKeys.clear();
                return status(OK);
            case 0x2A: { // [length] -> [LLVAR random]
                byte[] out = new byte[in.u8()];
                random.nextBytes(out);
                return K21Answer.ok(new K21Bytes.Writer().llvar(out).toByteArray());
            }
            default:
                return null;
        }
    }

    /**
     * 1A 02: [flag][index][decrypt index][TMS flag][key type 1 encrypted | 2 plain][LLVAR key]
     * [LLVAR check value][LLVAR IV, optional] -> [status][check value 8].
     */
    private K21Answer loadMasterKey(K21Bytes.Reader in) throws GeneralSecurityException {
        in.u8();
        int index = in.u8();
        int decryptIndex = in.u8();
        in.u8();
        int keyType = in.u8();
        byte[] key = in.llvar();
        if (keyType != MASTER_PLAIN && keyType != MASTER_ENCRYPTED) {
            return status(PARAM);
        }
        if (!desKeyLength(key)) {
            return status(KEY_LENGTH);
        }
        if (keyType == MASTER_ENCRYPTED) {
            byte[] kek = masterKeys.get(decryptIndex);
            if (kek == null) {
                return status(NO_KEY);
            }
            key = des(kek, Cipher.DECRYPT_MODE, null, key);
        }
        masterKeys.put(index, key);
        return withStatus(checkValue(key));
    }

    /**
     * 1A 05: [work key type][index][master key index][LLVAR key encrypted under that master key]
     * [decrypt key type][LLVAR check value][LLVAR IV, optional] -> [status][check value 8].
     */
    private K21Answer loadWorkKey(K21Bytes.Reader in) throws GeneralSecurityException {
        int type = in.u8();
        int index = in.u8();
        int masterIndex = in.u8();
        byte[] encrypted = in.llvar();
        if ((type & 0xF0) != 0) {
            return status(PARAM);
        }
        if (!desKeyLength(encrypted)) {
            return status(KEY_LENGTH);
        }
        byte[] master = masterKeys.get(masterIndex);
        if (master == null) {
            return status(NO_KEY);
        }
        byte[] key = des(master, Cipher.DECRYPT_MODE, null, encrypted);
        workKeys.put(workSlot(type, index), key);
        return withStatus(checkValue(key));
    }

    /** 1A 1C: [index][key type, 05 = master key] -> [status][check value 8]. */
    private K21Answer keyCheckValue(K21Bytes.Reader in) throws GeneralSecurityException {
        int index = in.u8();
        int type = in.u8();
        if ((type & 0xF0) != 0) {
            return status(PARAM);
        }
        byte[] key = type == TYPE_MASTER ? masterKeys.get(index) : workKeys.get(workSlot(type, index));
        return key == null ? status(NO_KEY) : withStatus(checkValue(key));
    }

    /** 1A 1E: [index][algorithm, 0 = DES] -> [status]. */
    private K21Answer deleteMasterKey(K21Bytes.Reader in) {
        int index = in.u8();
        if (in.u8() != 0) {
            return status(PARAM);
        }
        return status(masterKeys.remove(index) == null ? NO_KEY : OK);
    }

    /**
     * 1A 04: [work key index][0][MAC mode 00 X9.9 | 01 X9.19 | 04 CBC][work key type][LLVAR data,
     * zero-padded to 8n by the SDK][IV 8|16][padding 00][LLVAR initial value, XORed into the IV]
     * [algorithm 00|01 DES family] -> [status][MAC 8].
     */
    private K21Answer mac(K21Bytes.Reader in, byte[] request) throws GeneralSecurityException {
        int index = in.u8();
        in.u8();
        int mode = in.u8();
        int type = in.u8();
        byte[] data = in.llvar();
        byte[] iv = in.fixed(ivLength(request, in.position(), 1, 1));
        int padding = in.u8();
        byte[] initial = in.llvar();
        int algorithm = in.u8();
        if (padding != 0 || algorithm > 1 || data.length == 0 || data.length % 8 != 0
                || (mode != MAC_X99 && mode != MAC_X919 && mode != MAC_CBC)) {
            return status(PARAM);
        }
        byte[] key = workKeys.get(workSlot(type, index));
        if (key == null) {
            return status(NO_KEY);
        }
        byte[] chain = Arrays.copyOf(iv, 8);
        for (int i = 0; i < Math.min(8, initial.length); i++) {
            chain[i] ^= initial[i];
        }
        byte[] mac;
        if (mode == MAC_X919 && key.length > 8) {
            byte[] left = Arrays.copyOf(key, 8);
            byte[] right = Arrays.copyOfRange(key, 8, 16);
            byte[] cbc = des(left, Cipher.ENCRYPT_MODE, chain, data);
            mac = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
            mac = des(left, Cipher.ENCRYPT_MODE, null, des(right, Cipher.DECRYPT_MODE, null, mac));
        } else {
            byte[] cbc = des(key, Cipher.ENCRYPT_MODE, chain, data);
            mac = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
        }
        return withStatus(mac);
    }

    /**
     * 1A 03: [algorithm 00 DES | 01 3DES][work key type][operation][work key index][LLVAR data,
     * 8n bytes][IV 8|16][LLVAR XOR data, empty] -> [status][LLVAR result]. The operation is named
     * as the SDK's callers name it (the keypad's key download, the kernel's "_E"/"_D" track and
     * data keys): 01 CBC encrypt, 02 ECB encrypt, 03 CBC decrypt, 04 ECB decrypt.
     */
    private K21Answer cipher(K21Bytes.Reader in, byte[] request) throws GeneralSecurityException {
        int algorithm = in.u8();
        int type = in.u8();
        int operation = in.u8();
        int index = in.u8();
        byte[] data = in.llvar();
        byte[] iv = in.fixed(ivLength(request, in.position(), 0, 0));
        byte[] xor = in.llvar();
        if (algorithm > 1 || operation < 1 || operation > 4 || xor.length != 0 || data.length == 0
                || data.length % 8 != 0) {
            return status(PARAM);
        }
        byte[] key = workKeys.get(workSlot(type, index));
        if (key == null) {
            return status(NO_KEY);
        }
        if (algorithm == 0) {
            key = Arrays.copyOf(key, 8);
        }
        byte[] out = des(key, operation <= 2 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                operation % 2 == 1 ? Arrays.copyOf(iv, 8) : null, data);
        return K21Answer.ok(new K21Bytes.Writer().u8(OK).llvar(out).toByteArray());
    }

    /** The cardholder types this PIN on the K21's PIN pad and confirms it (a test, or the touch pad). */
    public synchronized void enterPin(String pin) {
        enteredPin = pin;
    }

    /**
     * 1A 1A: [PIN key index][PIN source 00 the request | 04 the K21's pad][PIN block format 03..06]
     * [PAN 20, ASCII digits, FF-padded][LLVAR PIN digits][LLVAR IV, unused by ECB][algorithm
     * 00 DES | else by key length] -> [status][LLVAR PIN block 8][KSN 10, zero: not a DUKPT key].
     * The block is the ISO 9564 format, ECB under the PIN work key at the index; a PIN from the pad
     * is used once.
     */
    private K21Answer encryptPin(K21Bytes.Reader in) throws GeneralSecurityException {
        int index = in.u8();
        int source = in.u8();
        int format = in.u8();
        byte[] account = in.fixed(20);
        byte[] digits = in.llvar();
        in.llvar();
        int algorithm = in.u8();
        if ((source != PIN_FROM_REQUEST && source != PIN_FROM_PAD) || format < ISO_0 || format > ISO_3
                || algorithm == ALG_SM4 || algorithm == ALG_AES) {
            return status(PARAM);
        }
        byte[] key = workKeys.get(workSlot(TYPE_PIN, index));
        if (key == null) {
            return status(NO_KEY);
        }
        String pin = source == PIN_FROM_PAD ? enteredPin : new String(digits, K21Bytes.ASCII);
        if (pin == null || !pin.matches("[0-9]{4,12}")) {
            return status(PARAM);
        }
        int panLength = 0;
        while (panLength < account.length && account[panLength] != (byte) 0xFF) {
            panLength++;
        }
        String pan = new String(account, 0, panLength, K21Bytes.ASCII);
        if ((format == ISO_0 || format == ISO_3) && !pan.matches("[0-9]{2,}")) {
            return status(PAN);
        }
        byte[] block = pinBlock(format, pin, pan);
        if (source == PIN_FROM_PAD) {
            enteredPin = null;
        }
        byte[] encrypted = des(algorithm == ALG_DES ? Arrays.copyOf(key, 8) : key, Cipher.ENCRYPT_MODE,
                null, block);
        return K21Answer.ok(new K21Bytes.Writer().u8(OK).llvar(encrypted).bytes(new byte[10]).toByteArray());
    }

    /**
     * ISO 9564 PIN block: PIN field [format][length][PIN][fill: F in formats 0 and 2, random 0-F in
     * 1, random A-F in 3]; formats 0 and 3 XOR the PAN field [0000][12 rightmost PAN digits without
     * the check digit, zero-padded on the left].
     */
    private byte[] pinBlock(int format, String pin, String pan) {
        byte[] block = new byte[8];
        for (int i = 0; i < 16; i++) {
            int nibble;
            if (i == 0) {
                nibble = format - ISO_0;
            } else if (i == 1) {
                nibble = pin.length();
            } else if (i < 2 + pin.length()) {
                nibble = pin.charAt(i - 2) - '0';
            } else {
                nibble = format == ISO_1 ? random.nextInt(16)
                        : format == ISO_3 ? 10 + random.nextInt(6) : 0xF;
            }
            block[i / 2] |= (byte) (i % 2 == 0 ? nibble << 4 : nibble);
        }
        if (format == ISO_0 || format == ISO_3) {
            String digits = "000000000000" + pan.substring(0, pan.length() - 1);
            digits = digits.substring(digits.length() - 12);
            for (int i = 0; i < 12; i++) {
                int nibble = digits.charAt(i) - '0';
                block[2 + i / 2] ^= (byte) (i % 2 == 0 ? nibble << 4 : nibble);
            }
        }
        return block;
    }

    /**
     * The IV field has no length of its own: 8 or 16 bytes, as the terminal model asks. It is the
     * one after which the rest of the request (before fixed bytes, an LLVAR, after fixed bytes)
     * ends exactly at the end of the data.
     */
    private static int ivLength(byte[] data, int at, int before, int after) {
        for (int iv : new int[]{8, 16}) {
            int llvarAt = at + iv + before;
            if (llvarAt + 2 <= data.length) {
                try {
                    if (llvarAt + 2 + K21Bytes.bcdLength(data, llvarAt) + after == data.length) {
                        return iv;
                    }
                } catch (IllegalArgumentException notBcd) {
                    // not the length field: try the other IV length
                }
            }
        }
        throw new IllegalArgumentException("no IV length fits the request");
    }

    private static boolean desKeyLength(byte[] key) {
        return key.length == 8 || key.length == 16 || key.length == 24;
    }

    /** The work key of this type loaded at index, or null when there is none. */
    synchronized byte[] workKey(int type, int index) {
        byte[] key = workKeys.get(workSlot(type, index));
        return key == null ? null : key.clone();
    }

    private static int workSlot(int type, int index) {
        return type << 8 | index;
    }

    /** Check value: the key's encryption of eight zero bytes. */
    private static byte[] checkValue(byte[] key) throws GeneralSecurityException {
        return des(key, Cipher.ENCRYPT_MODE, null, new byte[8]);
    }

    /** DES for an 8-byte key, 3DES EDE for 16 (K1 K2 K1) or 24 bytes; ECB, or CBC with iv. */
    static byte[] des(byte[] key, int mode, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher;
        SecretKeySpec spec;
        if (key.length == 8) {
            cipher = Cipher.getInstance(iv == null ? "DES/ECB/NoPadding" : "DES/CBC/NoPadding");
            spec = new SecretKeySpec(key, "DES");
        } else {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
            cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            spec = new SecretKeySpec(k, "DESede");
        }
        if (iv == null) {
            cipher.init(mode, spec);
        } else {
            cipher.init(mode, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    static K21Answer status(int status) {
        return K21Answer.ok(new byte[]{(byte) status});
    }

    private static K21Answer withStatus(byte[] value) {
        return K21Answer.ok(new K21Bytes.Writer().u8(OK).bytes(value).toByteArray());
    }
}
