// Stand-in for the DESFire service of the terminal's SmartPosApi service app and the DESFire EV1
// card a test holds to its reader, which can't be had here.
package devices.smartpos;

import com.evretec.smartposapi.apiservice.card.mifare.IMifareDesfire;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the DESFire service: the reader side of the service app and the one card in its
 * field. The card holds the application a test presents, with its AES keys. The service selects
 * applications, authenticates as DESFire EV1 does (AES-CBC challenge and response between the
 * card's key and the key the SDK gives; a failure drops the authentication), creates standard data
 * files and reads and writes them as their access rights allow. Arguments are read by
 * MifareDesfire's parameter names; no key diversification. int answers: 0 done, 1 refused by the
 * card, -1 bad argument; byte[] answers: null when refused. Commands nobody here calls throw
 * UnsupportedOperationException, which the SDK reports as an SDKException.
 */
public class DesfireReader extends IMifareDesfire.Stub {

    private static final int DONE = 0, REFUSED = 1, BAD_ARGUMENT = -1;
    /** Access right "free" (no key needed); the PICC level has AID 000000. */
    private static final int FREE = 0xE, PICC = 0;

    private final SecureRandom random = new SecureRandom();
    /** The card's applications by AID; null while no card is in the field. */
    private Map<Integer, Application> card;
    private Application selected;
    private int authenticatedKey = -1;

    /** The person holds a DESFire card with one application: AID (3 bytes), AES keys 0, 1, ... */
    public synchronized void present(byte[] aid, byte[]... aesKeys) {
        card = new HashMap<>();
        card.put(aid(aid), new Application(aesKeys));
        selected = null;
        authenticatedKey = -1;
    }

    /** Activates the card in the field at its PICC level: false when there is none. */
    @Override
    public synchronized boolean init() {
        selected = null;
        authenticatedKey = -1;
        return card != null;
    }

    @Override
    public synchronized int selectApplication(byte[] appID) {
        if (appID == null || appID.length != 3) {
            return BAD_ARGUMENT;
        }
        if (card == null || (aid(appID) != PICC && !card.containsKey(aid(appID)))) {
            return REFUSED;
        }
        selected = card.get(aid(appID));
        authenticatedKey = -1;
        return DONE;
    }

    /**
     * authenticateAES(appId, result, keyID, oldDiv, keyValue, newDiv): key keyID of the selected
     * application against keyValue; the other arguments are not used.
     */
    @Override
    public synchronized int authenticateAES(int appId, byte[] result, int keyID, byte oldDiv,
            byte[] keyValue, byte newDiv) {
        if (keyValue == null || keyValue.length != 16) {
            return BAD_ARGUMENT;
        }
        authenticatedKey = -1;
        if (card == null || selected == null || keyID < 0 || keyID >= selected.keys.length) {
            return REFUSED;
        }
        byte[] cardKey = selected.keys[keyID];
        byte[] zero = new byte[16];
        // Card: ek(RndB).
        byte[] rndB = randomBlock();
        byte[] challenge = aes(cardKey, Cipher.ENCRYPT_MODE, zero, rndB);
        // Reader: ek(RndA || RndB rotated left by one byte), chained on the challenge.
        byte[] rndA = randomBlock();
        byte[] readerB = aes(keyValue, Cipher.DECRYPT_MODE, zero, challenge);
        byte[] token = aes(keyValue, Cipher.ENCRYPT_MODE, challenge, concat(rndA, rotate(readerB)));
        // Card: checks its RndB came back, answers ek(RndA rotated).
        byte[] opened = aes(cardKey, Cipher.DECRYPT_MODE, challenge, token);
        if (!Arrays.equals(Arrays.copyOfRange(opened, 16, 32), rotate(rndB))) {
            return REFUSED;
        }
        byte[] tokenIv = Arrays.copyOfRange(token, 16, 32);
        byte[] proof = aes(cardKey, Cipher.ENCRYPT_MODE, tokenIv,
                rotate(Arrays.copyOf(opened, 16)));
        // Reader: checks the card knew RndA.
        if (!Arrays.equals(aes(keyValue, Cipher.DECRYPT_MODE, tokenIv, proof), rotate(rndA))) {
            return REFUSED;
        }
        authenticatedKey = keyID;
        return DONE;
    }

    /**
     * createStdDataFile(fileID, settings (communication mode), keyID (access rights: RW key |
     * change key, read key | write key), fileSize, isoID, isoName): needs key 0 authenticated.
     */
    @Override
    public synchronized int createStdDataFile(byte fileID, byte settings, byte[] keyID,
            byte fileSize, byte[] isoID, byte[] isoName) {
        if (keyID == null || keyID.length != 2) {
            return BAD_ARGUMENT;
        }
        if (selected == null || authenticatedKey != 0 || selected.files.containsKey(fileID)) {
            return REFUSED;
        }
        selected.files.put(fileID, new StdFile(settings, keyID, fileSize & 0xFF));
        return DONE;
    }

    /** writeData(fileID, settings, offset, data, maxLen): maxLen bytes of data at offset. */
    @Override
    public synchronized int writeData(byte fileID, byte settings, int offset, byte[] data,
            int maxLen) {
        if (data == null || offset < 0 || maxLen < 0 || maxLen > data.length) {
            return BAD_ARGUMENT;
        }
        StdFile file = file(fileID, settings);
        if (file == null || !granted(file.write, file.readWrite)
                || offset + maxLen > file.data.length) {
            return REFUSED;
        }
        System.arraycopy(data, 0, file.data, offset, maxLen);
        return DONE;
    }

    /** readData(fileID, settings, offset, readLen): readLen 0 reads to the end of the file. */
    @Override
    public synchronized byte[] readData(byte fileID, byte settings, int offset, int readLen) {
        StdFile file = file(fileID, settings);
        if (file == null || offset < 0 || readLen < 0 || !granted(file.read, file.readWrite)) {
            return null;
        }
        int end = readLen == 0 ? file.data.length : offset + readLen;
        return offset > end || end > file.data.length ? null
                : Arrays.copyOfRange(file.data, offset, end);
    }

    /** The file of the selected application, if the SDK asks in the file's communication mode. */
    private StdFile file(byte fileID, byte settings) {
        StdFile file = card == null || selected == null ? null : selected.files.get(fileID);
        return file != null && file.commMode == settings ? file : null;
    }

    private boolean granted(int right, int readWriteRight) {
        return right == FREE || readWriteRight == FREE || (authenticatedKey >= 0
                && (right == authenticatedKey || readWriteRight == authenticatedKey));
    }

    private byte[] randomBlock() {
        byte[] block = new byte[16];
        random.nextBytes(block);
        return block;
    }

    private static int aid(byte[] aid) {
        return (aid[0] & 0xFF) | (aid[1] & 0xFF) << 8 | (aid[2] & 0xFF) << 16;
    }

    private static byte[] rotate(byte[] block) {
        byte[] rotated = Arrays.copyOfRange(block, 1, block.length + 1);
        rotated[block.length - 1] = block[0];
        return rotated;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static byte[] aes(byte[] key, int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UnsupportedOperationException notHere() {
        return new UnsupportedOperationException("not answered by the DESFire stand-in");
    }

    /** One application: its AES keys and its standard data files. */
    private static final class Application {
        final byte[][] keys;
        final Map<Byte, StdFile> files = new HashMap<>();

        Application(byte[][] keys) {
            this.keys = keys;
        }
    }

    /** A standard data file: communication mode, key numbers of each right, zeroed content. */
    private static final class StdFile {
        final byte commMode;
        final int read, write, readWrite;
        final byte[] data;

        StdFile(byte commMode, byte[] accessRights, int size) {
            this.commMode = commMode;
            this.readWrite = (accessRights[0] >> 4) & 0xF;
            this.read = (accessRights[1] >> 4) & 0xF;
            this.write = accessRights[1] & 0xF;
            this.data = new byte[size];
        }
    }

    // Commands nobody here calls.

    @Override
    public int abortTransaction() {
        throw notHere();
    }

    @Override
    public int appendRecord(byte fileNo, byte[] data, byte commMode) {
        throw notHere();
    }

    @Override
    public int authenticate(int keyVersion, byte[] key, int keyType, byte keyNo, byte[] iv,
            byte flag) {
        throw notHere();
    }

    @Override
    public int authenticateISO(int keyVersion, byte[] key, int keyType, byte keyNo, byte[] iv,
            byte flag) {
        throw notHere();
    }

    @Override
    public int changeFileSettings(byte fileNo, byte commMode, byte accessRight,
            byte[] otherAccessRights) {
        throw notHere();
    }

    @Override
    public int changeKey(int keyVersion, byte[] oldKey, int keyType, byte[] newKey,
            int newKeyVersion, int keyNo, byte flag, byte[] iv, byte keySetting) {
        throw notHere();
    }

    @Override
    public int changeKeySettings(byte newKeySetting) {
        throw notHere();
    }

    @Override
    public int clearRecordFile(byte fileNo) {
        throw notHere();
    }

    @Override
    public int commitTransaction() {
        throw notHere();
    }

    @Override
    public int createApplication(byte fileNo, byte[] dfName, byte keyNum, byte fileNum,
            byte[] keyVersion, byte[] key, byte flag) {
        throw notHere();
    }

    @Override
    public int createBackupDataFile(byte commMode, byte fileNo, byte[] accessRight, byte flag,
            byte[] dataSize, byte[] fileId) {
        throw notHere();
    }

    @Override
    public int createCyclicRecordFile(byte commMode, byte fileNo, byte[] accessRight, byte flag,
            byte[] recordSize, byte[] maxNumOfRecord, byte[] fileId) {
        throw notHere();
    }

    @Override
    public int createLinearRecordFile(byte commMode, byte fileNo, byte[] accessRight, byte flag,
            byte[] recordSize, byte[] maxNumOfRecord, byte[] fileId) {
        throw notHere();
    }

    @Override
    public int createValueFile(byte commMode, byte fileNo, byte[] accessRight, byte[] lowerLimit,
            byte[] upperLimit, byte[] value, byte accessRights) {
        throw notHere();
    }

    @Override
    public int credit(byte commMode, byte fileNo, byte[] accessRight) {
        throw notHere();
    }

    @Override
    public int debit(byte commMode, byte fileNo, byte[] accessRight) {
        throw notHere();
    }

    @Override
    public int deleteApplication(byte[] iv) {
        throw notHere();
    }

    @Override
    public int deleteFile(byte fileNo) {
        throw notHere();
    }

    @Override
    public int formatPICC() {
        throw notHere();
    }

    @Override
    public byte[] freeMem() {
        throw notHere();
    }

    @Override
    public byte[] getApplicationIDs() {
        throw notHere();
    }

    @Override
    public byte[] getCardUID() {
        throw notHere();
    }

    @Override
    public byte[] getDFNames(byte algo) {
        throw notHere();
    }

    @Override
    public byte[] getFileIDs() {
        throw notHere();
    }

    @Override
    public byte[] getFileSettings(byte fileNo) {
        throw notHere();
    }

    @Override
    public byte[] getISOFileIDs() {
        throw notHere();
    }

    @Override
    public byte[] getKeySettings() {
        throw notHere();
    }

    @Override
    public byte[] getKeyVersion(byte fileNo) {
        throw notHere();
    }

    @Override
    public byte[] getValue(byte fileNo, byte commMode) {
        throw notHere();
    }

    @Override
    public byte[] getVersion() {
        throw notHere();
    }

    @Override
    public int isoAuthenticate(byte[]ecReferenceData, int len, byte algo, byte type) {
        throw notHere();
    }

    @Override
    public byte[] isoGetChallenge(byte[] ecReferenceData, int ecLen, byte type) {
        throw notHere();
    }

    @Override
    public byte[] isoReadBinary(int offset, byte algo, byte len, byte type) {
        throw notHere();
    }

    @Override
    public byte[] isoReadRecords(int numberRecords, byte sfiAlgo, byte record, byte sfi,
            byte type) {
        throw notHere();
    }

    @Override
    public byte[] isoSelectFile(byte sfi, byte mode, byte[] fileName, byte[] dfData) {
        throw notHere();
    }

    @Override
    public byte isoUpdateBinary(byte dataLen, byte len, byte[] data, byte type) {
        throw notHere();
    }

    @Override
    public int limitedCredit(byte commMode, byte fileNo, byte[] accessRight) {
        throw notHere();
    }

    @Override
    public byte[] readRecords(byte fileNo, byte commMode, int record, int size, int offset) {
        throw notHere();
    }

    @Override
    public int setConfiguration(byte status, byte[] iv, byte value) {
        throw notHere();
    }

    @Override
    public int writeRecord(byte fileNo, byte commMode, int offset, byte[] data, int len) {
        throw notHere();
    }
}
