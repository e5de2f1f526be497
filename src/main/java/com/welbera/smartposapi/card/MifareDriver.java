/*
 * Wraps the SDK's contactless MIFARE driver singleton; most public methods forward their arguments
 * to it and let its exceptions through. getTagInfo builds a 10-byte tag description by
 * authenticating card sectors with fixed hex keys and reading blocks through private helpers. Each
 * helper authenticates the sector that holds a block just before reading it from the driver. The
 * helpers log the boolean result of that authentication, and the read goes ahead regardless.
 */
package com.welbera.smartposapi.card;

import android.util.Log;

import com.evretec.exception.MifareDriverException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.utils.StringUtil;

/**
 * Facade over com.evretec.smartposapi.card.rf.MifareDriver. The *Data and auth variants turn any
 * exception into a return value of -1.
 */
public class MifareDriver {
	/**
	 * Log tag used by every Log.i call in this class.
	 */
	public static final String TAG = "MifareDriver";
	private static MifareDriver self;

	private MifareDriver() {

	}

	/**
	 * Synchronized lazy singleton; the wrapped driver is fetched through its own getInstance on
	 * each call.
	 */
	public synchronized static MifareDriver getInstance() {
		if (self == null) {
			self = new MifareDriver();
		}
		return self;
	}

	/**
	 * Forwards to the driver's saveKey; its result and any SDKException pass through unchanged.
	 */
	public boolean saveKey(byte keyType, byte keyIndex, byte[] keyBytes)
			throws SDKException {
		return com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
				.saveKey(keyType, keyIndex, keyBytes);
	}

	/**
	 * Forwards to the driver's loadKey; its result and any SDKException pass through unchanged.
	 */
	public boolean loadKey(byte keyType, byte keyIndex) throws SDKException {
		return com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
				.loadKey(keyType, keyIndex);
	}

	/**
	 * Forwards the authentication mode, card SNR and block number unchanged and returns the
	 * driver's boolean.
	 */
	public boolean certificationWithLoadKey(byte authModeA, byte[] cardSNR,
			byte blockNo) throws SDKException {
		return com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
				.certificationWithLoadKey(authModeA, cardSNR, blockNo);
	}

	/**
	 * Throws on failure rather than returning a status; compare authWithExternalKey below.
	 */
	public void certificationWithExternalKey(byte authModeA, byte[] cardSNR,
			byte blockNo, byte[] key) throws SDKException,
			MifareDriverException {
		com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
				.certificationWithExternalKey(authModeA, cardSNR, blockNo, key);
	}

	/**
	 * Returns the driver's status byte, and any exception becomes -1. The private String-key
	 * overload further down interprets these status values.
	 */
	public byte authWithExternalKey(byte authModeA, byte[] cardSNR,
			byte blockNo, byte[] key) throws SDKException,
			MifareDriverException {
		try {
			return com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
					.authWithExternalKey(authModeA, cardSNR, blockNo, key);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Only SDKException is caught and printed; a MifareDriverException still reaches the caller,
	 * and a success returns nothing to check.
	 */
	public void certificationSector(byte authModeA, byte[] cardSNR,
			byte sectorNo, byte[] key) throws SDKException,
			MifareDriverException {
		try {
			com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
					.certificationSector(authModeA, cardSNR, sectorNo, key);
		} catch (SDKException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the block bytes from the driver, and its exceptions propagate.
	 */
	public byte[] read(byte blockNo) throws SDKException,
			MifareDriverException {
		return com.evretec.smartposapi.card.rf.MifareDriver.getInstance().read(
				blockNo);
	}

	/**
	 * Writes through the driver without a status; failures arrive only as exceptions.
	 */
	public void write(byte blockNo, byte[] buff) throws SDKException,
			MifareDriverException {
		com.evretec.smartposapi.card.rf.MifareDriver.getInstance().write(blockNo,
				buff);
	}

	public byte writeData(byte blockNo, byte[] buff) throws SDKException {
		try {
			return com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
					.writeData(blockNo, buff);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void appand(byte blockNo, byte[] buff) throws SDKException,
			MifareDriverException {
		com.evretec.smartposapi.card.rf.MifareDriver.getInstance().appand(
				blockNo, buff);
	}

	public byte appandData(byte blockNo, byte[] buff) throws SDKException {
		try {
			return com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
					.appandData(blockNo, buff);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void reduction(byte blockNo, byte[] buff) throws SDKException,
			MifareDriverException {
		com.evretec.smartposapi.card.rf.MifareDriver.getInstance().reduction(
				blockNo, buff);
	}

	public byte reductionData(byte blockNo, byte[] buff) throws SDKException {
		try {
			return com.evretec.smartposapi.card.rf.MifareDriver.getInstance()
					.reductionData(blockNo, buff);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

	}

	public void backup(byte srcBlockNo, byte destBlockNo) throws SDKException,
			MifareDriverException {
		com.evretec.smartposapi.card.rf.MifareDriver.getInstance().backup(
				srcBlockNo, destBlockNo);
	}

	/**
	 * Returns ten bytes: 0 forum tag type, 1 tag version, 2 tag type, 3 read/write state, 4 the
	 * value from getNdefLifeCycle, 5 to 8 zero, 9 flag. Every byte stays zero unless rfCardType is
	 * 0x44 and the ATQA hex string is "0400"; in that case bytes 0, 2 and 9 are set whether or not
	 * the NDEF checks pass.
	 */
	public byte[] getTagInfo(int rfCardType, byte[] cardSNR, byte[] atqa) {
		byte[] bytesTAG = new byte[10];
		byte nfcForumTagType = 0x00; // BYTE0
		byte nfcTagVersion = 0x00; // BYTE1
		byte tagType = 0x00; // BYTE2
		byte tagRWState = 0x00; // BYTE3
		byte ndefSize = 0x00; // BYTE4
		byte flag = 0x00; // BYTE9
		if (rfCardType == 0x44) {

			if (StringUtil.byte2HexStr(atqa).equalsIgnoreCase("0400")) { // 判断ATQA
				tagType = 0x41; // MIFARE Classic 1K

				// The version, state and lifecycle are read only when both sector authentications
				// pass; otherwise bytes 1, 3 and 4 stay zero.
				if (isNdefFormat(cardSNR)) {
					// 读Tag Version
					nfcTagVersion = getNfcTagVersion(0, cardSNR);
					// 读取读写状态
                    tagRWState = getTagRWState(0, cardSNR);
					// 获取生命周期
					ndefSize = getNdefLifeCycle(0, cardSNR);
				} else { // 不是ndef模式，重新初始化非接卡
					try {
						// An SDKException from either Icc call is only printed, and the tag bytes
						// are still returned.
						Icc.getInstance().close((byte) 0x04);
						Icc.getInstance().iccInit((byte) 0x04);
					} catch (SDKException e) {
						e.printStackTrace();
					}
				}
				nfcForumTagType = 0x02;
				flag = 0x01;
			}
		}
		bytesTAG[0] = nfcForumTagType;
		bytesTAG[1] = nfcTagVersion;
		bytesTAG[2] = tagType;
		bytesTAG[3] = tagRWState;
		bytesTAG[4] = ndefSize;
		// byte[5-8] reservers
		bytesTAG[9] = flag;
		return bytesTAG;
	}

	/**
	 * 判断卡片是否为NDEF格式。
	 * @param sncrUid 卡片UID
	 * @return 两个扇区都验证通过时返回true
	 */
	private boolean isNdefFormat(byte[] sncrUid)  {
		// 块0用MAD密钥验证，块4用NDEF密钥验证
		if(!authWithExternalKey((byte) 0x60, sncrUid, (byte) 0x00, "a0a1a2a3a4a5")){
			return false;
		}
		// Reached only when block 0 passed, so a card that fails block 0 never gets the second
		// authentication.
		if(!authWithExternalKey((byte) 0x60, sncrUid, (byte) 0x04, "d3f7d3f7d3f7")){
			return false;
		}
		return true;
	}

	/**
	 * Reads byte 9 of the sector trailer (block sectorNo*4+3, e.g. block 3 for sector 0), using
	 * the first key for sector 0 and the second key otherwise. Returns 0 when the read fails.
	 */
	private byte getNfcTagVersion(int sectorNo,byte [] cardSNR) {
		//读取Tag Version字节。
		if(sectorNo == 0 ){
			authWithExternalKey((byte) 0x60, cardSNR, (byte) (sectorNo * 4 + 3), "a0a1a2a3a4a5");
		}
		else {
			authWithExternalKey((byte) 0x60, cardSNR, (byte) (sectorNo * 4 + 3), "d3f7d3f7d3f7");
		}
		byte[] bytesBuff = null;
		try {
			bytesBuff = com.evretec.smartposapi.card.rf.MifareDriver.getInstance().read(
					(byte) (sectorNo * 4 + 3));
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (MifareDriverException e) {
			e.printStackTrace();
		}
		if (bytesBuff == null) {
			return 0x00;
		}
		Log.i(TAG, "bytesBuff="
				+ StringUtil.byte2HexStr(bytesBuff));
		//android 环境中byte 是有符号的，所以大于7f的转变为byte值为负，0xc0会转成ffffffc0,所以要取最低八位
		byte nfcForumTagType = (byte) ((bytesBuff[9] & 0xC0) >>> 2);
		byte tagVersion = (byte) (((bytesBuff[9] & 0x30) >>> 4) | nfcForumTagType);
		Log.i(TAG, "TagVersion="+tagVersion);
		return tagVersion;
	}
	/**
	 * 获得标签读/写状态：  NFC论坛Tag Type的状态。
	 *
	 * @param sectorNo
	 *            扇区号
	 * @return 1表示可读写，否则为0
	 */
	private byte getTagRWState(int sectorNo, byte[] cardSNR)  {
		// read GPB
		if (sectorNo == 0) {
			authWithExternalKey((byte) 0x60, cardSNR, (byte) (sectorNo * 4 + 3), "a0a1a2a3a4a5");
		} else {
			authWithExternalKey((byte) 0x60, cardSNR, (byte) (sectorNo * 4 + 3), "d3f7d3f7d3f7");
		}
		// Same trailer block and key choice as getNfcTagVersion; a failed read returns 0.
		byte[] bytesBuff = null;
		try {
			// 读取扇区尾块
			bytesBuff = com.evretec.smartposapi.card.rf.MifareDriver.getInstance().read(
					(byte) (sectorNo * 4 + 3));
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (MifareDriverException e) {
			e.printStackTrace();
		}
		if (bytesBuff == null) {
			return 0x00;
		}
		Log.i(TAG, "bytesBuff="
				+ StringUtil.byte2HexStr(bytesBuff));
		// Characters 12 to 17 of the hex string, which are trailer bytes 6 to 8 when each byte
		// yields two hex digits.
		String keyBytes = StringUtil.byte2HexStr(bytesBuff).substring(12,18);
		Log.i(TAG, "accBit="+keyBytes+";");

		// 比较访问控制位
		if (sectorNo == 0) {
			// Only the exact patterns return 1; the F780F0 branches and any other value both
			// return 0.
			if (keyBytes.equalsIgnoreCase("787788"))
				return 0x01;
			else if (keyBytes.equalsIgnoreCase("F780F0"))
				return 0x00;
		} else {
			if (keyBytes.equalsIgnoreCase("7F0788"))
				return 0x01;
			else if (keyBytes.equalsIgnoreCase("F780F0"))
				return 0x00;
		}
		return 0x00;
	}

	/**
	 * 读取NDEF生命周期状态:
	 * 0）无效
	 * 1）初始化
	 * 2）读写
	 * 3）只读
	 * @param sectorNo 扇区号 0-15
	 * @param cardSNR
	 * @return 扇区号越界时返回-1
	 */
	private byte getNdefLifeCycle(int sectorNo, byte[] cardSNR)  {
		// Only sectors 0-15 are handled. getTagInfo passes 0, which returns 0 on the next check
		// without touching the card.
		if (sectorNo > 15 || sectorNo < 0) {
			return -1;
		}
		if (sectorNo == 0) {
			return 0x00;
		}
		byte[] bytesBuff = null;
		// Sectors 1-7 use block 1 and sectors 8-15 use block 2, with four hex characters per
		// sector; e.g. sector 3 takes characters 12-15 of block 1 and sector 9 takes characters
		// 4-7 of block 2.
		if (sectorNo > 0 && sectorNo <= 7) {
			// 读MAD1中该扇区的应用描述
			authWithExternalKey((byte) 0x60, cardSNR, (byte) 0x03, "a0a1a2a3a4a5");
			try {
				bytesBuff = com.evretec.smartposapi.card.rf.MifareDriver
						.getInstance().read((byte) 0x01);

			} catch (SDKException e1) {
				e1.printStackTrace();
			} catch (MifareDriverException e1) {
				e1.printStackTrace();
			}
			String bytesBuffStr = StringUtil.byte2HexStr(bytesBuff);
			Log.i(TAG, "map1="
					+ bytesBuffStr + ";");
			String buff = bytesBuffStr.substring(sectorNo * 4, sectorNo * 4 + 4);
			Log.i(TAG, "map2="+buff+";");
			// Only the value 03e1 lets the method go on to read the sector itself.
			if(!buff.equalsIgnoreCase("03e1")){//不是NDEF扇区
				return 0x00;
			}
		} else {
			// 读MAD1中该扇区的应用描述（块2）
			authWithExternalKey((byte) 0x60, cardSNR, (byte) 0x03, "a0a1a2a3a4a5");
			try {
				bytesBuff = com.evretec.smartposapi.card.rf.MifareDriver
						.getInstance().read((byte) 0x02);

			} catch (SDKException e1) {
				e1.printStackTrace();
			} catch (MifareDriverException e1) {
				e1.printStackTrace();
			}
			String bytesBuffStr = StringUtil.byte2HexStr(bytesBuff);
			Log.i(TAG, "map1="
					+ bytesBuffStr + ";");
			String buff = bytesBuffStr.substring((sectorNo - 8) * 4, ((sectorNo - 8) * 4)+ 4);
			Log.i(TAG, "map2="+buff+";");
			if(!buff.equalsIgnoreCase("03e1")){//不是NDEF扇区
				return 0x00;
			}
		}
		// 读控制位
		authWithExternalKey((byte) 0x60, cardSNR, (byte) (sectorNo * 4 + 3), "d3f7d3f7d3f7");
		try {
			bytesBuff = com.evretec.smartposapi.card.rf.MifareDriver.getInstance().read(
					(byte) (sectorNo * 4 + 3));
		} catch (SDKException e1) {
			e1.printStackTrace();
		} catch (MifareDriverException e1) {
			e1.printStackTrace();
		}
		// 取得控制位mode
		byte modeByte = (byte) (bytesBuff[9] & 0x0F);
		Log.i(TAG, "gpbAccBit="+modeByte);
		// 取得数据
		authWithExternalKey((byte) 0x60, cardSNR, (byte) (sectorNo * 4), "d3f7d3f7d3f7");
		try {
			bytesBuff = com.evretec.smartposapi.card.rf.MifareDriver.getInstance().read(
					(byte) (sectorNo * 4));
		} catch (SDKException e1) {
			e1.printStackTrace();
		} catch (MifareDriverException e1) {
			e1.printStackTrace();
		}
		Log.i(TAG, "TLV="+StringUtil.bytesToHexString(bytesBuff));
		// Skips the leading zero bytes of the sector's first block to find the first nonzero byte.
		int i = 0;
		for (; i < bytesBuff.length; i++) {
			if (bytesBuff[i] != 0)
				break;
		}
		// With mode 0, byte 0x03 followed by a zero byte gives 1 and followed by a nonzero byte
		// gives 2; with mode 3, 0x03 followed by a nonzero byte gives 3; any other combination
		// gives 0.
		Log.i(TAG, "firstTagIndex=" + i);
		// 数据全为0
		if (i == bytesBuff.length)
			return 0x00;
		// read or read-write
		if (modeByte == 0 && bytesBuff[i] == 0x03 && bytesBuff[i + 1] == 0x00) {
			Log.i(TAG, "Initialised=1");
			return 0x01;// Initialised
		}
		else if (modeByte == 0 && bytesBuff[i] == 0x03 && bytesBuff[i + 1] != 0x00) {
			Log.i(TAG, "read/write=2");
			return 0x02;// read/write
		}
		else if (modeByte == 0x03 && bytesBuff[i] == 0x03 && bytesBuff[i + 1] != 0x00) {
			Log.i(TAG, "read-only=3");
			return 0x03;// read-only
		}
		Log.i(TAG, "Invalid=0");
		return 0x00; // Invalid
	}


	/**
	 * Converts the hex key string to bytes and authenticates, returning true only for status 0.
	 * Statuses 1 to 3 log their messages, an exception leaves -1 and logs the generic message, and
	 * any other status logs an empty string. All of these return false.
	 */
	private boolean authWithExternalKey(byte mode,byte[] SNR,byte num,String key){
		byte returnCode = -1;
		try {
			returnCode = com.evretec.smartposapi.card.rf.MifareDriver
					.getInstance().authWithExternalKey(mode, SNR, num, StringUtil.hexStr2Bytes(key));
		} catch (SDKException e1) {
			e1.printStackTrace();
		} catch (MifareDriverException e1) {
			e1.printStackTrace();
		}
		String info = "";
		if(returnCode != -1){
			if(returnCode == 0){
				Log.i(TAG, "认证成功");
				return true;
			}else if(returnCode == 1) {
				info = "块号有误";
			} else if(returnCode == 2) {
				info = "外部认证失败";
			} else if(returnCode == 3) {
				info = "key类型有误";
			}
		} else {
			info = "其他错误";
		}
		Log.i(TAG, info);
		return false;
	}
}
