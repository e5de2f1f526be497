// Stand-in for the K21's contactless reader and the card a test holds to it (Mifare Classic 1K,
// Mifare Plus in security level 3, FeliCa, Mifare Ultralight, ISO 14443-4 card answering APDUs):
// the real terminal can't be had here.
package devices.k21;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The contactless reader of the K21 and the one card in its field. Answers the card search D1 0A,
 * the field commands 2E 01 / 2E 05, the Mifare Classic group E2, the Mifare Plus group 5F, the
 * FeliCa group 4F and the card exchange 2E 02 (APDUs, Ultralight page commands), working on the
 * card's own memory: keys are checked against the sector trailer, access bits are honoured, value
 * blocks keep the standard value-block format and Ultralight pages are written 4 bytes at a time.
 */
public class MifareCards implements K21Module {

    /**
     * Status bytes of every group (0 to 3 are the ones the SDK's callers name): wrong block number,
     * wrong key, wrong key type or number, no access, not a value block, inconsistent access bits,
     * no card in the field, RF field off.
     */
    static final byte OK = 0x00, BAD_BLOCK = 0x01, AUTH_FAILED = 0x02, BAD_KEY_TYPE = 0x03,
            DENIED = 0x04, NOT_VALUE_BLOCK = 0x05, BAD_ACCESS_BITS = 0x06, NO_CARD = 0x07,
            FIELD_OFF = 0x08;

    private static final byte KEY_A = 0x60, KEY_B = 0x61;

    // Data block rights by access code c1c2c3: read, write, increment, decrement/transfer/restore.
    private static final String[] READ = {"AB", "AB", "AB", "B", "AB", "B", "AB", ""};
    private static final String[] WRITE = {"AB", "", "", "B", "B", "", "B", ""};
    private static final String[] INC = {"AB", "", "", "", "", "", "B", ""};
    private static final String[] DEC = {"AB", "AB", "", "", "", "", "AB", ""};
    // Sector trailer rights by its access code: write key A, read/write access bits, read/write key B.
    private static final String[] KEYA_WRITE = {"A", "A", "", "B", "B", "", "", ""};
    private static final String[] BITS_READ = {"A", "A", "A", "AB", "AB", "AB", "AB", "AB"};
    private static final String[] BITS_WRITE = {"", "A", "", "B", "", "B", "", ""};
    private static final String[] KEYB_READ = {"A", "A", "A", "", "", "", "", ""};
    private static final String[] KEYB_WRITE = {"A", "A", "", "B", "B", "", "", ""};

    private Classic classic;
    private Plus plus;
    private Felica felica;
    private Map<String, String> apduScript;
    private byte[] apduUid;
    /** The Ultralight's 16 pages of 4 bytes: UID and check bytes, lock bytes, OTP, user pages 4 to 15. */
    private byte[] ultralight;

    // Reader state: keys stored with E2 01 and the one chosen with E2 02; FeliCa field power.
    private final Map<Integer, byte[]> storedKeys = new HashMap<>();
    private byte[] loadedKey;
    private boolean felicaField;
    private byte plusResult = OK;
    /** The card was put to sleep (2E 05): it answers no APDU until a search (D1 0A) wakes it. */
    private boolean asleep;

    /** The person holds a Mifare Classic 1K to the reader: blank blocks, every sector keyed keyA/keyB. */
    public synchronized void presentMifareClassic(byte[] uid, byte[] keyA, byte[] keyB) {
        remove();
        classic = new Classic(uid, keyA, keyB);
    }

    /**
     * The person holds a Mifare Plus 2K in security level 3 whose sectors all have these AES keys;
     * it gives this ATS.
     */
    public synchronized void presentMifarePlus(byte[] uid, byte[] ats, byte[] aesKeyA, byte[] aesKeyB) {
        remove();
        plus = new Plus(uid, ats, aesKeyA, aesKeyB);
    }

    /** The person holds a FeliCa card (IDm, PMm, system code) with 16 blank blocks to the reader. */
    public synchronized void presentFelica(byte[] idm, byte[] pmm, int systemCode) {
        remove();
        felica = new Felica(idm, pmm, systemCode);
    }

    /**
     * The person holds a Mifare Ultralight with this 7-byte UID to the reader: pages 0 to 2 hold the
     * UID and its check bytes, the lock and OTP bytes are clear, user pages 4 to 15 blank.
     */
    public synchronized void presentUltralight(byte[] uid) {
        if (uid.length != 7) {
            throw new IllegalArgumentException("an Ultralight has a 7-byte UID");
        }
        remove();
        ultralight = new byte[64];
        System.arraycopy(uid, 0, ultralight, 0, 3);
        ultralight[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]); // BCC0 covers the cascade tag 88
        System.arraycopy(uid, 3, ultralight, 4, 4);
        ultralight[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
    }

    /**
     * The person holds an ISO 14443-4 card that answers the scripted APDUs (pairs of command and
     * answer in hex, answer with SW1 SW2) and 6D00 to any other.
     */
    public synchronized void presentApdu(byte[] uid, String... commandThenAnswer) {
        remove();
        apduUid = uid.clone();
        apduScript = new HashMap<>();
        for (int i = 0; i + 1 < commandThenAnswer.length; i += 2) {
            apduScript.put(norm(commandThenAnswer[i]), norm(commandThenAnswer[i + 1]));
        }
    }

    /** The card is taken away. */
    public synchronized void remove() {
        classic = null;
        plus = null;
        felica = null;
        apduScript = null;
        apduUid = null;
        ultralight = null;
        asleep = false;
    }

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        int group = cmd[0] & 0xFF, code = cmd[1] & 0xFF;
        try {
            switch (group) {
                case 0xE2: return classicCommand(code, data);
                case 0x5F: return plusCommand(code, data);
                case 0x4F: return felicaCommand(code, data);
                case 0x2E: return fieldCommand(code, data);
                case 0xD1: return code == 0x0A ? search(data) : null;
                default: return null;
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            return K21Answer.error("01"); // request shorter than its layout
        }
    }

    // ---- Mifare Classic (E2) ----

    private K21Answer classicCommand(int code, byte[] d) {
        switch (code) {
            case 0x01: // [key type][key index][key 6] -> stored in the reader
                if (d.length != 8) {
                    return K21Answer.error("01");
                }
                storedKeys.put(slot(d[0], d[1]), Arrays.copyOfRange(d, 2, 8));
                return K21Answer.ok(null);
            case 0x02: // [key type][key index] -> that stored key is loaded for E2 03
                loadedKey = storedKeys.get(slot(d[0], d[1]));
                return loadedKey == null ? K21Answer.error("01") : K21Answer.ok(null);
            case 0x03: { // [key type][uid 4|7][block] -> authenticate with the loaded key
                if (loadedKey == null) {
                    return K21Answer.error("01");
                }
                byte[] uid = Arrays.copyOfRange(d, 1, d.length - 1);
                byte status = authenticate(d[0], uid, d[d.length - 1] & 0xFF, loadedKey);
                return status == OK ? K21Answer.ok(null) : K21Answer.error("FF");
            }
            case 0x04: { // [key type][uid 4|7][block][key 6] -> [status]
                int uidLen = d.length - 8;
                byte[] uid = Arrays.copyOfRange(d, 1, 1 + uidLen);
                byte[] key = Arrays.copyOfRange(d, 2 + uidLen, d.length);
                return status(authenticate(d[0], uid, d[1 + uidLen] & 0xFF, key));
            }
            case 0x05: // [block] -> [status][16 bytes]
                return readClassic(d[0] & 0xFF);
            case 0x06: // [block][16 bytes] -> [status]
                if (d.length != 17) {
                    return K21Answer.error("01");
                }
                return status(writeClassic(d[0] & 0xFF, Arrays.copyOfRange(d, 1, 17)));
            case 0x07: // [block][operand 4, little endian] -> [status]
                return status(changeValue(d[0] & 0xFF, leInt(d, 1), INC));
            case 0x08:
                return status(changeValue(d[0] & 0xFF, -leInt(d, 1), DEC));
            case 0x09: // [source][destination] -> [status]: restore source, transfer to destination
                return status(transferValue(d[0] & 0xFF, d[1] & 0xFF));
            default:
                return null;
        }
    }

    private static int slot(byte type, byte index) {
        return ((type & 0xFF) << 8) | (index & 0xFF);
    }

    private byte authenticate(byte keyType, byte[] uid, int block, byte[] key) {
        if (keyType != KEY_A && keyType != KEY_B) {
            return BAD_KEY_TYPE;
        }
        if (block >= 64) {
            return BAD_BLOCK;
        }
        if (classic == null || !Arrays.equals(classic.uid, uid)) {
            return AUTH_FAILED; // no such card answers
        }
        classic.authSector = -1;
        byte[] trailer = classic.blocks[block / 4 * 4 + 3];
        int from = keyType == KEY_A ? 0 : 10;
        if (key.length != 6 || !Arrays.equals(Arrays.copyOfRange(trailer, from, from + 6), key)) {
            return AUTH_FAILED;
        }
        classic.authSector = block / 4;
        classic.authB = keyType == KEY_B;
        return OK;
    }

    private K21Answer readClassic(int block) {
        byte check = classic == null ? NO_CARD : block >= 64 ? BAD_BLOCK
                : classic.authSector != block / 4 ? DENIED : OK;
        if (check != OK) {
            return status(check);
        }
        int sector = block / 4;
        byte[] out = classic.blocks[block].clone();
        if (block % 4 == 3) {
            int t = classic.code(sector, 3);
            Arrays.fill(out, 0, 6, (byte) 0); // key A never reads back
            if (!classic.may(BITS_READ[t])) {
                Arrays.fill(out, 6, 10, (byte) 0);
            }
            if (!classic.may(KEYB_READ[t])) {
                Arrays.fill(out, 10, 16, (byte) 0);
            }
        } else if (!classic.mayOnData(READ, block)) {
            return status(DENIED);
        }
        return K21Answer.ok(concat(new byte[]{OK}, out));
    }

    private byte writeClassic(int block, byte[] value) {
        if (classic == null) {
            return NO_CARD;
        }
        if (block >= 64) {
            return BAD_BLOCK;
        }
        if (classic.authSector != block / 4 || block == 0) {
            return DENIED; // block 0 holds the manufacturer data
        }
        byte[] old = classic.blocks[block];
        if (block % 4 != 3) {
            if (!classic.mayOnData(WRITE, block)) {
                return DENIED;
            }
            classic.blocks[block] = value;
            return OK;
        }
        int t = classic.code(block / 4, 3);
        boolean keyA = classic.may(KEYA_WRITE[t]), bits = classic.may(BITS_WRITE[t]),
                keyB = classic.may(KEYB_WRITE[t]);
        if (!keyA && !bits && !keyB) {
            return DENIED;
        }
        if (bits && !accessBitsValid(value)) {
            return BAD_ACCESS_BITS; // a real card would lock the sector for good
        }
        byte[] trailer = old.clone();
        if (keyA) {
            System.arraycopy(value, 0, trailer, 0, 6);
        }
        if (bits) {
            System.arraycopy(value, 6, trailer, 6, 4);
        }
        if (keyB) {
            System.arraycopy(value, 10, trailer, 10, 6);
        }
        classic.blocks[block] = trailer;
        return OK;
    }

    private byte changeValue(int block, int delta, String[] right) {
        byte check = valueAccess(block, right);
        if (check != OK) {
            return check;
        }
        byte[] b = classic.blocks[block];
        classic.blocks[block] = valueBlock(leInt(b, 0) + delta, b[12]);
        return OK;
    }

    private byte transferValue(int source, int destination) {
        byte check = valueAccess(source, DEC);
        if (check == OK) {
            check = destination >= 64 ? BAD_BLOCK : destination % 4 == 3 || destination == 0
                    || classic.authSector != destination / 4 || !classic.mayOnData(DEC, destination)
                    ? DENIED : OK;
        }
        if (check == OK) {
            classic.blocks[destination] = classic.blocks[source].clone();
        }
        return check;
    }

    private byte valueAccess(int block, String[] right) {
        if (classic == null) {
            return NO_CARD;
        }
        if (block >= 64 || block % 4 == 3 || block == 0) {
            return BAD_BLOCK;
        }
        if (classic.authSector != block / 4 || !classic.mayOnData(right, block)) {
            return DENIED;
        }
        return isValueBlock(classic.blocks[block]) ? OK : NOT_VALUE_BLOCK;
    }

    /** Standard value block: value, ~value, value (little endian), then addr, ~addr, addr, ~addr. */
    static byte[] valueBlock(int value, byte addr) {
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            byte v = (byte) (value >> (8 * i));
            b[i] = v;
            b[4 + i] = (byte) ~v;
            b[8 + i] = v;
        }
        b[12] = addr;
        b[13] = (byte) ~addr;
        b[14] = addr;
        b[15] = (byte) ~addr;
        return b;
    }

    private static boolean isValueBlock(byte[] b) {
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[8 + i] || b[i] != (byte) ~b[4 + i]) {
                return false;
            }
        }
        return b[12] == b[14] && b[13] == b[15] && b[12] == (byte) ~b[13];
    }

    private static boolean accessBitsValid(byte[] trailer) {
        int b6 = trailer[6] & 0xFF, b7 = trailer[7] & 0xFF, b8 = trailer[8] & 0xFF;
        return (b6 & 0x0F) == (~b7 >> 4 & 0x0F)   // ~C1
                && (b6 >> 4) == (~b8 & 0x0F)       // ~C2
                && (b7 & 0x0F) == (~b8 >> 4 & 0x0F); // ~C3
    }

    /** One Mifare Classic 1K: 64 blocks of 16 bytes and its authentication state. */
    private static final class Classic {
        final byte[] uid;
        final byte[][] blocks = new byte[64][16];
        int authSector = -1;
        boolean authB;

        Classic(byte[] uid, byte[] keyA, byte[] keyB) {
            this.uid = uid.clone();
            byte bcc = 0;
            for (byte u : uid) {
                bcc ^= u;
            }
            System.arraycopy(uid, 0, blocks[0], 0, uid.length);
            blocks[0][uid.length] = bcc;
            blocks[0][uid.length + 1] = 0x08; // SAK of a Classic 1K
            blocks[0][uid.length + 2] = 0x04; // ATQA 0004
            for (int s = 0; s < 16; s++) {
                byte[] t = blocks[s * 4 + 3];
                System.arraycopy(keyA, 0, t, 0, 6);
                // 7F 07 88: data blocks 000 (A or B), trailer 011 (key B manages the sector)
                t[6] = 0x7F;
                t[7] = 0x07;
                t[8] = (byte) 0x88;
                t[9] = 0x69;
                System.arraycopy(keyB, 0, t, 10, 6);
            }
        }

        /** Access code c1c2c3 of block i (0..3) of a sector. */
        int code(int sector, int i) {
            byte[] t = blocks[sector * 4 + 3];
            int c1 = (t[7] >> (4 + i)) & 1, c2 = (t[8] >> i) & 1, c3 = (t[8] >> (4 + i)) & 1;
            return c1 << 2 | c2 << 1 | c3;
        }

        boolean may(String rule) {
            return rule.contains(authB ? "B" : "A");
        }

        /** Data block rule; key B gives no access while the trailer lets key B be read. */
        boolean mayOnData(String[] rules, int block) {
            int trailerCode = code(block / 4, 3);
            if (authB && (trailerCode == 0 || trailerCode == 1 || trailerCode == 2)) {
                return false;
            }
            return may(rules[code(block / 4, block % 4)]);
        }
    }

    // ---- Mifare Plus, security level 3 (5F) ----

    private K21Answer plusCommand(int code, byte[] d) {
        switch (code) {
            case 0x01: // -> [status]: 00 a Mifare Plus is in the field, else 07
                return status(plus != null ? OK : NO_CARD);
            case 0x02: // -> [00][LL uid][LL atqa][LL sak]
                if (plus == null) {
                    return plusStatus(NO_CARD);
                }
                plusResult = OK;
                return K21Answer.ok(concat(new byte[]{OK}, llvar(plus.uid),
                        llvar(new byte[]{0x00, (byte) (plus.uid.length == 7 ? 0x44 : 0x04)}),
                        llvar(new byte[]{0x20})));
            case 0x03: // -> [00][LL ats]
                if (plus == null) {
                    return plusStatus(NO_CARD);
                }
                plusResult = OK;
                return K21Answer.ok(concat(new byte[]{OK}, llvar(plus.ats)));
            case 0x05: { // [block][key no 2][LL value 4] -> [status]
                byte[] value = llvarAt(d, 3);
                if (value.length != 4) {
                    return K21Answer.error("01");
                }
                int block = d[0] & 0xFF;
                return plusStatus(plusWrite(block, keyNo(d, 1), valueBlock(leInt(value, 0), (byte) block)));
            }
            case 0x06: // [mode] -> [00]: the card reads the same in every reader mode
                return plusStatus(d.length == 1 ? OK : BAD_KEY_TYPE);
            case 0x07: { // [mode][block type][sector][block][key no 2][blocks][LL AES key]
                byte status = plusAuthenticate(d[2] & 0xFF, keyNo(d, 4), llvarAt(d, 7));
                int first = d[3] & 0xFF, count = d[6] & 0xFF;
                if (status == OK && (count == 0 || !plus.inSession(first, count))) {
                    status = BAD_BLOCK;
                }
                if (status == OK && d[1] == 0x01 && !isValueBlock(plus.blocks[first])) {
                    status = NOT_VALUE_BLOCK;
                }
                if (status != OK || d[0] != 0x00) {
                    return plusStatus(status); // mode other than 00 authenticates only
                }
                plusResult = OK;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(OK);
                for (int i = 0; i < count; i++) {
                    out.write(plus.blocks[first + i], 0, 16);
                }
                return K21Answer.ok(out.toByteArray());
            }
            case 0x08: { // [block type][block][key no 2][LL data n*16] -> [status]
                byte[] data = llvarAt(d, 4);
                if (d[0] == 0x01 && (data.length != 16 || !isValueBlock(data))) {
                    return plusStatus(NOT_VALUE_BLOCK);
                }
                return plusStatus(plusWrite(d[1] & 0xFF, keyNo(d, 2), data));
            }
            case 0x09: // -> [00][card type: 02 = 2K][security level]
                if (plus == null) {
                    return plusStatus(NO_CARD);
                }
                plusResult = OK;
                return K21Answer.ok(new byte[]{OK, 0x02, 0x03});
            case 0x0A: // -> [status of the last Mifare Plus operation]
                return status(plusResult);
            default:
                return null;
        }
    }

    private K21Answer plusStatus(byte status) {
        plusResult = status;
        return status(status);
    }

    private static int keyNo(byte[] d, int at) {
        return (d[at] & 0xFF) << 8 | (d[at + 1] & 0xFF);
    }

    /** Key numbers of SL3: 4000 + 2 * sector is key A of the sector, the next one its key B. */
    private byte plusAuthenticate(int sector, int keyNo, byte[] aesKey) {
        if (plus == null) {
            return NO_CARD;
        }
        plus.authSector = -1;
        if (sector >= 32 || (keyNo & ~1) != 0x4000 + 2 * sector) {
            return BAD_KEY_TYPE;
        }
        byte[] expected = (keyNo & 1) == 0 ? plus.keyA : plus.keyB;
        if (!Arrays.equals(expected, aesKey)) {
            return AUTH_FAILED;
        }
        plus.authSector = sector;
        plus.authKeyNo = keyNo;
        return OK;
    }

    private byte plusWrite(int first, int keyNo, byte[] data) {
        if (plus == null) {
            return NO_CARD;
        }
        if (plus.authSector < 0 || keyNo != plus.authKeyNo || first == 0) {
            return DENIED; // block 0 holds the manufacturer data
        }
        int count = data.length / 16;
        if (count == 0 || data.length % 16 != 0 || !plus.inSession(first, count)) {
            return BAD_BLOCK;
        }
        for (int i = 0; i < count; i++) {
            plus.blocks[first + i] = Arrays.copyOfRange(data, i * 16, i * 16 + 16);
        }
        return OK;
    }

    /** One Mifare Plus 2K in SL3: 32 sectors of 4 blocks, AES keys and the authenticated sector. */
    private static final class Plus {
        final byte[] uid, ats, keyA, keyB;
        final byte[][] blocks = new byte[128][16];
        int authSector = -1, authKeyNo;

        Plus(byte[] uid, byte[] ats, byte[] keyA, byte[] keyB) {
            this.uid = uid.clone();
            this.ats = ats.clone();
            this.keyA = keyA.clone();
            this.keyB = keyB.clone();
            System.arraycopy(uid, 0, blocks[0], 0, uid.length);
        }

        /** Blocks first..first+count-1 are data blocks of the authenticated sector. */
        boolean inSession(int first, int count) {
            int last = first + count - 1;
            return first / 4 == authSector && last / 4 == authSector && last % 4 != 3;
        }
    }

    // ---- FeliCa (4F) ----

    private K21Answer felicaCommand(int code, byte[] d) {
        switch (code) {
            case 0x01: // power the field on
                felicaField = true;
                return K21Answer.ok(null);
            case 0x04: // power the field off
                felicaField = false;
                return K21Answer.ok(null);
            case 0x02: // [system code 2][request code][time slot]
                return felicaPoll(d);
            case 0x03: { // [LL frame] -> [00][LL answer frame], or [01] when no card answers
                byte[] reply = felicaField && felica != null ? felica.answer(llvarAt(d, 0)) : null;
                return reply == null ? status(NO_CARD) : K21Answer.ok(concat(new byte[]{OK}, llvar(reply)));
            }
            default:
                return null;
        }
    }

    /** -> [02][cards][00][LL records of 20 bytes: LEN 01 IDm PMm RD], or [07] no card, [08] field off. */
    private K21Answer felicaPoll(byte[] d) {
        if (!felicaField) {
            return status(FIELD_OFF);
        }
        int sc = felica == null ? -1 : felica.systemCode;
        boolean hi = (d[0] & 0xFF) == 0xFF || (d[0] & 0xFF) == (sc >> 8 & 0xFF);
        boolean lo = (d[1] & 0xFF) == 0xFF || (d[1] & 0xFF) == (sc & 0xFF);
        if (felica == null || !hi || !lo) {
            return status(NO_CARD);
        }
        byte[] record = new byte[20];
        record[0] = (byte) (d[2] == 0x01 ? 20 : 18);
        record[1] = 0x01;
        System.arraycopy(felica.idm, 0, record, 2, 8);
        System.arraycopy(felica.pmm, 0, record, 10, 8);
        // Only request code 01 adds data here. A FeliCa card polled with request code 02 answers
        // with its communication performance in these two bytes, which this stub never sends.
        if (d[2] == 0x01) { // request code 01 asks for the system code
            record[18] = (byte) (sc >> 8);
            record[19] = (byte) sc;
        }
        return K21Answer.ok(concat(new byte[]{0x02, 0x01, 0x00}, llvar(record)));
    }

    /**
     * One FeliCa card: 16 blocks of service number 0, read and written without encryption through
     * service 0009 (read/write) and read through 000B (read only).
     */
    private static final class Felica {
        final byte[] idm, pmm;
        final int systemCode;
        final byte[][] blocks = new byte[16][16];

        Felica(byte[] idm, byte[] pmm, int systemCode) {
            this.idm = idm.clone();
            this.pmm = pmm.clone();
            this.systemCode = systemCode;
        }

        /** The card's answer to a frame [LEN][code][IDm]..., or null when it stays silent. */
        byte[] answer(byte[] f) {
            if (f.length < 10 || !Arrays.equals(Arrays.copyOfRange(f, 2, 10), idm)) {
                return null;
            }
            int code = f[1] & 0xFF;
            if (code == 0x04) { // request response: mode 0
                return frame(0x05, new byte[]{0x00});
            }
            if (code != 0x06 && code != 0x08) {
                return null;
            }
            int services = f[10] & 0xFF, at = 11;
            int[] codes = new int[services];
            for (int i = 0; i < services; i++, at += 2) {
                codes[i] = (f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8;
            }
            int count = f[at++] & 0xFF;
            int[] numbers = new int[count], service = new int[count];
            for (int i = 0; i < count; i++) {
                boolean two = (f[at] & 0x80) != 0;
                service[i] = f[at] & 0x0F;
                numbers[i] = two ? f[at + 1] & 0xFF : (f[at + 1] & 0xFF) | (f[at + 2] & 0xFF) << 8;
                at += two ? 2 : 3;
            }
            byte[] error = null;
            for (int i = 0; i < count && error == null; i++) {
                int sc = service[i] < services ? codes[service[i]] : -1;
                boolean known = sc == 0x0009 || (sc == 0x000B && code == 0x06);
                if (!known) {
                    error = new byte[]{(byte) (i + 1), (byte) 0xA6}; // illegal service code
                } else if (numbers[i] >= blocks.length) {
                    error = new byte[]{(byte) (i + 1), (byte) 0xA8}; // illegal block number
                }
            }
            int reply = code + 1;
            if (error != null) {
                return frame(reply, error);
            }
            if (code == 0x08) {
                if (f.length < at + 16 * count) {
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    blocks[numbers[i]] = Arrays.copyOfRange(f, at + 16 * i, at + 16 * i + 16);
                }
                return frame(reply, new byte[]{0x00, 0x00});
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x00);
            out.write(0x00);
            out.write(count);
            for (int n : numbers) {
                out.write(blocks[n], 0, 16);
            }
            return frame(reply, out.toByteArray());
        }

        private byte[] frame(int code, byte[] body) {
            byte[] head = new byte[10];
            head[0] = (byte) (10 + body.length);
            head[1] = (byte) code;
            System.arraycopy(idm, 0, head, 2, 8);
            return concat(head, body);
        }
    }

    // ---- card search (D1 0A) ----

    /** D1 0A status and card types (ISO 14443 type A at level 4, Mifare Classic, FeliCa). */
    private static final byte FOUND = 0x04, NOT_FOUND = (byte) 0xFF;
    private static final byte TYPE_A = 0x14, TYPE_M1 = 0x44, TYPE_F = 0x04;
    /** Card type detail bits (DF01): protocol, EMVCo / ISO mode, Mifare Classic 1K, Mifare Plus 2K SL3. */
    private static final int DETAIL_A = 0x01000000, DETAIL_F = 0x04000000, DETAIL_EMVCO = 0x00010000,
            DETAIL_ISO = 0x00020000, DETAIL_MFC_S50 = 0x00040100, DETAIL_MFP_2K_SL3 = 0x00080408;

    /**
     * Looks for the card in the field and wakes it. Without data: [04][type][LL serial][LL ATQA]
     * (no ATQA for FeliCa), [FF] when there is no card. With [operation][mode 00 EMVCo / 01 ISO]
     * [identify][01 Mifare Classic only]: [04][type][LL serial][LL ATQA][LL info]; for type A and
     * Classic cards info is TLV (DF01 type detail, 4 bytes low first; DF02 protocol level 00
     * ISO 14443-3 / 01 ISO 14443-4; DF03 UID; DF06 SAK), for FeliCa it is the PMm.
     */
    private K21Answer search(byte[] d) {
        boolean full = d.length >= 4;
        byte type;
        byte[] serial;
        int detail;
        int sak;
        if (classic != null) {
            type = TYPE_M1;
            serial = classic.uid;
            detail = DETAIL_A | DETAIL_MFC_S50;
            sak = 0x08;
        } else if (plus != null) {
            type = TYPE_A;
            serial = plus.uid;
            detail = DETAIL_A | DETAIL_MFP_2K_SL3;
            sak = 0x20;
        } else if (apduScript != null) {
            type = TYPE_A;
            serial = apduUid;
            detail = DETAIL_A | (full && d[1] == 0x01 ? DETAIL_ISO : DETAIL_EMVCO);
            sak = 0x20;
        } else if (felica != null) {
            type = TYPE_F;
            serial = felica.idm;
            detail = DETAIL_F;
            sak = -1;
        } else {
            return status(NOT_FOUND);
        }
        if (full && d[3] == 0x01 && type != TYPE_M1) {
            return status(NOT_FOUND);
        }
        asleep = false;
        K21Bytes.Writer out = new K21Bytes.Writer().u8(FOUND).u8(type).llvar(serial);
        if (type != TYPE_F) {
            // ATQA low byte first: 04 for a 4-byte UID, 44 for a 7-byte one
            out.llvar(new byte[]{(byte) (serial.length == 7 ? 0x44 : 0x04), 0x00});
        } else if (full) {
            out.llvar(new byte[0]);
        }
        if (full) {
            out.llvar(type == TYPE_F ? felica.pmm : new K21Bytes.Writer()
                    .u8(0xDF).u8(0x01).u8(4).bytes(new byte[]{(byte) detail, (byte) (detail >> 8),
                            (byte) (detail >> 16), (byte) (detail >> 24)})
                    .u8(0xDF).u8(0x02).u8(1).u8(type == TYPE_M1 ? 0x00 : 0x01)
                    .u8(0xDF).u8(0x03).u8(serial.length).bytes(serial)
                    .u8(0xDF).u8(0x06).u8(1).u8(sak).toByteArray());
        }
        return K21Answer.ok(out.toByteArray());
    }

    // ---- RF field (2E 01), card sleep (2E 05) and card exchange (2E 02) ----

    private K21Answer fieldCommand(int code, byte[] d) {
        switch (code) {
            case 0x01: // [01 on | 00 off] the reader's field -> [00]
                if (d.length != 1 || (d[0] != 0x00 && d[0] != 0x01)) {
                    return K21Answer.error("01");
                }
                if (d[0] == 0x00) {
                    asleep = true; // no field, no card session
                }
                return status(OK);
            case 0x05: // [mode] the card in the field is put to sleep -> [00]
                asleep = true;
                return status(OK);
            case 0x02:
                return exchange(d);
            default:
                return null;
        }
    }

    /** What an ISO 14443-4 card answers to an instruction it does not know (ISO 7816-4). */
    private static final String INS_NOT_SUPPORTED = "6D00";

    /**
     * [exchange type 01][LL APDU or Ultralight command] -> [00][LL answer]; [07] no card awake,
     * [03] other type.
     */
    private K21Answer exchange(byte[] d) {
        if (d[0] != 0x01) {
            return status(BAD_KEY_TYPE);
        }
        if ((apduScript == null && ultralight == null) || asleep) {
            return status(NO_CARD);
        }
        byte[] apdu = llvarAt(d, 1);
        if (ultralight != null) {
            return ultralightCommand(apdu);
        }
        String scripted = apduScript.get(K21Bytes.hex(apdu));
        byte[] reply = unhex(scripted != null ? scripted : INS_NOT_SUPPORTED);
        return K21Answer.ok(concat(new byte[]{OK}, llvar(reply)));
    }

    /**
     * Ultralight READ 30 [page] -> the 16 bytes from that page on (past page 15 it wraps to page 0);
     * WRITE A2 [page][4 bytes] -> stored in that user page. The card refuses a page past 15 ([01]),
     * a write to pages 0 to 3 (UID, lock and OTP bytes are not written here) and any other frame ([04]).
     */
    private K21Answer ultralightCommand(byte[] f) {
        boolean read = f.length == 2 && f[0] == 0x30, write = f.length == 6 && f[0] == (byte) 0xA2;
        if (!read && !write) {
            return status(DENIED);
        }
        int page = f[1] & 0xFF;
        if (page >= 16) {
            return status(BAD_BLOCK);
        }
        if (read) {
            byte[] out = new byte[16];
            for (int i = 0; i < 16; i++) {
                out[i] = ultralight[(page * 4 + i) % 64];
            }
            return K21Answer.ok(concat(new byte[]{OK}, llvar(out)));
        }
        if (page < 4) {
            return status(DENIED);
        }
        System.arraycopy(f, 2, ultralight, page * 4, 4);
        return K21Answer.ok(concat(new byte[]{OK}, llvar(new byte[0])));
    }

    // ---- helpers ----

    private static K21Answer status(byte status) {
        return K21Answer.ok(new byte[]{status});
    }

    private static int leInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /** An LLVAR field: two BCD length bytes, then the bytes. */
    static byte[] llvar(byte[] value) {
        return concat(K21Bytes.bcdLength(value.length), value);
    }

    /** The LLVAR field at offset at; a field running past the request is a parameter error. */
    static byte[] llvarAt(byte[] d, int at) {
        int n = K21Bytes.bcdLength(d, at);
        if (at + 2 + n > d.length) {
            throw new IllegalArgumentException("LLVAR field longer than the request");
        }
        return Arrays.copyOfRange(d, at + 2, at + 2 + n);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static String norm(String hex) {
        return hex.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
