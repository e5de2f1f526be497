package com.evretec.smartposapi.card.rf;

import com.evretec.command.card.TlvCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.aidl.ApiServiceFactory;
import com.evretec.smartposapi.apiservice.card.mifare.IMifareDesfire;
import com.evretec.smartposapi.card.CardReader2;

/**
 * Singleton facade over the DesFire card service; every card call except searchCard and comm is
 * forwarded to the bound service and returns its result unchanged.
 */
public class MifareDesfire {

	/**
	 * Not volatile, so the double-checked locking below does not guarantee other threads see a
	 * fully constructed instance; the field name is used as spelled.
	 */
	private static MifareDesfire INATANCE;

	/**
	 * Lazily creates the single instance; the outer null check skips the lock once it is set, the
	 * inner check stops two threads that passed the outer check together from both constructing.
	 */
	public static MifareDesfire getInstance() {
		if (INATANCE == null) {
			synchronized (MifareDesfire.class) {
				if (INATANCE == null) {
					INATANCE = new MifareDesfire();
				}
			}
		}
		return INATANCE;
	}

	private MifareDesfire() {
	}

	/**
	 * Looked up again on every call rather than cached, so each operation uses whatever binder the
	 * factory currently holds; any failure here surfaces as an SDKException from the calling
	 * method.
	 */
	private IMifareDesfire getService() throws Exception {
		// Index 7 selects which SmartPos API object the factory returns; the DesFire interface is
		// then taken from it and wrapped for calls.
		return IMifareDesfire.Stub.asInterface(ApiServiceFactory.getInstance()
				.getSmartPosApi(7)
				.getMifareDesfire());
	}

	/**
	 * Search for Mifare UL and Desfire card, only uid
	 * 
	 * @param timeout
	 */
	public void searchCard(int timeout, CardReader2.OnRfCardSearchCallback callback) {
		// Delegates entirely to the shared CardReader2 search, so search state and callbacks are
		// shared with other users of that reader.
		CardReader2.getInstance().searchCard(timeout, callback);
	}

	/**
	 * Process TLV command
	 * 
	 * @param input
	 * @return
	 */
	public byte[] comm(byte[] input) throws SDKException {
		// Goes straight through TlvCommand in read mode rather than through the DesFire service,
		// so it does not depend on the service binding.
		return TlvCommand.getInstance().writeData(input, TlvCommand.MODE_READ);
	}

	/**
	 * Initialize the Desfire card
	 * 
	 * @return
	 */
	public boolean init() throws SDKException {
		// Every wrapper below follows this pattern: any exception, including a remote or binding
		// failure, is rethrown as SDKException carrying only the message, so the original type and
		// stack trace are lost and the message may be null.
		try {
			return getService().init();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Authenticate the Desfire card
	 * 
	 * @param appId
	 * @param result
	 * @param keyID
	 * @param oldDiv
	 * @param keyValue
	 * @param newDiv
	 * @return
	 */
	public int authenticate(short appId, byte[] result, short keyID,
			byte oldDiv, byte[] keyValue, byte newDiv) throws SDKException {
		try {
			// The same six arguments are forwarded in the same order as authenticateAES and
			// authenticateISO; only the service method chosen differs.
			return getService().authenticate(appId, result, keyID, oldDiv,
					keyValue, newDiv);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * AES authenticates the Desfire card
	 * 
	 * @param appId
	 * @param result
	 * @param keyID
	 * @param oldDiv
	 * @param keyValue
	 * @param newDiv
	 * @return
	 */
	public int authenticateAES(short appId, byte[] result, short keyID,
			byte oldDiv, byte[] keyValue, byte newDiv) throws SDKException {
		try {
			return getService().authenticateAES(appId, result, keyID, oldDiv,
					keyValue, newDiv);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * ISO authenticates the Desfire card
	 * 
	 * @param appId
	 * @param result
	 * @param keyID
	 * @param oldDiv
	 * @param keyValue
	 * @param newDiv
	 * @return
	 */
	public int authenticateISO(short appId, byte[] result, short keyID,
			byte oldDiv, byte[] keyValue, byte newDiv) throws SDKException {
		try {
			return getService().authenticateISO(appId, result, keyID, oldDiv,
					keyValue, newDiv);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Change the card key
	 * 
	 * @param keyID
	 * @param oldKey
	 * @param oldkeyVer
	 * @param newKey
	 * @param newKeyVer
	 * @param divType
	 * @param divOption
	 * @param uid
	 * @param mode
	 * @return
	 */
	public int changeKey(short keyID, byte[] oldKey, short oldkeyVer,
			byte[] newKey, short newKeyVer, short divType, byte divOption,
			byte[] uid, byte mode) throws SDKException {
		try {
			// Arguments are forwarded positionally; divType is a short and divOption a byte here,
			// so values taken from DiversificationOptions must fit the parameter they are passed
			// to.
			return getService().changeKey(keyID, oldKey, oldkeyVer, newKey,
					newKeyVer, divType, divOption, uid, mode);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Change the key setting
	 * 
	 * @param key
	 * @return
	 */
	public int changeKeySettings(byte key) throws SDKException {
		try {
			return getService().changeKeySettings(key);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the key setting
	 * 
	 * @return
	 */
	public byte[] getKeySettings() throws SDKException {
		try {
			return getService().getKeySettings();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the key version
	 * 
	 * @param appId
	 * @return
	 */
	public byte[] getKeyVersion(byte appId) throws SDKException {
		try {
			return getService().getKeyVersion(appId);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Create application
	 * 
	 * @param key
	 * @param appId
	 * @param appKey
	 * @param keyID
	 * @param mode
	 * @param diversify
	 * @param mode2
	 * @return
	 */
	public int createApplication(byte key, byte[] appId, byte appKey,
			byte keyID, byte[] mode, byte[] diversify, byte mode2)
			throws SDKException {
		try {
			return getService().createApplication(key, appId, appKey, keyID,
					mode, diversify, mode2);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Delete the application
	 * 
	 * @param appId
	 * @return
	 */
	public int deleteApplication(byte[] appId) throws SDKException {
		try {
			return getService().deleteApplication(appId);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Delete the license of PICC
	 * 
	 * @return
	 */
	public int formatPICC() throws SDKException {
		try {
			return getService().formatPICC();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the free memory of card
	 * 
	 * @return
	 */
	public byte[] freeMem() throws SDKException {
		try {
			return getService().freeMem();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the application IDs
	 * 
	 * @return
	 */
	public byte[] getApplicationIDs() throws SDKException {
		try {
			return getService().getApplicationIDs();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the card UID
	 * 
	 * @return
	 */
	public byte[] getCardUID() throws SDKException {
		try {
			return getService().getCardUID();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the DF Name
	 * 
	 * @param appId
	 * @return
	 */
	public byte[] getDFNames(byte appId) throws SDKException {
		try {
			return getService().getDFNames(appId);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the card version
	 * 
	 * @return
	 */
	public byte[] getVersion() throws SDKException {
		try {
			return getService().getVersion();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Select the application
	 * 
	 * @param appID
	 * @return
	 */
	public int selectApplication(byte[] appID) throws SDKException {
		try {
			return getService().selectApplication(appID);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Set the card configuration
	 * 
	 * @param type
	 *            0x08 indicates random CUID; 0x09 indicates the fixed CUID
	 *            value; others indicate no change
	 * @param buf
	 * @param conf
	 *            0x00: let card automatically decide 0x0A pass-through mode:
	 *            indicate 0x0A to card 0x0B wrapped mode: plus 0x90AF command
	 *            to be applied to the front of command
	 * @return
	 */
	public int setConfiguration(byte type, byte[] buf, byte conf)
			throws SDKException {
		try {
			// The meanings of type and conf given in the doc comment are applied by the service;
			// no check is made here, so any byte value is forwarded.
			return getService().setConfiguration(type, buf, conf);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Modify the file settings
	 * 
	 * @param fileID
	 * @param settings
	 * @param accessRights
	 * @param key
	 * @return int 0 Operation success 1 Operation failed -1 Parameter error
	 */

	public int changeFileSettings(byte fileID, byte settings,
			byte accessRights, byte[] key) throws SDKException {
		try {
			return getService().changeFileSettings(fileID, settings,
					accessRights, key);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Create backup file
	 * 
	 * @param fileID
	 * @param settings
	 * @param keyID
	 * @param maxLen
	 * @param isoID
	 * @param isoName
	 * @return
	 */
	public int createBackupDataFile(byte fileID, byte settings, byte[] keyID,
			byte maxLen, byte[] isoID, byte[] isoName) throws SDKException {
		try {
			return getService().createBackupDataFile(fileID, settings, keyID,
					maxLen, isoID, isoName);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Create the cycle record file
	 * 
	 * @param fileID
	 * @param settings
	 * @param keyID
	 * @param recordLen
	 * @param maxRecord
	 * @param isoID
	 * @param isoName
	 * @return
	 */
	public int createCyclicRecordFile(byte fileID, byte settings, byte[] keyID,
			byte recordLen, byte[] maxRecord, byte[] isoID, byte[] isoName)
			throws SDKException {
		try {
			return getService().createCyclicRecordFile(fileID, settings, keyID,
					recordLen, maxRecord, isoID, isoName);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Create linear record file
	 * 
	 * @param fileID
	 * @param settings
	 * @param keyID
	 * @param recordLen
	 * @param maxRecord
	 * @param isoID
	 * @param isoName
	 * @return
	 */
	public int createLinearRecordFile(byte fileID, byte settings, byte[] keyID,
			byte recordLen, byte[] maxRecord, byte[] isoID, byte[] isoName)
			throws SDKException {
		try {
			return getService().createLinearRecordFile(fileID, settings, keyID,
					recordLen, maxRecord, isoID, isoName);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Create std data file
	 * 
	 * @param fileID
	 * @param settings
	 * @param keyID
	 * @param fileSize
	 * @param isoID
	 * @param isoName
	 * @return
	 */
	public int createStdDataFile(byte fileID, byte settings, byte[] keyID,
			byte fileSize, byte[] isoID, byte[] isoName) throws SDKException {
		try {
			return getService().createStdDataFile(fileID, settings, keyID,
					fileSize, isoID, isoName);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Create value file
	 * 
	 * @param fileID
	 * @param settings
	 * @param keyID
	 * @param value
	 * @param maxLen
	 * @param minLen
	 * @param flag
	 * @return
	 */
	public int createValueFile(byte fileID, byte settings, byte[] keyID,
			byte[] value, byte[] maxLen, byte[] minLen, byte flag)
			throws SDKException {
		try {
			// flag is passed through unchanged; CreateValueFileCommands values are single bits
			// (0x01, 0x02) and can be combined, e.g. 0x01 | 0x02 = 0x03.
			return getService().createValueFile(fileID, settings, keyID, value,
					maxLen, minLen, flag);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Delete the related file
	 * 
	 * @param fileID
	 * @return
	 */
	public int deleteFile(byte fileID) throws SDKException {
		try {
			return getService().deleteFile(fileID);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the file IDs
	 * 
	 * @return
	 */
	public byte[] getFileIDs() throws SDKException {
		try {
			return getService().getFileIDs();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the file setting
	 * 
	 * @param fileID
	 * @return
	 */
	public byte[] getFileSettings(byte fileID) throws SDKException {
		try {
			return getService().getFileSettings(fileID);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get the ISO file IDs
	 * 
	 * @return
	 */
	public byte[] getISOFileIDs() throws SDKException {
		try {
			return getService().getISOFileIDs();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Abort card transaction
	 * 
	 * @return 0 Success 1 Failure
	 */
	public int abortTransaction() throws SDKException {
		try {
			return getService().abortTransaction();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Clear the record file
	 * 
	 * @param fileID
	 * @return
	 */
	public int clearRecordFile(byte fileID) throws SDKException {
		try {
			return getService().clearRecordFile(fileID);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Submit the transaction
	 * 
	 * @return
	 */
	public int commitTransaction() throws SDKException {
		try {
			return getService().commitTransaction();
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Card credit
	 * 
	 * @param fileID
	 * @param settings
	 * @param value
	 * @return
	 */
	public int credit(byte fileID, byte settings, byte[] value)
			throws SDKException {
		try {
			return getService().credit(fileID, settings, value);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Card Debit
	 * 
	 * @param fileID
	 * @param settings
	 * @param value
	 * @return
	 */
	public int debit(byte fileID, byte settings, byte[] value)
			throws SDKException {
		try {
			return getService().debit(fileID, settings, value);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Get value
	 * 
	 * @param fileID
	 * @param settings
	 * @return
	 */
	public byte[] getValue(byte fileID, byte settings) throws SDKException {
		try {
			return getService().getValue(fileID, settings);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Record value of the credit card
	 * 
	 * @param fileID
	 * @param settings
	 * @param value
	 * @return
	 */
	public int limitedCredit(byte fileID, byte settings, byte[] value)
			throws SDKException {
		try {
			return getService().limitedCredit(fileID, settings, value);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Read the file data
	 * 
	 * @param fileID
	 * @param settings
	 * @param offset
	 * @param readLen
	 * @return
	 */
	public byte[] readData(byte fileID, byte settings, int offset, int readLen)
			throws SDKException {
		try {
			// offset and readLen are forwarded without range checks, so any limit is applied by
			// the service or the card.
			return getService().readData(fileID, settings, offset, readLen);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Read the file record
	 * 
	 * @param fileID
	 * @param settings
	 * @param offset
	 * @param readLen
	 * @param maxRecord
	 * @return
	 */
	public byte[] readRecords(byte fileID, byte settings, int offset,
			int readLen, int maxRecord) throws SDKException {
		try {
			return getService().readRecords(fileID, settings, offset, readLen,
					maxRecord);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Write data to file
	 * 
	 * @param fileID
	 * @param settings
	 * @param offset
	 * @param data
	 * @param maxLen
	 * @return
	 */
	public int writeData(byte fileID, byte settings, int offset, byte[] data,
			int maxLen) throws SDKException {
		try {
			return getService().writeData(fileID, settings, offset, data,
					maxLen);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Write data to file record
	 * 
	 * @param fileID
	 * @param settings
	 * @param offset
	 * @param data
	 * @param maxLen
	 * @return
	 */
	public int writeRecord(byte fileID, byte settings, int offset,
			byte[] data, int maxLen) throws SDKException {
		try {
			return getService().writeRecord(fileID, settings, offset, data,
					maxLen);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * Append the record
	 * 
	 * @param fileID
	 * @param settings
	 * @param keyID
	 * @return
	 */
	public int appendRecord(byte fileID, byte[] settings, byte keyID)
			throws SDKException {
		try {
			return getService().appendRecord(fileID, settings, keyID);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * iso authentication
	 * 
	 * @param key
	 * @param keyID
	 * @param option
	 * @param keyType
	 * @return 0X00:operate successfully 0x01 operate failed
	 * @throws SDKException
	 */
	public int isoAuthenticate(byte[] key, short keyID, byte option,
			byte keyType) throws SDKException {
		try {
			return getService().isoAuthenticate(key, keyID, option, keyType);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * iso get challenge
	 * 
	 * @param key
	 * @param keyID
	 * @param keyType
	 * @return =null operate failed
	 * @throws SDKException
	 */
	public byte[] isoGetChallenge(byte[] key, short keyID, byte keyType)
			throws SDKException {
		try {
			return getService().isoGetChallenge(key, keyID, keyType);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * ISO read binary
	 * 
	 * @param fileID
	 * @param lengthHi
	 * @param lengthLo
	 * @param length
	 * @return = null operate failed
	 * @throws SDKException
	 */
	public byte[] isoReadBinary(short fileID, byte lengthHi, byte lengthLo,
			byte length) throws SDKException {
		try {
			return getService().isoReadBinary(fileID, lengthHi, lengthLo,
					length);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * ISO read records
	 * 
	 * @param recordNumber
	 * @param recordMode
	 * @param recordSize
	 * @param readLength
	 * @param fileID
	 * @return = null operate failed
	 * @throws SDKException
	 */
	public byte[] isoReadRecords(short recordNumber, byte recordMode,
			byte recordSize, byte readLength, byte fileID) throws SDKException {
		try {
			return getService().isoReadRecords(recordNumber, recordMode,
					recordSize, readLength, fileID);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * ISO select file
	 * 
	 * @param print
	 * @param more
	 * @param data
	 * @param length
	 * @return = null operate failed
	 * @throws SDKException
	 */
	public byte[] isoSelectFile(byte print, byte more, byte[] data, byte[] length)
			throws SDKException {
		try {
			return getService().isoSelectFile(print, more, data, length);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * ISO update binary
	 * 
	 * @param data
	 * @param lengthHi
	 * @param lengthLo
	 * @param length
	 * @return 1 operate failed
	 * @throws SDKException
	 */
	public byte isoUpdateBinary(byte data, byte lengthHi, byte[] lengthLo,
			byte length) throws SDKException {
		try {
			// The byte result is returned as given; the doc comment's value 1 for failure is
			// whatever the service reports.
			return getService()
					.isoUpdateBinary(data, lengthHi, lengthLo, length);
		} catch (Exception e) {
			throw new SDKException(e.getMessage());
		}
	}

	/**
	 * The nested classes below only group constant values for callers; none are referenced by the
	 * methods of this class.
	 */
	public static final class Configurations {
		private Configurations() {
		}

		public static final byte MFDF_ADDITIONAL_INFO = (byte) 0xA1;
		public static final byte MFDF_WRAPPED_MODE = (byte) 0xA2;
	}

	public static final class CreateValueFileCommands {
		private CreateValueFileCommands() {
		}

		public static final byte MFDF_ENABLE_LIMITEDCREDIT = 0x01;
		public static final byte MFDF_ENABLE_FREE_GETVALUE = 0x02;
	}

	public static final class SetConfigurationCommands {
		private SetConfigurationCommands() {
		}

		public static final byte MFDF_SET_CONFIG_OPTION1 = 0x00;
		public static final byte MFDF_SET_CONFIG_OPTION2 = 0x01;
		public static final byte MFDF_SET_CONFIG_OPTION3 = 0x02;
	}

	public static final class CreationCommands {
		private CreationCommands() {
		}

		public static final byte MFDF_ISO_FILE_INFO_NOT_AVAILABLE = 0x00;
		public static final byte MFDF_ISO_FILE_ID_AVAILABLE = 0x01;
		public static final byte MFDF_ISO_DF_NAME_AVAILABLE = 0x02;
		public static final byte MFDF_ISO_FILE_ID_DF_NAME_AVAILABLE = 0x03;
	}

	public static final class CommunicationModes {
		private CommunicationModes() {
		}

		public static final byte MFDF_COMMUNICATION_PLAIN = 0x00;
		/**
		 * Communication modes differ in bits 4 and 5: 0x10 sets bit 4 only and 0x30 sets both.
		 */
		public static final byte MFDF_COMMUNICATION_MACD = 0x10;
		public static final byte MFDF_COMMUNICATION_ENC = 0x30;
	}

	public static final class DiversificationTypes {
		private DiversificationTypes() {
		}

		/**
		 * Both 2K3DES options and the DesFire mode share the value 0x00, so these constants cannot
		 * be told apart once passed.
		 */
		public static final short CRYPTOSYM_DIV_OPTION_2K3DES_FULL = 0x00;
		public static final short CRYPTOSYM_DIV_OPTION_2K3DES_HALF = 0x00;
		public static final short CRYPTOSYM_DIV_MODE_DESFIRE = 0x00;
		public static final short CRYPTOSYM_DIV_MODE_MIFARE_PLUS = 0x01;
		public static final short CRYPTOSYM_DIV_MODE_MIFARE_ULTRALIGHT = 0x02;
		public static final short CRYPTOSYM_DIV_MODE_MASK = (short) 0xFFFF;
	}

	public static final class KeyTypes {
		private KeyTypes() {
		}

		/**
		 * 3K3DES and MIFARE both equal 5, and the AES types reuse 0 to 2, so a key type value
		 * alone does not identify one name.
		 */
		public static final short CRYPTOSYM_KEY_TYPE_2K3DES = 4;
		public static final short CRYPTOSYM_KEY_TYPE_3K3DES = 5;
		public static final short CRYPTOSYM_KEY_TYPE_DES = 3;
		public static final short CRYPTOSYM_KEY_TYPE_MIFARE = 5;
		public static final short CRYPTOSYM_KEY_TYPE_AES128 = 0x0000;
		public static final short CRYPTOSYM_KEY_TYPE_AES192 = 0x0001;
		public static final short CRYPTOSYM_KEY_TYPE_AES256 = 0x0002;
		public static final short CRYPTOSYM_KEY_TYPE_INVALID = (short) 0xFFFF;
	}

	public static final class DiversificationOptions {
		private DiversificationOptions() {
		}

		/**
		 * The change-key flags are distinct bits (0x02 to 0x20) and can be OR-ed, e.g. new key
		 * plus old key diversified is 0x0006.
		 */
		public static final short MFDF_CHGKEY_DIV_NEW_KEY = 0x0002;
		public static final short MFDF_CHGKEY_DIV_OLD_KEY = 0x0004;
		public static final short MFDF_CHGKEY_DIV_NEW_KEY_ONERND = 0x0008;
		public static final short MFDF_CHGKEY_DIV_OLD_KEY_ONERND = 0x0010;
		public static final short MFDF_CHGKEY_DIV_METHOD_CMAC = 0x0020;
		public static final short MFDF_DIV_OPTION_2K3DES_FULL = 0x0000;
		public static final short MFDF_DIV_OPTION_2K3DES_HALF = 0x0000;
		public static final short MFDF_DIV_METHOD_ENCR = 0x0000;
		public static final short MFDF_DIV_METHOD_CMAC = 0x0001;
		/**
		 * 0xFFFF as a short is -1, so it has every flag bit set and must be tested by equality,
		 * not by masking.
		 */
		public static final short MFDF_NO_DIVERSIFICATION = (short) 0xFFFF;
	}

	public static final class AuthenticationModes {
		private AuthenticationModes() {
		}

		public static final byte MFDF_NOT_AUTHENTICATED = (byte) 0xFF;
		public static final byte MFDF_AUTHENTICATE = 0x0A;
		public static final byte MFDF_AUTHENTICATEISO = 0x1A;
		public static final byte MFDF_AUTHENTICATEAES = (byte) 0xAA;
	}

	public static final class ISO7816Commands {
		private ISO7816Commands() {
		}

		public static final byte MFDF_SELECTOR_0 = 0x00;
		public static final byte MFDF_SELECTOR_2 = 0x02;
		public static final byte MFDF_SELECTOR_4 = 0x04;
		public static final byte MFDF_FCI_RETURNED = 0x00;
		public static final byte MFDF_FCI_NOT_RETURNED = 0x0C;
	}

	public static final class ExchangeModes {
		private ExchangeModes() {
		}

		public static final byte EXCHANGE_DEFAULT = 0x00;
		public static final byte EXCHANGE_TXCHAINING = 0x01;
		public static final byte EXCHANGE_RXCHAINING = 0x02;
	}

}
