/*
 * Declares IMifareDesfire, a Binder interface of 46 operations that take bytes, ints and byte
 * arrays and return an int, a byte, a boolean or a byte array, and carries each call from one
 * process to another. A client turns an IBinder into an IMifareDesfire with Stub.asInterface. In
 * the same process it gets the Stub itself; otherwise it gets a Proxy that writes the arguments
 * into a Parcel under a fixed transaction code. On the serving side Stub.onTransact matches that
 * code, checks the interface token, reads the arguments back in the same order, calls the method a
 * subclass supplies and writes the result. Default answers zero, false or null and can be
 * installed once through setDefaultImpl as the fallback a Proxy uses when transact reports a call
 * as unhandled.
 */
package com.evretec.smartposapi.apiservice.card.mifare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method may throw RemoteException. Through a Proxy this happens when the transaction to the
 * other process fails, or when readException finds an exception recorded in the reply. Each
 * comment below gives the method's transaction code and the order and types of the fields it puts
 * on the wire, which Proxy and onTransact must both follow.
 */
public interface IMifareDesfire extends IInterface {

    /**
     * Code 29, no arguments beyond the interface token; the int the service returns reaches the
     * caller unchanged.
     */
    int abortTransaction() throws RemoteException;

    /**
     * Code 40; the wire layout is byte, byte array, byte, in parameter order, and an int comes
     * back.
     */
    int appendRecord(byte fileNo, byte[] data, byte commMode) throws RemoteException;

    /**
     * Code 2; sent as int, byte array, int, byte, byte array, byte. key and iv may be null: Parcel
     * writes a null array as length -1, and createByteArray on the far side rebuilds it as null
     * rather than as an empty array.
     */
    int authenticate(int keyVersion, byte[] key, int keyType, byte keyNo, byte[] iv, byte flag) throws RemoteException;

    /**
     * Code 3; the same six-field layout as authenticate, so the two differ on the wire only by
     * their transaction code.
     */
    int authenticateAES(int keyVersion, byte[] key, int keyType, byte keyNo, byte[] iv, byte flag) throws RemoteException;

    /**
     * Code 4; shares the authenticate layout as well, and again only the code tells it apart.
     */
    int authenticateISO(int keyVersion, byte[] key, int keyType, byte keyNo, byte[] iv, byte flag) throws RemoteException;

    /**
     * Code 19; three single bytes followed by one byte array.
     */
    int changeFileSettings(byte fileNo, byte commMode, byte accessRight, byte[] otherAccessRights) throws RemoteException;

    /**
     * Code 5, the widest call here: nine fields written as int, byte array, int, byte array, int,
     * int, byte, byte array, byte. Adding or moving a field means changing Proxy.changeKey and the
     * matching onTransact case together, or every later field is read from the wrong place.
     */
    int changeKey(int keyVersion, byte[] oldKey, int keyType, byte[] newKey, int newKeyVersion, int keyNo, byte flag, byte[] iv, byte keySetting) throws RemoteException;

    /**
     * Code 6; one byte in, one int out.
     */
    int changeKeySettings(byte newKeySetting) throws RemoteException;

    /**
     * Code 30; one byte in, one int out.
     */
    int clearRecordFile(byte fileNo) throws RemoteException;

    /**
     * Code 31, no arguments. Nothing in this interface enforces any order between it and
     * abortTransaction or the calls made before it.
     */
    int commitTransaction() throws RemoteException;

    /**
     * Code 9; byte, byte array, byte, byte, byte array, byte array, byte.
     */
    int createApplication(byte fileNo, byte[] dfName, byte keyNum, byte fileNum, byte[] keyVersion, byte[] key, byte flag) throws RemoteException;

    /**
     * Code 20; byte, byte, byte array, byte, byte array, byte array. This is the same layout
     * createStdDataFile uses, so only the transaction code distinguishes the two requests.
     */
    int createBackupDataFile(byte commMode, byte fileNo, byte[] accessRight, byte flag, byte[] dataSize, byte[] fileId) throws RemoteException;

    /**
     * Code 21; seven fields: byte, byte, byte array, byte, then three byte arrays.
     */
    int createCyclicRecordFile(byte commMode, byte fileNo, byte[] accessRight, byte flag, byte[] recordSize, byte[] maxNumOfRecord, byte[] fileId) throws RemoteException;

    /**
     * Code 22; identical in layout to createCyclicRecordFile, so sending one code in place of the
     * other would parse cleanly and reach the wrong method.
     */
    int createLinearRecordFile(byte commMode, byte fileNo, byte[] accessRight, byte flag, byte[] recordSize, byte[] maxNumOfRecord, byte[] fileId) throws RemoteException;

    /**
     * Code 23; the same layout as createBackupDataFile.
     */
    int createStdDataFile(byte commMode, byte fileNo, byte[] accessRight, byte flag, byte[] dataSize, byte[] fileId) throws RemoteException;

    /**
     * Code 24; two bytes, four byte arrays, then one trailing byte. Two near-identical names carry
     * different types: the third parameter, accessRight, is an array, while the last,
     * accessRights, is a single byte.
     */
    int createValueFile(byte commMode, byte fileNo, byte[] accessRight, byte[] lowerLimit, byte[] upperLimit, byte[] value, byte accessRights) throws RemoteException;

    /**
     * Code 32; byte, byte, byte array.
     */
    int credit(byte commMode, byte fileNo, byte[] accessRight) throws RemoteException;

    /**
     * Code 33; the same byte, byte, byte array layout that credit and limitedCredit use.
     */
    int debit(byte commMode, byte fileNo, byte[] accessRight) throws RemoteException;

    /**
     * Code 10; a single byte array. A null array arrives as null, and an empty one arrives as
     * empty.
     */
    int deleteApplication(byte[] iv) throws RemoteException;

    /**
     * Code 25; one byte in, one int out.
     */
    int deleteFile(byte fileNo) throws RemoteException;

    /**
     * Code 11, no arguments.
     */
    int formatPICC() throws RemoteException;

    /**
     * Code 12, no arguments; the byte array result is null whenever the implementation returns
     * null.
     */
    byte[] freeMem() throws RemoteException;

    /**
     * Code 13, no arguments; byte array result.
     */
    byte[] getApplicationIDs() throws RemoteException;

    /**
     * Code 14, no arguments; byte array result.
     */
    byte[] getCardUID() throws RemoteException;

    /**
     * Code 15; one byte argument and a byte array result.
     */
    byte[] getDFNames(byte algo) throws RemoteException;

    /**
     * Code 26, no arguments; byte array result.
     */
    byte[] getFileIDs() throws RemoteException;

    /**
     * Code 27; one byte in, byte array out.
     */
    byte[] getFileSettings(byte fileNo) throws RemoteException;

    /**
     * Code 28, no arguments; byte array result.
     */
    byte[] getISOFileIDs() throws RemoteException;

    /**
     * Code 7, no arguments; byte array result.
     */
    byte[] getKeySettings() throws RemoteException;

    /**
     * Code 8; one byte in, byte array out.
     */
    byte[] getKeyVersion(byte fileNo) throws RemoteException;

    /**
     * Code 34; two bytes in, byte array out.
     */
    byte[] getValue(byte fileNo, byte commMode) throws RemoteException;

    /**
     * Code 16, no arguments; byte array result.
     */
    byte[] getVersion() throws RemoteException;

    /**
     * Code 1. The boolean crosses the process boundary as an int, 1 for true and 0 for false, and
     * the Proxy treats any nonzero int as true.
     */
    boolean init() throws RemoteException;

    /**
     * Code 41; byte array, int, byte, byte. len travels as its own int, separate from the array,
     * and nothing in this file compares it with the array's length.
     */
    int isoAuthenticate(byte[]ecReferenceData, int len, byte algo, byte type) throws RemoteException;

    /**
     * Code 42; byte array, int, byte, and a byte array comes back.
     */
    byte[] isoGetChallenge(byte[] ecReferenceData, int ecLen, byte type) throws RemoteException;

    /**
     * Code 43; an int followed by three bytes, with a byte array result.
     */
    byte[] isoReadBinary(int offset, byte algo, byte len, byte type) throws RemoteException;

    /**
     * Code 44; an int followed by four bytes, with a byte array result.
     */
    byte[] isoReadRecords(int numberRecords, byte sfiAlgo, byte record, byte sfi, byte type) throws RemoteException;

    /**
     * Code 45; two bytes and then two byte arrays, either of which may be null.
     */
    byte[] isoSelectFile(byte sfi, byte mode, byte[] fileName, byte[] dfData) throws RemoteException;

    /**
     * Code 46. It is the only method that returns a single byte; that byte is written with
     * writeByte and read with readByte, not widened to an int.
     */
    byte isoUpdateBinary(byte dataLen, byte len, byte[] data, byte type) throws RemoteException;

    /**
     * Code 35; byte, byte, byte array, the same layout as credit.
     */
    int limitedCredit(byte commMode, byte fileNo, byte[] accessRight) throws RemoteException;

    /**
     * Code 36; byte, byte, int, int. offset and len are full ints on the wire, although other
     * methods pass lengths as bytes.
     */
    byte[] readData(byte fileNo, byte commMode, int offset, int len) throws RemoteException;

    /**
     * Code 37; byte, byte, int, int, int.
     */
    byte[] readRecords(byte fileNo, byte commMode, int record, int size, int offset) throws RemoteException;

    /**
     * Code 17; a single byte array.
     */
    int selectApplication(byte[] appID) throws RemoteException;

    /**
     * Code 18; byte, byte array, byte.
     */
    int setConfiguration(byte status, byte[] iv, byte value) throws RemoteException;

    /**
     * Code 38; byte, byte, int, byte array, int. len is sent as a separate int, and nothing in
     * this file ties it to data.length.
     */
    int writeData(byte fileNo, byte commMode, int offset, byte[] data, int len) throws RemoteException;

    /**
     * Code 39; the same layout as writeData.
     */
    int writeRecord(byte fileNo, byte commMode, int offset, byte[] data, int len) throws RemoteException;

    /**
     * A do-nothing implementation: each int and byte method returns 0, each array method returns
     * null, init returns false and asBinder returns null. Because it has no Binder it cannot be
     * sent to another process. It can serve in-process, for example as the fallback handed to
     * Stub.setDefaultImpl.
     */
    class Default implements IMifareDesfire {

        @Override
        public int abortTransaction() throws RemoteException {
            return 0;
        }

        @Override
        public int appendRecord(byte commMode, byte[] data, byte len) throws RemoteException {
            return 0;
        }

        @Override
        public int authenticate(int fileNo, byte[] koyType, int keyFlag, byte keyVersion, byte[] fileLen, byte authFlag) throws RemoteException {
            return 0;
        }

        @Override
        public int authenticateAES(int fileNo, byte[] keyType, int keyFlag, byte keyVersion, byte[] fileLen, byte authFlag) throws RemoteException {
            return 0;
        }

        @Override
        public int authenticateISO(int fileNo, byte[] koyType, int keyFlag, byte keyVersion, byte[] fileLen, byte authFlag) throws RemoteException {
            return 0;
        }

        @Override
        public int changeFileSettings(byte commMode, byte keyType, byte keyNum, byte[] keyVersion) throws RemoteException {
            return 0;
        }

        @Override
        public int changeKey(int fileNo, byte[] oldKeyType, int cmdMode, byte[] oldKey, int newKeyType, int newKey, byte keyLen, byte[] newKeyVersion, byte keyVersion) throws RemoteException {
            return 0;
        }

        @Override
        public int changeKeySettings(byte keyVersion) throws RemoteException {
            return 0;
        }

        @Override
        public int clearRecordFile(byte oldKeyVersion) throws RemoteException {
            return 0;
        }

        @Override
        public int commitTransaction() throws RemoteException {
            return 0;
        }

        @Override
        public int createApplication(byte oldKeyNum, byte[] keyType, byte cmdMode, byte keyNum, byte[] newKeyNum, byte[] newKey, byte newKeyVersion) throws RemoteException {
            return 0;
        }

        @Override
        public int createBackupDataFile(byte fileNo, byte oldKeyType, byte[] keyVersion, byte cmdMode, byte[] keyLen, byte[] newKeyVersion) throws RemoteException {
            return 0;
        }

        @Override
        public int createCyclicRecordFile(byte oldKeyType, byte oldKeyVersion, byte[] fileId, byte fileLen, byte[] keyFlag, byte[] keyType, byte[] authFlag) throws RemoteException {
            return 0;
        }

        @Override
        public int createLinearRecordFile(byte oldKeyType, byte oldKeyVersion, byte[] fileId, byte fileLen, byte[] keyFlag, byte[] keyType, byte[] authFlag) throws RemoteException {
            return 0;
        }

        @Override
        public int createStdDataFile(byte oldKeyType, byte oldKeyVersion, byte[] fileId, byte fileLen, byte[] keyFlag, byte[] keyType) throws RemoteException {
            return 0;
        }

        @Override
        public int createValueFile(byte oldKeyType, byte oldKeyVersion, byte[] fileId, byte[] keyFlag, byte[] keyNum, byte[] newKeyType, byte value) throws RemoteException {
            return 0;
        }

        @Override
        public int deleteFile(byte value) throws RemoteException {
            return 0;
        }

        @Override
        public byte[] getFileIDs() throws RemoteException {
            return null;
        }

        @Override
        public byte[] getFileSettings(byte keyVersion) throws RemoteException {
            return null;
        }

        @Override
        public byte[] getISOFileIDs() throws RemoteException {
            return null;
        }

        @Override
        public int credit(byte keyVersion, byte flag, byte[] data) throws RemoteException {
            return 0;
        }

        @Override
        public int debit(byte keyVersion, byte keyHeadVersion, byte[] data) throws RemoteException {
            return 0;
        }

        @Override
        public byte[] getKeySettings() throws RemoteException {
            return null;
        }

        @Override
        public byte[] getKeyVersion(byte keyVersion) throws RemoteException {
            return null;
        }

        @Override
        public byte[] getValue(byte commMode, byte flag) throws RemoteException {
            return null;
        }

        @Override
        public int limitedCredit(byte value, byte keyVersion, byte[] flag) throws RemoteException {
            return 0;
        }

        @Override
        public byte[] readData(byte commMode, byte offset, int len, int value) throws RemoteException {
            return null;
        }

        @Override
        public byte[] readRecords(byte commMode, byte keyNum, int recordNum, int keyType, int fileId) throws RemoteException {
            return null;
        }

        @Override
        public int setConfiguration(byte attrVale, byte[] value, byte keyVersion) throws RemoteException {
            return 0;
        }

        @Override
        public int writeData(byte keyVersion, byte commMode, int keyType, byte[] keyNum, int cmdMode) throws RemoteException {
            return 0;
        }

        @Override
        public int writeRecord(byte keyVersion, byte commMode, int cmdMode, byte[] keyType, int keyNum) throws RemoteException {
            return 0;
        }

        @Override
        public boolean init() throws RemoteException {
            return false;
        }

        @Override
        public int formatPICC() throws RemoteException {
            return 0;
        }

        @Override
        public byte[] freeMem() throws RemoteException {
            return null;
        }

        @Override
        public byte[] getApplicationIDs() throws RemoteException {
            return null;
        }

        @Override
        public byte[] getCardUID() throws RemoteException {
            return null;
        }

        @Override
        public byte[] getDFNames(byte value) throws RemoteException {
            return null;
        }

        @Override
        public byte[] getVersion() throws RemoteException {
            return null;
        }

        @Override
        public int selectApplication(byte[] data) throws RemoteException {
            return 0;
        }

        @Override
        public int deleteApplication(byte[] data) throws RemoteException {
            return 0;
        }

        @Override
        public int isoAuthenticate(byte[] key, int len, byte cmdMode, byte keyType) throws RemoteException {
            return 0;
        }

        @Override
        public byte[] isoGetChallenge(byte[] key, int ecLen, byte cmdMode) throws RemoteException {
            return null;
        }

        @Override
        public byte[] isoReadBinary(int offset, byte keyType, byte keyNum, byte commMode) throws RemoteException {
            return null;
        }

        @Override
        public byte[] isoReadRecords(int offset, byte commMode, byte keyType, byte keyNum, byte keyVersion) throws RemoteException {
            return null;
        }

        @Override
        public byte[] isoSelectFile(byte keyLen, byte keyType, byte[] key, byte[] cmdMode) throws RemoteException {
            return null;
        }

        @Override
        public byte isoUpdateBinary(byte offset, byte keyType, byte[] cmdMode, byte len) throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Base class for the serving side. A subclass implements the 46 operations, and Binder
     * delivers each incoming transaction to onTransact, which unpacks it and calls the matching
     * method. The same class also holds the client entry point asInterface and the process-wide
     * fallback slot used by Proxy.
     */
    abstract class Stub extends Binder implements IMifareDesfire {
        /**
         * The interface token. Every Proxy call writes it first, and every onTransact case checks
         * it with enforceInterface. It is also the answer to INTERFACE_TRANSACTION, so both ends
         * must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.evretec.smartposapi.apiservice.card.mifare.IMifareDesfire";
        /**
         * Codes 1 through 46, one per method and none repeated. Proxy sends them and onTransact
         * switches on them; a code changed on only one side makes the other side run a different
         * method or fall through to Binder's default handling.
         */
        static final int TRANSACTION_abortTransaction = 29;
        static final int TRANSACTION_appendRecord = 40;
        static final int TRANSACTION_authenticate = 2;
        static final int TRANSACTION_authenticateAES = 3;
        static final int TRANSACTION_authenticateISO = 4;
        static final int TRANSACTION_changeFileSettings = 19;
        static final int TRANSACTION_changeKey = 5;
        static final int TRANSACTION_changeKeySettings = 6;
        static final int TRANSACTION_clearRecordFile = 30;
        static final int TRANSACTION_commitTransaction = 31;
        static final int TRANSACTION_createApplication = 9;
        static final int TRANSACTION_createBackupDataFile = 20;
        static final int TRANSACTION_createCyclicRecordFile = 21;
        static final int TRANSACTION_createLinearRecordFile = 22;
        static final int TRANSACTION_createStdDataFile = 23;
        static final int TRANSACTION_createValueFile = 24;
        static final int TRANSACTION_credit = 32;
        static final int TRANSACTION_debit = 33;
        static final int TRANSACTION_deleteApplication = 10;
        static final int TRANSACTION_deleteFile = 25;
        static final int TRANSACTION_formatPICC = 11;
        static final int TRANSACTION_freeMem = 12;
        static final int TRANSACTION_getApplicationIDs = 13;
        static final int TRANSACTION_getCardUID = 14;
        static final int TRANSACTION_getDFNames = 15;
        static final int TRANSACTION_getFileIDs = 26;
        static final int TRANSACTION_getFileSettings = 27;
        static final int TRANSACTION_getISOFileIDs = 28;
        static final int TRANSACTION_getKeySettings = 7;
        static final int TRANSACTION_getKeyVersion = 8;
        static final int TRANSACTION_getValue = 34;
        static final int TRANSACTION_getVersion = 16;
        /**
         * The lowest code, equal to IBinder.FIRST_CALL_TRANSACTION, the first value Binder
         * reserves for user calls.
         */
        static final int TRANSACTION_init = 1;
        static final int TRANSACTION_isoAuthenticate = 41;
        static final int TRANSACTION_isoGetChallenge = 42;
        static final int TRANSACTION_isoReadBinary = 43;
        static final int TRANSACTION_isoReadRecords = 44;
        static final int TRANSACTION_isoSelectFile = 45;
        static final int TRANSACTION_isoUpdateBinary = 46;
        static final int TRANSACTION_limitedCredit = 35;
        static final int TRANSACTION_readData = 36;
        static final int TRANSACTION_readRecords = 37;
        static final int TRANSACTION_selectApplication = 17;
        static final int TRANSACTION_setConfiguration = 18;
        static final int TRANSACTION_writeData = 38;
        static final int TRANSACTION_writeRecord = 39;

        public Stub() {
            // attachInterface stores this object under DESCRIPTOR so that queryLocalInterface on
            // this Binder returns it; asInterface relies on that to recognise a same-process
            // caller.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Converts a raw binder into the interface. A null binder gives null. A binder whose local
         * interface is an IMifareDesfire is returned as-is, so same-process calls skip Parcel
         * marshalling entirely. Any other binder is wrapped in a new Proxy, and each call creates
         * a fresh wrapper because nothing is cached.
         */
        public static IMifareDesfire asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only when the binder was created in this process
            // and attached with the same descriptor; for a remote binder it returns null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards the cast below. A local object registered under this
            // descriptor but of another type is also routed through a Proxy instead of throwing
            // ClassCastException.
            if (iin == null || !(iin instanceof IMifareDesfire)) {
                return new Proxy(obj);
            }
            return (IMifareDesfire) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first calls enforceInterface, which throws SecurityException when the caller's
         * token is not DESCRIPTOR. It then reads the arguments through data.readX calls written
         * inline. Java evaluates arguments left to right, so inline reads consume the Parcel in
         * parameter order, exactly as Proxy wrote it. writeNoException goes before the result so
         * the client's readException finds a clean header first. Returning true marks the code as
         * handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The boolean result goes out as an int: 1 for true, 0 for false.
                case TRANSACTION_init:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = init();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_authenticate:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads int, array, int, byte, array, byte, in the order Proxy.authenticate
                    // writes them.
                    int _result2 = authenticate(data.readInt(), data.createByteArray(), data.readInt(), data.readByte(), data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                case TRANSACTION_authenticateAES:
                    data.enforceInterface(DESCRIPTOR);
                    // The same six reads as authenticate; the case label alone decides which
                    // method runs.
                    int _result3 = authenticateAES(data.readInt(), data.createByteArray(), data.readInt(), data.readByte(), data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result3);
                    return true;
                case TRANSACTION_authenticateISO:
                    data.enforceInterface(DESCRIPTOR);
                    int _result4 = authenticateISO(data.readInt(), data.createByteArray(), data.readInt(), data.readByte(), data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result4);
                    return true;
                case TRANSACTION_changeKey:
                    data.enforceInterface(DESCRIPTOR);
                    // Nine inline reads in order: int, array, int, array, int, int, byte, array,
                    // byte. Reordering any one shifts every later value into the wrong parameter.
                    int _result5 = changeKey(data.readInt(), data.createByteArray(), data.readInt(), data.createByteArray(), data.readInt(), data.readInt(), data.readByte(), data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result5);
                    return true;
                case TRANSACTION_changeKeySettings:
                    data.enforceInterface(DESCRIPTOR);
                    int _result6 = changeKeySettings(data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result6);
                    return true;
                case TRANSACTION_getKeySettings:
                    data.enforceInterface(DESCRIPTOR);
                    // An array result is written with writeByteArray, which also carries a null
                    // result through as null.
                    byte[] _result7 = getKeySettings();
                    reply.writeNoException();
                    reply.writeByteArray(_result7);
                    return true;
                case TRANSACTION_getKeyVersion:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result8 = getKeyVersion(data.readByte());
                    reply.writeNoException();
                    reply.writeByteArray(_result8);
                    return true;
                case TRANSACTION_createApplication:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads byte, array, byte, byte, array, array, byte to match
                    // Proxy.createApplication.
                    int _result9 = createApplication(data.readByte(), data.createByteArray(), data.readByte(), data.readByte(), data.createByteArray(), data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result9);
                    return true;
                case TRANSACTION_deleteApplication:
                    data.enforceInterface(DESCRIPTOR);
                    // A single array read; a null sent by the client arrives here as null.
                    int _result10 = deleteApplication(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result10);
                    return true;
                case TRANSACTION_formatPICC:
                    data.enforceInterface(DESCRIPTOR);
                    int _result11 = formatPICC();
                    reply.writeNoException();
                    reply.writeInt(_result11);
                    return true;
                case TRANSACTION_freeMem:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result12 = freeMem();
                    reply.writeNoException();
                    reply.writeByteArray(_result12);
                    return true;
                case TRANSACTION_getApplicationIDs:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result13 = getApplicationIDs();
                    reply.writeNoException();
                    reply.writeByteArray(_result13);
                    return true;
                case TRANSACTION_getCardUID:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result14 = getCardUID();
                    reply.writeNoException();
                    reply.writeByteArray(_result14);
                    return true;
                case TRANSACTION_getDFNames:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result15 = getDFNames(data.readByte());
                    reply.writeNoException();
                    reply.writeByteArray(_result15);
                    return true;
                case TRANSACTION_getVersion:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result16 = getVersion();
                    reply.writeNoException();
                    reply.writeByteArray(_result16);
                    return true;
                case TRANSACTION_selectApplication:
                    data.enforceInterface(DESCRIPTOR);
                    int _result17 = selectApplication(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result17);
                    return true;
                case TRANSACTION_setConfiguration:
                    data.enforceInterface(DESCRIPTOR);
                    // byte, array, byte, in the order Proxy.setConfiguration wrote them.
                    int _result18 = setConfiguration(data.readByte(), data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result18);
                    return true;
                case TRANSACTION_changeFileSettings:
                    data.enforceInterface(DESCRIPTOR);
                    // Three byte reads, then the array.
                    int _result19 = changeFileSettings(data.readByte(), data.readByte(), data.readByte(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result19);
                    return true;
                case TRANSACTION_createBackupDataFile:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads byte, byte, array, byte, array, array; createStdDataFile below reads
                    // the same sequence.
                    int _result20 = createBackupDataFile(data.readByte(), data.readByte(), data.createByteArray(), data.readByte(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result20);
                    return true;
                case TRANSACTION_createCyclicRecordFile:
                    data.enforceInterface(DESCRIPTOR);
                    // byte, byte, array, byte, then three arrays for the cyclic record file call.
                    int _result21 = createCyclicRecordFile(data.readByte(), data.readByte(), data.createByteArray(), data.readByte(), data.createByteArray(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result21);
                    return true;
                case TRANSACTION_createLinearRecordFile:
                    data.enforceInterface(DESCRIPTOR);
                    // The same read sequence as the cyclic case above, dispatched to
                    // createLinearRecordFile.
                    int _result22 = createLinearRecordFile(data.readByte(), data.readByte(), data.createByteArray(), data.readByte(), data.createByteArray(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result22);
                    return true;
                case TRANSACTION_createStdDataFile:
                    data.enforceInterface(DESCRIPTOR);
                    int _result23 = createStdDataFile(data.readByte(), data.readByte(), data.createByteArray(), data.readByte(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result23);
                    return true;
                case TRANSACTION_createValueFile:
                    data.enforceInterface(DESCRIPTOR);
                    // byte, byte, four arrays, then a final byte.
                    int _result24 = createValueFile(data.readByte(), data.readByte(), data.createByteArray(), data.createByteArray(), data.createByteArray(), data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result24);
                    return true;
                case TRANSACTION_deleteFile:
                    data.enforceInterface(DESCRIPTOR);
                    int _result25 = deleteFile(data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result25);
                    return true;
                case TRANSACTION_getFileIDs:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result26 = getFileIDs();
                    reply.writeNoException();
                    reply.writeByteArray(_result26);
                    return true;
                case TRANSACTION_getFileSettings:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result27 = getFileSettings(data.readByte());
                    reply.writeNoException();
                    reply.writeByteArray(_result27);
                    return true;
                case TRANSACTION_getISOFileIDs:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result28 = getISOFileIDs();
                    reply.writeNoException();
                    reply.writeByteArray(_result28);
                    return true;
                case TRANSACTION_abortTransaction:
                    data.enforceInterface(DESCRIPTOR);
                    int _result29 = abortTransaction();
                    reply.writeNoException();
                    reply.writeInt(_result29);
                    return true;
                case TRANSACTION_commitTransaction:
                    data.enforceInterface(DESCRIPTOR);
                    int _result30 = commitTransaction();
                    reply.writeNoException();
                    reply.writeInt(_result30);
                    return true;
                case TRANSACTION_clearRecordFile:
                    data.enforceInterface(DESCRIPTOR);
                    int _result31 = clearRecordFile(data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result31);
                    return true;
                case TRANSACTION_credit:
                    data.enforceInterface(DESCRIPTOR);
                    // byte, byte, array; debit and limitedCredit read the same shape.
                    int _result32 = credit(data.readByte(), data.readByte(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result32);
                    return true;
                case TRANSACTION_debit:
                    data.enforceInterface(DESCRIPTOR);
                    int _result33 = debit(data.readByte(), data.readByte(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result33);
                    return true;
                case TRANSACTION_getValue:
                    data.enforceInterface(DESCRIPTOR);
                    // This case reads into locals before the call. The order matches an inline
                    // read, so the two styles are interchangeable here.
                    byte _arg0 = data.readByte();
                    byte _arg1 = data.readByte();
                    byte[] _result34 = getValue(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeByteArray(_result34);
                    return true;
                case TRANSACTION_limitedCredit:
                    data.enforceInterface(DESCRIPTOR);
                    int _result35 = limitedCredit(data.readByte(), data.readByte(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result35);
                    return true;
                case TRANSACTION_readData:
                    data.enforceInterface(DESCRIPTOR);
                    // Two bytes and then two ints, held in locals and passed in that order as
                    // fileNo, commMode, offset, len.
                    byte _arg02 = data.readByte();
                    byte _arg12 = data.readByte();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    byte[] _result36 = readData(_arg02, _arg12, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeByteArray(_result36);
                    return true;
                case TRANSACTION_readRecords:
                    data.enforceInterface(DESCRIPTOR);
                    // Two bytes and three ints, passed as fileNo, commMode, record, size, offset.
                    byte _arg03 = data.readByte();
                    byte _arg13 = data.readByte();
                    int _arg22 = data.readInt();
                    int _arg32 = data.readInt();
                    int _arg4 = data.readInt();
                    byte[] _result37 = readRecords(_arg03, _arg13, _arg22, _arg32, _arg4);
                    reply.writeNoException();
                    reply.writeByteArray(_result37);
                    return true;
                case TRANSACTION_writeData:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads byte, byte, int, array, int; the trailing int becomes the len
                    // parameter.
                    int _result38 = writeData(data.readByte(), data.readByte(), data.readInt(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result38);
                    return true;
                case TRANSACTION_writeRecord:
                    data.enforceInterface(DESCRIPTOR);
                    // The same sequence as writeData, sent to writeRecord.
                    int _result39 = writeRecord(data.readByte(), data.readByte(), data.readInt(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result39);
                    return true;
                case TRANSACTION_appendRecord:
                    data.enforceInterface(DESCRIPTOR);
                    // byte, array, byte, for appendRecord.
                    int _result40 = appendRecord(data.readByte(), data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result40);
                    return true;
                case TRANSACTION_isoAuthenticate:
                    data.enforceInterface(DESCRIPTOR);
                    // Array first, then int, byte, byte.
                    int _result41 = isoAuthenticate(data.createByteArray(), data.readInt(), data.readByte(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(_result41);
                    return true;
                case TRANSACTION_isoGetChallenge:
                    data.enforceInterface(DESCRIPTOR);
                    // Array, int, byte; the result is an array.
                    byte[] _result42 = isoGetChallenge(data.createByteArray(), data.readInt(), data.readByte());
                    reply.writeNoException();
                    reply.writeByteArray(_result42);
                    return true;
                case TRANSACTION_isoReadBinary:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg04 = data.readInt();
                    byte _arg14 = data.readByte();
                    byte _arg23 = data.readByte();
                    // Three values go into locals and the fourth is read inline inside the call.
                    // That inline read runs after the locals, so the order is still int, byte,
                    // byte, byte.
                    byte[] _result43 = isoReadBinary(_arg04, _arg14, _arg23, data.readByte());
                    reply.writeNoException();
                    reply.writeByteArray(_result43);
                    return true;
                case TRANSACTION_isoReadRecords:
                    data.enforceInterface(DESCRIPTOR);
                    // An int followed by four bytes, read inline.
                    byte[] _result44 = isoReadRecords(data.readInt(), data.readByte(), data.readByte(), data.readByte(), data.readByte());
                    reply.writeNoException();
                    reply.writeByteArray(_result44);
                    return true;
                case TRANSACTION_isoSelectFile:
                    data.enforceInterface(DESCRIPTOR);
                    // Two bytes, then two arrays.
                    byte[] _result45 = isoSelectFile(data.readByte(), data.readByte(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(_result45);
                    return true;
                case TRANSACTION_isoUpdateBinary:
                    data.enforceInterface(DESCRIPTOR);
                    byte _arg05 = data.readByte();
                    byte _arg15 = data.readByte();
                    // Two bytes in locals, then an array and a byte read inline. The result is a
                    // byte and is written with writeByte, which Proxy matches with readByte.
                    byte _result46 = isoUpdateBinary(_arg05, _arg15, data.createByteArray(), data.readByte());
                    reply.writeNoException();
                    reply.writeByte(_result46);
                    return true;
                // The framework's query for the interface name. It is answered with DESCRIPTOR and
                // runs no token check, since the caller may not yet know the token.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here go to Binder.onTransact. That method handles framework
                    // codes such as dump and returns false for the rest, so the client's transact
                    // also returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMifareDesfire {
            /**
             * Process-wide fallback shared by all Proxy instances. Stub.setDefaultImpl writes it,
             * and Stub.getDefaultImpl reads it on the fallback path of every method.
             */
            public static IMifareDesfire sDefaultImpl;
            /**
             * The binder passed to asInterface. Every transaction is sent to it, and asBinder
             * hands it back so the proxy can be passed on again.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public boolean init() throws RemoteException {
                boolean _result;
                // Parcels come from a shared pool and go back to it in finally; they must not be
                // used after this method returns.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come before any argument, because onTransact's
                    // enforceInterface reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A false status means no handler took the code; it is not the same as init
                    // returning false.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().init();
                    }
                    // readException rethrows an exception the service side recorded in the reply.
                    // It must run before readInt, because the reply begins with that header.
                    _reply.readException();
                    // Any nonzero value counts as true, not only 1; onTransact only ever writes 1
                    // or 0.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    } else {
                        _result = false;
                    }
                    return _result;
                } finally {
                    // Recycled in reverse order of obtaining; each Parcel is released exactly once
                    // per call.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int authenticate(int retNum, byte[] keyChain, int KeyType, byte KeyText, byte[] keyLen, byte keyNo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(retNum);
                    _data.writeByteArray(keyChain);
                    _data.writeInt(KeyType);
                    _data.writeByte(KeyText);
                    _data.writeByteArray(keyLen);
                    _data.writeByte(keyNo);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_authenticate, _data, _reply, 0);
                    // This guard inverts the one in init. The reply is parsed when the call was
                    // handled or when no fallback exists, so with no fallback a false status still
                    // leads to readException and readInt.
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    // The fallback receives the caller's original arguments, not anything read
                    // from the reply.
                    return Stub.getDefaultImpl().authenticate(retNum, keyChain, KeyType, KeyText, keyLen, keyNo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int authenticateAES(int retNum, byte[] keyChain, int KeyType, byte KeyText, byte[] keyLen, byte keyNo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(retNum);
                    _data.writeByteArray(keyChain);
                    _data.writeInt(KeyType);
                    _data.writeByte(KeyText);
                    _data.writeByteArray(keyLen);
                    _data.writeByte(keyNo);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_authenticateAES, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().authenticateAES(retNum, keyChain, KeyType, KeyText, keyLen, keyNo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int authenticateISO(int retNum, byte[] keyChain, int KeyType, byte KeyText, byte[] keyLen, byte keyNo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(retNum);
                    _data.writeByteArray(keyChain);
                    _data.writeInt(KeyType);
                    _data.writeByte(KeyText);
                    _data.writeByteArray(keyLen);
                    _data.writeByte(keyNo);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_authenticateISO, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().authenticateISO(retNum, keyChain, KeyType, KeyText, keyLen, keyNo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int changeKey(int retNum, byte[] keyChain, int KeyType, byte[] keyLen, int keyNo, int keyText, byte keyNumText, byte[] keyVersionText, byte keyVersionNum) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(retNum);
                    _data.writeByteArray(keyChain);
                    _data.writeInt(KeyType);
                    _data.writeByteArray(keyLen);
                    _data.writeInt(keyNo);
                    _data.writeInt(keyText);
                    _data.writeByte(keyNumText);
                    _data.writeByteArray(keyVersionText);
                    _data.writeByte(keyVersionNum);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_changeKey, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().changeKey(retNum, keyChain, KeyType, keyLen, keyNo, keyText, keyNumText, keyVersionText, keyVersionNum);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int changeKeySettings(byte accessRightsText) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(accessRightsText);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_changeKeySettings, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().changeKeySettings(accessRightsText);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getKeySettings() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getKeySettings, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getKeySettings();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getKeyVersion(byte keyVersion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyVersion);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getKeyVersion, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getKeyVersion(keyVersion);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createApplication(byte NumText, byte[] keyVersionText, byte keyVersionNum, byte keyVersionChain, byte[] keyVersionLen, byte[] keyChain, byte keyNo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(NumText);
                    _data.writeByteArray(keyVersionText);
                    _data.writeByte(keyVersionNum);
                    _data.writeByte(keyVersionChain);
                    _data.writeByteArray(keyVersionLen);
                    _data.writeByteArray(keyChain);
                    _data.writeByte(keyNo);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_createApplication, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().createApplication(NumText, keyVersionText, keyVersionNum, keyVersionChain, keyVersionLen, keyChain, keyNo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int deleteApplication(byte[] AccessRights) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(AccessRights);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_deleteApplication, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().deleteApplication(AccessRights);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int formatPICC() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_formatPICC, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().formatPICC();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] freeMem() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_freeMem, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().freeMem();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getApplicationIDs() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getApplicationIDs, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getApplicationIDs();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getCardUID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getCardUID, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getCardUID();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getDFNames(byte NameText) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(NameText);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getDFNames, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getDFNames(NameText);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getVersion();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int selectApplication(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_selectApplication, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().selectApplication(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setConfiguration(byte keyNo, byte[] keyLen, byte Text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyNo);
                    _data.writeByteArray(keyLen);
                    _data.writeByte(Text);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setConfiguration, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().setConfiguration(keyNo, keyLen, Text);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int changeFileSettings(byte keyNo, byte AccessRightCfg, byte keyLen, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyNo);
                    _data.writeByte(AccessRightCfg);
                    _data.writeByte(keyLen);
                    _data.writeByteArray(data);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_changeFileSettings, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().changeFileSettings(keyNo, AccessRightCfg, keyLen, data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createBackupDataFile(byte NumText, byte AccessRightCfg, byte[] data, byte keyNo, byte[] keyVersion, byte[] keyVersionlen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(NumText);
                    _data.writeByte(AccessRightCfg);
                    _data.writeByteArray(data);
                    _data.writeByte(keyNo);
                    _data.writeByteArray(keyVersion);
                    _data.writeByteArray(keyVersionlen);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_createBackupDataFile, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().createBackupDataFile(NumText, AccessRightCfg, data, keyNo, keyVersion, keyVersionlen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createCyclicRecordFile(byte keyNo, byte AccessRightCfg, byte[] keyLen, byte TextNum, byte[] commMode, byte[] TextLen, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyNo);
                    _data.writeByte(AccessRightCfg);
                    _data.writeByteArray(keyLen);
                    _data.writeByte(TextNum);
                    _data.writeByteArray(commMode);
                    _data.writeByteArray(TextLen);
                    _data.writeByteArray(data);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_createCyclicRecordFile, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().createCyclicRecordFile(keyNo, AccessRightCfg, keyLen, TextNum, commMode, TextLen, data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createLinearRecordFile(byte keyNo, byte AccessRightCfg, byte[] keyLen, byte TextNum, byte[] commMode, byte[] TextLen, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyNo);
                    _data.writeByte(AccessRightCfg);
                    _data.writeByteArray(keyLen);
                    _data.writeByte(TextNum);
                    _data.writeByteArray(commMode);
                    _data.writeByteArray(TextLen);
                    _data.writeByteArray(data);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_createLinearRecordFile, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().createLinearRecordFile(keyNo, AccessRightCfg, keyLen, TextNum, commMode, TextLen, data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createStdDataFile(byte keyNo, byte AccessRightCfg, byte[] data, byte keyLen, byte[] keyVersion, byte[] keyVersionTextLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyNo);
                    _data.writeByte(AccessRightCfg);
                    _data.writeByteArray(data);
                    _data.writeByte(keyLen);
                    _data.writeByteArray(keyVersion);
                    _data.writeByteArray(keyVersionTextLen);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_createStdDataFile, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().createStdDataFile(keyNo, AccessRightCfg, data, keyLen, keyVersion, keyVersionTextLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createValueFile(byte keyNo, byte AccessRightCfg, byte[] keyVersion, byte[] keyVersionTextLen, byte[] TextNum, byte[] commMode, byte TextLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyNo);
                    _data.writeByte(AccessRightCfg);
                    _data.writeByteArray(keyVersion);
                    _data.writeByteArray(keyVersionTextLen);
                    _data.writeByteArray(TextNum);
                    _data.writeByteArray(commMode);
                    _data.writeByte(TextLen);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_createValueFile, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().createValueFile(keyNo, AccessRightCfg, keyVersion, keyVersionTextLen, TextNum, commMode, TextLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int deleteFile(byte TextLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(TextLen);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_deleteFile, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().deleteFile(TextLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getFileIDs() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getFileIDs, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getFileIDs();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getFileSettings(byte TextVersion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(TextVersion);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getFileSettings, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getFileSettings(TextVersion);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getISOFileIDs() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getISOFileIDs, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getISOFileIDs();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int abortTransaction() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_abortTransaction, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().abortTransaction();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int clearRecordFile(byte TextVersion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(TextVersion);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_clearRecordFile, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().clearRecordFile(TextVersion);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int commitTransaction() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_commitTransaction, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().commitTransaction();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int credit(byte TextVersion, byte keyVersion, byte[] keyTextVersion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(TextVersion);
                    _data.writeByte(keyVersion);
                    _data.writeByteArray(keyTextVersion);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_credit, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().credit(TextVersion, keyVersion, keyTextVersion);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int debit(byte keyNo, byte AccessRightCfg, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyNo);
                    _data.writeByte(AccessRightCfg);
                    _data.writeByteArray(data);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_debit, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().debit(keyNo, AccessRightCfg, data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getValue(byte keyNo, byte AccessRightCfg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(keyNo);
                    _data.writeByte(AccessRightCfg);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getValue, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().getValue(keyNo, AccessRightCfg);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int limitedCredit(byte TextVersion, byte commMode, byte[] TextNum) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(TextVersion);
                    _data.writeByte(commMode);
                    _data.writeByteArray(TextNum);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_limitedCredit, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().limitedCredit(TextVersion, commMode, TextNum);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] readData(byte commMode, byte len, int fileNo, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(commMode);
                    _data.writeByte(len);
                    _data.writeInt(fileNo);
                    _data.writeInt(offset);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_readData, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().readData(commMode, len, fileNo, offset);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] readRecords(byte commMode, byte len, int fileNo, int offset, int recorLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(commMode);
                    _data.writeByte(len);
                    _data.writeInt(fileNo);
                    _data.writeInt(offset);
                    _data.writeInt(recorLen);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_readRecords, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().readRecords(commMode, len, fileNo, offset, recorLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int writeData(byte recorVersion, byte offset, int len, byte[] keyVersionlen, int keyVersion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(recorVersion);
                    _data.writeByte(offset);
                    _data.writeInt(len);
                    _data.writeByteArray(keyVersionlen);
                    _data.writeInt(keyVersion);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_writeData, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().writeData(recorVersion, offset, len, keyVersionlen, keyVersion);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int writeRecord(byte filedNo, byte offset, int len, byte[] data, int keyChain) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(filedNo);
                    _data.writeByte(offset);
                    _data.writeInt(len);
                    _data.writeByteArray(data);
                    _data.writeInt(keyChain);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_writeRecord, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().writeRecord(filedNo, offset, len, data, keyChain);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int appendRecord(byte filedNo, byte[] data, byte keyChain) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(filedNo);
                    _data.writeByteArray(data);
                    _data.writeByte(keyChain);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_appendRecord, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().appendRecord(filedNo, data, keyChain);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int isoAuthenticate(byte[] ecReferenceData, int ecLen, byte ret, byte offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(ecReferenceData);
                    _data.writeInt(ecLen);
                    _data.writeByte(ret);
                    _data.writeByte(offset);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_isoAuthenticate, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        return _result;
                    }
                    return Stub.getDefaultImpl().isoAuthenticate(ecReferenceData, ecLen, ret, offset);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] isoGetChallenge(byte[] ecReferenceData, int ecLen, byte offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(ecReferenceData);
                    _data.writeInt(ecLen);
                    _data.writeByte(offset);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_isoGetChallenge, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().isoGetChallenge(ecReferenceData, ecLen, offset);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] isoReadBinary(int sfi2, byte sfi, byte ret, byte offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sfi2);
                    _data.writeByte(sfi);
                    _data.writeByte(ret);
                    _data.writeByte(offset);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_isoReadBinary, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().isoReadBinary(sfi2, sfi, ret, offset);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] isoReadRecords(int sfi, byte commMode, byte ret, byte sfi2, byte ins) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sfi);
                    _data.writeByte(commMode);
                    _data.writeByte(ret);
                    _data.writeByte(sfi2);
                    _data.writeByte(ins);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_isoReadRecords, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().isoReadRecords(sfi, commMode, ret, sfi2, ins);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] isoSelectFile(byte sfi, byte ret, byte[] data, byte[] sfi2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(sfi);
                    _data.writeByte(ret);
                    _data.writeByteArray(data);
                    _data.writeByteArray(sfi2);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_isoSelectFile, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        byte[] _result = _reply.createByteArray();
                        return _result;
                    }
                    return Stub.getDefaultImpl().isoSelectFile(sfi, ret, data, sfi2);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte isoUpdateBinary(byte sfi, byte data, byte[] ins, byte commMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(sfi);
                    _data.writeByte(data);
                    _data.writeByteArray(ins);
                    _data.writeByte(commMode);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_isoUpdateBinary, _data, _reply, 0);
                    // The same fallback-first test as init: when transact returns false and a
                    // fallback exists, the fallback's byte is returned and the reply is never
                    // read.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isoUpdateBinary(sfi, data, ins, commMode);
                    }
                    _reply.readException();
                    // readByte matches the writeByte in onTransact; reading an int here would take
                    // more bytes than were written.
                    _result = _reply.readByte();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Installs the fallback once per process. Once a fallback is set, any later call throws
         * IllegalStateException, even one passing null. A null impl returns false and leaves the
         * slot empty, so a later call can still succeed. For example, setDefaultImpl(null) gives
         * false, setDefaultImpl(new Default()) then gives true, and a third call throws.
         */
        public static boolean setDefaultImpl(IMifareDesfire impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Read by every Proxy method on its fallback path; it stays null until setDefaultImpl
         * succeeds.
         */
        public static IMifareDesfire getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
