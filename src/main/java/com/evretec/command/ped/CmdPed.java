/*
 * Sends the PIN pad's key-management and cryptographic commands to the terminal, each identified
 * by a two-byte command code beginning with 0x1a. Each method packs its arguments into a byte
 * buffer in a fixed field order, using single bytes, length-prefixed (LLVAR) fields and
 * fixed-width fields. It passes that buffer, the command code and a timeout to the shared Transfer
 * instance. Most methods then require the first OK return code and a zero status byte at the start
 * of the response data. A bad return code becomes an SDKException, a nonzero status byte mostly a
 * PINPADException, and the remaining bytes are cut into key check values, MACs, PIN blocks or
 * LLVAR payloads. Several methods read the device model from TerminalCommand2 to choose an 8- or
 * 16-byte IV width.
 */
package com.evretec.command.ped;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.command.terminal.DeviceModel;
import com.evretec.command.terminal.TerminalCommand2;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.MACResult;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

/**
 *
 * PIN键盘管理
 * 
 */
public class CmdPed extends BaseCommand {

	/**
	 * Shared instance, left null until the first getInstance call creates it.
	 */
	private static CmdPed self = null;

	/**
	 * Creates the instance on the first call; every later call returns that same object, so all
	 * callers share one CmdPed.
	 */
	public static CmdPed getInstance() {
		if (self == null)
			self = new CmdPed();
		return self;
	}

	/**
	 * 灌装工作密钥（只支持TPK/TAK/TDK）
	 * 
	 * @param sbyKeyTypeThis
	 *            密钥类型：0 保护密钥 1 工作密钥
	 * @param sbyidxKeyIndexThis
	 *            密钥索引：0x00~0x0F:磁条/联机交易PIN密钥0x10~0x1F：脱机密文交易密钥
	 * @param sbyUsage
	 *            密钥用途：(bit)0:脱机交易1:不支持脱机交易(bit)1-2:点穴算法验证方式(bit)3-4:点穴算法点穴方式(bit)5:0
	 *            国际标准1 国密标准(bit)6-7:0:TMK/TPK；1:TDK；2:TAK;3:密钥加密密钥
	 * @param sbyKeyAttr
	 *            密钥属性 各厂商自定义
	 * @param sbyEncTPKKey
	 *            密钥内容（不能为空） LMK 加密时数组长度是 36×2 位，4 字节随机因子+16
	 *            字节密钥+16 字节密钥校验值；TPK 加密时数组长度是 36×2 位，16 字节密钥+16 字节密钥校验值
	 * @param sbyxor
	 *            随机因子异或值 密钥类型为 0x00（TPK/TAK/TDK 诸）时，此项数据必需
	 * @return 灌装完成后返回密钥校验值（KCV）
	 * @throws SDKException
	 * @throws PINPADException
	 */
	public byte[] loadWorkKey(byte sbyKeyTypeThis, byte sbyidxKeyIndexThis,
			byte sbyUsage, byte sbyKeyAttr, byte[] sbyEncTPKKey,
			byte[] sbyxor) throws SDKException, PINPADException {
		// Command 0x1a 0x05 loads a working key; the seven-argument overload below sends the same
		// command with one more LLVAR field for the random factor.
		byte[] sndCmd = { 0x1a, 0x05 };
		byte km[] = null, out[] = null;
		int idx = 0;
		if (sbyEncTPKKey == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		// A null XOR value counts as length 0, but the buffer still reserves its two length bytes.
		int tmpLen = sbyxor == null ? 0 : sbyxor.length;
		// Size is key length + 5 (type, index, usage and the key's two length bytes) + 2 (XOR
		// length bytes) + XOR length + 1 (attribute); e.g. a 36-byte key and 4-byte XOR give
		// 36+5+2+4+1 = 48 bytes, exactly the fields written below.
		km = new byte[sbyEncTPKKey.length + 5 + 2 + tmpLen + 1];
		// Field order is type, index, usage, LLVAR key, attribute, LLVAR XOR; each
		// appendLLVARBuffer call returns the next free index, which the following write continues
		// from.
		km[idx++] = sbyKeyTypeThis;
		km[idx++] = sbyidxKeyIndexThis;
		km[idx++] = sbyUsage;
		idx = appendLLVARBuffer(km, idx, sbyEncTPKKey);
		km[idx++] = sbyKeyAttr;
		idx = appendLLVARBuffer(km, idx, sbyxor);

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				10000, 0);
		// Only the first entry of TERMINAL_CMD_RSP_CODE_OK counts as success; any other return
		// code is thrown as an SDKException carrying that code.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		// Byte 0 of the response is the PIN pad status; a nonzero value is thrown as a
		// PINPADException whose message is that single byte in hex.
		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		// The KCV width depends on the high nibble of the key type, not on the index: any bit of
		// 0xf0 set (e.g. type 0x10) gives a 16-byte KCV and needs at least 17 response bytes,
		// while types 0x00 to 0x0F give 8 bytes and need at least 9.
		if ((0xf0 & sbyKeyTypeThis) != 0) {
			if (out.length < 17)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 16;
		} else {
			if (out.length < 9)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 8;
		}
		// The KCV is copied from the bytes just after the status byte; any trailing bytes beyond
		// the chosen width are ignored.
		byte[] tmpKcv = new byte[idx];
		System.arraycopy(out, 1, tmpKcv, 0, tmpKcv.length);
		return tmpKcv;
	}

	/**
	 * 灌装主密钥
	 * 
	 * @param sntsKeyTypeThis
	 *            密钥类型：0被保护密钥1保护密钥
	 * @param sbyidxKeyIndexThis
	 *            密钥索引：0x90~0x9F下载保护密钥0x50~0x5F生成非对称密钥对私钥
	 * @param sbyUsage
	 *            普通密钥用途：(bit)0:脱机交易1:不支持脱机交易(bit)1-2:点穴算法验证方式(bit)3-4:点穴算法点穴方式(bit)5:0
	 *            国际标准1 国密标准(bit)6-7:0:TMK/TPK；1:TDK；2:TAK;3:密钥加密密钥
	 *            保护密钥用途：bit4：0：数字签名密钥 1：数据密钥
	 * @param bProtected
	 *            普通密钥灌装方式:（是否建立在已有的保护密钥之上） true：是 false：否
	 * @param sntsKeyAttrThisOrAlgId
	 *            被保护密钥属性：byKeyAttr，各厂商自定义 保护密钥算法标识：byAlgId，
	 *            3-TripleDES,4-AES128,5-AES196,6-AES256
	 * @param sbyEncMasterKey
	 *            密钥密文：通过公钥加密，公钥密钥索引为保护密钥索引减 0x40 被保护的主密钥作为密文密钥使用 TLV，Tag 为 0xD1,
	 *            密钥材料为：长度（2byte）+密钥 例：TPK 灌装时，0x0010+TPK 密文 + KCV 校验值：本卡公钥需要签名
	 *            灌装完成后，校验值为空。
	 * @param sbySignData
	 *            签名数据：灌装时需要字段（保护密钥用途:数字签名密钥）
	 *            密文灌装时，使用此字段作为签名内容验证签名使用灌装完成后，返回签名的数字签名
	 * @return 灌装完成后返回密钥校验值（KCV）
	 * @throws SDKException
	 * @throws PINPADException
	 */
	public byte[] loadMasterKey(byte sntsKeyTypeThis, byte sbyidxKeyIndexThis,
			byte sbyUsage, boolean bProtected, int sntsKeyAttrThisOrAlgId,
			byte[] sbyEncMasterKey, byte[] sbySignData) throws SDKException,
			PINPADException {
		// Command 0x1a 0x02 loads a master or protecting key; the eight-argument overload below
		// appends an LLVAR random factor.
		byte[] sndCmd = { 0x1a, 0x02 };
		byte km[] = null, out[] = null;
		byte[] tmpLen = null;
		int idx = 0;
		if (sbyEncMasterKey == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		int tmp = sbySignData == null ? 0 : sbySignData.length;
		// Size is key length + 7 (five header bytes and the key's two length bytes) + 2 (signature
		// length bytes) + signature length; e.g. a 20-byte key with no signature gives 29 bytes.
		km = new byte[sbyEncMasterKey.length + 7 + 2 + tmp];
		km[idx++] = sntsKeyTypeThis;
		km[idx++] = sbyidxKeyIndexThis;
		km[idx++] = sbyUsage;
		// The protected flag goes out as byte 1 for true and 0 for false.
		km[idx++] = (byte) (bProtected ? 1 : 0);
		// The cast keeps only the low byte of the int, so e.g. 0x103 is sent as 0x03 while the KCV
		// width check below still compares the full int.
		km[idx++] = (byte) sntsKeyAttrThisOrAlgId;
		// The key's two length bytes are written directly from len2LLVAR, followed by the key
		// bytes, and idx is advanced past them by hand before the signature field.
		tmpLen = LengthUtil.len2LLVAR(sbyEncMasterKey.length);
		km[idx++] = tmpLen[0];
		km[idx++] = tmpLen[1];
		System.arraycopy(sbyEncMasterKey, 0, km, idx, sbyEncMasterKey.length);
		idx += sbyEncMasterKey.length;
		idx = appendLLVARBuffer(km, idx, sbySignData);
		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();
		// Nonzero status byte is reported in hex as a PINPADException before the KCV is read.
		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));

		// 不论那种密钥,返回值都包含了数据及校验值
		if (sntsKeyAttrThisOrAlgId == 3 || sntsKeyAttrThisOrAlgId == 4
				|| sntsKeyAttrThisOrAlgId == 5 || sntsKeyAttrThisOrAlgId == 6) {
			// Only values 3, 4, 5 and 6 take this 16-byte branch and need at least 17 response
			// bytes; any other value, such as a vendor attribute of 0, expects an 8-byte KCV and
			// at least 9 bytes.
			if (out.length < 17)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 16;
		} else {
			if (out.length < 9)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 8;
		}
		byte[] tmpKcv = new byte[idx];
		System.arraycopy(out, 1, tmpKcv, 0, tmpKcv.length);
		return tmpKcv;
	}

	/**
	 * 灌装工作密钥（只支持TPK/TAK/TDK）
	 * 
	 * @param sbyKeyTypeThis
	 *            密钥类型：0 保护密钥(保护密钥类型只能使用TMK) 1 工作密钥
	 * @param sbyidxKeyIndexThis
	 *            密钥索引： 0x00-0x0F：磁条/联机交易PIN密钥 0x10-0x1F：脱机密文交易密钥 当密钥类型为1保护密钥且为下载密钥时使用：
	 *            0x90-0x9F：下载保护密钥
	 * @param sbyUsage
	 *            密钥用途：(bit) 0: 脱机交易 1:不支持脱机交易 (bit) 1-2:点穴算法验证方式 (bit) 3-4:点穴算法点穴方式 (bit)
	 *            5: 0 国际标准 1 国密标准 (bit) 6-7: 0: TMK/TPK; 1: TDK; 2: TAK
	 * @param sbyKeyAttr
	 *            密钥属性 各厂商自定义
	 * @param sbyEncTPKKey
	 *            密钥内容（不能为空） LMK 加密时数组长度是 36×2 位，4 字节随机因子+16
	 *            字节密钥+16 字节密钥校验值；TPK 加密时数组长度是 36×2 位，16 字节密钥+16 字节密钥校验值
	 * @param sbyxor
	 *            随机因子异或值 密钥类型为 0x00（TPK/TAK/TDK 诸）时，此项数据必需
	 * @param sbyEncRandomKeyPre
	 *            （加密可选）随机因子 在密钥类型为 0x00（TPK/TAK/TDK 诸）时，此项数据必需
	 * @return 灌装完成后返回密钥校验值（KCV）
	 * @throws SDKException
	 * @throws PINPADException
	 */
	public byte[] loadWorkKey(byte sbyKeyTypeThis, byte sbyidxKeyIndexThis,
			byte sbyUsage, byte sbyKeyAttr, byte[] sbyEncTPKKey, byte[] sbyxor,
			byte[] sbyEncRandomKeyPre) throws SDKException, PINPADException {
		// Same command and response handling as the six-argument loadWorkKey, with the random
		// factor added as a final LLVAR field.
		byte[] sndCmd = { 0x1a, 0x05 };
		byte km[] = null, out[] = null;
		int idx = 0;
		if (sbyEncTPKKey == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		int tmpLen = sbyxor == null ? 0 : sbyxor.length;
		// A null random factor, like a null XOR value, contributes length 0 but still two reserved
		// length bytes.
		int tmpLen2 = sbyEncRandomKeyPre == null ? 0
				: sbyEncRandomKeyPre.length;
		// Example: a 36-byte key, 4-byte XOR and 4-byte random factor give 36+5+1+2+4+2+4 = 54
		// bytes, matching 3 header bytes, LLVAR key (38), attribute, LLVAR XOR (6) and LLVAR
		// random factor (6).
		km = new byte[sbyEncTPKKey.length + 5 + 1 + 2 + tmpLen + 2 + tmpLen2];
		km[idx++] = sbyKeyTypeThis;
		km[idx++] = sbyidxKeyIndexThis;
		km[idx++] = sbyUsage;
		idx = appendLLVARBuffer(km, idx, sbyEncTPKKey);
		km[idx++] = sbyKeyAttr;
		idx = appendLLVARBuffer(km, idx, sbyxor);
		// The random factor must follow the XOR field; the terminal reads the fields positionally.
		idx = appendLLVARBuffer(km, idx, sbyEncRandomKeyPre);
		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		// Same rule as the first overload: a key type with any high-nibble bit set returns a
		// 16-byte KCV, otherwise 8 bytes.
		if ((0xf0 & sbyKeyTypeThis) != 0) {
			if (out.length < 17)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 16;
		} else {
			if (out.length < 9)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 8;
		}
		byte[] tmpKcv = new byte[idx];
		System.arraycopy(out, 1, tmpKcv, 0, tmpKcv.length);
		return tmpKcv;
	}

	/**
	 * 灌装主密钥
	 * 
	 * @param sntsKeyTypeThis
	 *            密钥类型：0被保护密钥 1保护密钥
	 * @param sbyidxKeyIndexThis
	 *            0x00-0x0F:保护密钥索引 (保护密钥类型只能使用TMK密钥)
	 * @param sbyUsage
	 *            普通密钥用途：(bit) 0:脱机交易 1:不支持脱机交易 (bit) 1-2:点穴算法验证方式 (bit)
	 *            3-4:点穴算法点穴方式 (bit) 5:0 国际标准 1 国密标准 (bit) 6-7:0:TMK/TPK; 1:TDK;
	 *            2:TAK;3:密钥加密密钥 保护密钥用途：bit4：0：数字签名密钥 1：数据密钥
	 * @param bProtected
	 *            普通密钥灌装方式:（是否建立在已有的保护密钥之上） true：是 false：否
	 * @param sntsKeyAttrThisOrAlgId
	 *            被保护密钥属性：byKeyAttr，各厂商自定义 保护密钥算法标识：byAlgId，
	 *            3-TripleDES,4-AES128,5-AES196,6-AES256
	 * @param sbyEncMasterKey
	 *            密钥密文：通过公钥加密，公钥密钥索引为保护密钥索引减 0x40 被保护的主密钥作为密文密钥使用 TLV，Tag 为 0xD1,
	 *            密钥材料为：长度（2byte）+密钥 例：TPK 灌装时，0x0010+TPK 密文 + KCV 校验值：本卡公钥需要签名
	 *            灌装完成后，校验值为空。
	 * @param sbySignData
	 *            签名数据：灌装时需要字段（保护密钥用途:数字签名密钥）
	 *            密文灌装时，使用此字段作为签名内容验证签名使用灌装完成后，返回签名的数字签名
	 * @param sbyEncRandomKeyPre
	 *            （加密可选）随机因子 在密钥类型为 0x00（TPK/TAK/TDK 诸）时，此项数据必需
	 * @return 灌装完成后返回密钥校验值（KCV）
	 * @throws SDKException
	 * @throws PINPADException
	 */
	public byte[] loadMasterKey(byte sntsKeyTypeThis, byte sbyidxKeyIndexThis,
			byte sbyUsage, boolean bProtected, int sntsKeyAttrThisOrAlgId,
			byte[] sbyEncMasterKey, byte[] sbySignData, byte[] sbyEncRandomKeyPre)
			throws SDKException, PINPADException {
		// Same command as the seven-argument loadMasterKey, with an extra LLVAR random factor
		// after the signature.
		byte[] sndCmd = { 0x1a, 0x02 };
		byte km[] = null, out[] = null;
		byte[] tmpLen = null;
		int idx = 0;
		if (sbyEncMasterKey == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		int tmp = sbySignData == null ? 0 : sbySignData.length;
		int tmpLen2 = sbyEncRandomKeyPre == null ? 0
				: sbyEncRandomKeyPre.length;
		// Example: a 20-byte key, no signature and a 4-byte random factor give 20+7+2+0+2+4 = 35
		// bytes.
		km = new byte[sbyEncMasterKey.length + 7 + 2 + tmp + 2 + tmpLen2];
		km[idx++] = sntsKeyTypeThis;
		km[idx++] = sbyidxKeyIndexThis;
		km[idx++] = sbyUsage;
		km[idx++] = (byte) (bProtected ? 1 : 0);
		km[idx++] = (byte) sntsKeyAttrThisOrAlgId;
		tmpLen = LengthUtil.len2LLVAR(sbyEncMasterKey.length);

		km[idx++] = tmpLen[0];
		km[idx++] = tmpLen[1];
		System.arraycopy(sbyEncMasterKey, 0, km, idx, sbyEncMasterKey.length);
		idx += sbyEncMasterKey.length;
		idx = appendLLVARBuffer(km, idx, sbySignData);
		// Appended after the signature so the earlier fields keep the positions used by the
		// shorter overload.
		idx = appendLLVARBuffer(km, idx, sbyEncRandomKeyPre);
		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();
		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));

		// 不论那种密钥,返回值都包含了数据及校验值
		if (sntsKeyAttrThisOrAlgId == 3 || sntsKeyAttrThisOrAlgId == 4
				|| sntsKeyAttrThisOrAlgId == 5 || sntsKeyAttrThisOrAlgId == 6) {
			// As in the other overload, only values 3 to 6 lead to the 16-byte KCV; every other
			// value yields 8 bytes.
			if (out.length < 17)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 16;
		} else {
			if (out.length < 9)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 8;
		}
		byte[] tmpKcv = new byte[idx];
		System.arraycopy(out, 1, tmpKcv, 0, tmpKcv.length);
		return tmpKcv;
	}

	/**
	 * 计算MAC
	 * 
	 * @param byChannel
	 *            通道：    0-密文密钥    1-明文密钥
	 * @param byIndex
	 *            密钥索引：    0x00-0x0F    磁条/联机交易PIN密钥    0x10-0x1F    脱机密文交易密钥
	 * @param byUsage
	 *            密钥用途：    (bit)0:脱机交易    1:不支持脱机交易    (bit)1-2:点穴算法验证方式    (bit)3-4:点穴算法点穴方式
	 *            (bit)5:     0 国际标准                         1 国密标准    (bit)6-7:     0: TMK/TPK;1: TDK;2: TAK
	 * @param byMACMode
	 *            保留
	 * @param sbyInData
	 *            以8的倍数补零进行运算
	 * @param sbyIVData
	 *            在使用明文方式计算mac时需要使用
	 * @param byMacType
	 *            0 CBC算法    1 ECB算法
	 * @param sbyXorData
	 *            明文计算异或数
	 * @param byDesType
	 *            0：DES算法  1：3DES算法
	 * @return MAC计算结果
	 * @throws SDKException
	 * @throws PINPADException
	 */
	public MACResult calculateMAC(byte byChannel, byte byIndex, byte byUsage,
			byte byMACMode, byte[] sbyInData, byte[] sbyIVData, byte byMacType,
			byte[] sbyXorData, byte byDesType) throws SDKException,
			PINPADException {
		// Command 0x1a 0x04 computes a MAC over the input with the selected key.
		byte[] sndCmd = { 0x1a, 0x04 };
		byte km[] = null, out[] = null, tmp[] = null;
		byte tmpLen[] = null;
		if (sbyInData == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		else {
			// Input is zero-padded up to a multiple of 8: a 13-byte input has remainder 5 and
			// becomes 16 bytes ending in three zeros, while a 16-byte input is used unchanged.
			int tmpRem = sbyInData.length % 8;
			if (tmpRem != 0)
				tmp = new byte[sbyInData.length + (8 - tmpRem)];
			else
				tmp = sbyInData;
			// When no padding was needed tmp is the caller's array itself, so this copy writes the
			// data onto itself and leaves it as it was.
			System.arraycopy(sbyInData, 0, tmp, 0, sbyInData.length);
		}
		int iMacXor = sbyXorData == null ? 0 : sbyXorData.length;
		// The base size 17 covers 4 header bytes, 2 data length bytes, an 8-byte IV, the MAC type
		// byte and 2 XOR length bytes; the final +1 is the DES type byte.
		km = new byte[17 + tmp.length + iMacXor + 1];
		// Because && binds tighter than ||, the version test applies only to type 1: type 1 with
		// version 0x7B or above, or types 4, 5, 6, 7 and 8 take the 16-byte IV branch; type 1 with
		// version 0x7A or below and any other type use 8 bytes.
		DeviceModel mDeviceModel = TerminalCommand2.getInstance()
				.getDeviceModel();
		// 这些机型使用16字节IV
		if (mDeviceModel.getType() == 1
				&& mDeviceModel.getVersion() > 0x7A
				|| mDeviceModel.getType() == 4
				|| mDeviceModel.getType() == 7
				|| mDeviceModel.getType() == 8
				|| mDeviceModel.getType() == 5
				|| mDeviceModel.getType() == 6) {
			// Eight more bytes are reserved so the 16-byte IV fits.
			km = new byte[17 + 8 + tmp.length + iMacXor + 1];
			// IV补0至16字节
			byte[] bytDatIV = new byte[16];
			// The IV is zero-filled to the chosen width; a null IV, or one longer than the width,
			// leaves the field all zeros.
			if (sbyIVData != null && sbyIVData.length <= 16)
				System.arraycopy(sbyIVData, 0, bytDatIV, 0, sbyIVData.length);
			sbyIVData = bytDatIV;
		} else {
			byte[] bytDatIV = new byte[8];
			if (sbyIVData != null && sbyIVData.length <= 8)
				System.arraycopy(sbyIVData, 0, bytDatIV, 0, sbyIVData.length);
			sbyIVData = bytDatIV;
		}
		// Fixed offsets: channel, index, usage and mode at 0 to 3, the padded data's two length
		// bytes at 4 and 5, the data from offset 6.
		km[0] = byChannel;
		km[1] = byIndex;
		km[2] = byUsage;
		km[3] = byMACMode;
		tmpLen = LengthUtil.len2LLVAR(tmp.length);
		km[4] = tmpLen[0];
		km[5] = tmpLen[1];
		System.arraycopy(tmp, 0, km, 6, tmp.length);
		int idx = tmp.length + 6;
		// The IV is written at its fixed width with no length prefix, so the terminal must know
		// the width from the device model.
		idx = appandFIXEDBuffer(km, idx, sbyIVData);
		km[idx++] = byMacType;
		idx = appendLLVARBuffer(km, idx, sbyXorData);
		km[idx++] = byDesType;
		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		
		// The MAC is 16 bytes when the MAC type is 2, or when usage is 6 together with MAC type 3;
		// otherwise 8 bytes, taken right after the status byte and returned as hex text (8 bytes
		// give 16 characters).
		MACResult mMacResult = new MACResult();
		// 长度跟加密模式有关
		int iMacLen = 8;
		if (byMacType == 2
				|| byUsage == 6 && byMacType == 3) {
			iMacLen = 16;
		}
		tmp = new byte[iMacLen];
		System.arraycopy(out, 1, tmp, 0, tmp.length);
		mMacResult.setMAC(StringUtil.byte2HexStr(tmp));
		return mMacResult;
	}

	/**
	 * PIN密钥密文输出: 口令输入成功后，把PIN加密送PINKEY密钥区，返回的加密PIN数据将是PINKEY密钥区里面密钥密文
	 * PIN明文输出: 口令输入成功后，把PIN加密密文以HEX字符形式显示在输入的字段上，返回的加密PIN数据将是PINKEY密钥区里面密钥密文
	 * 
	 * @param sntsKeyTypeThisIn
	 *            0: 工作密钥，1：主密钥，2：BDK，3：PEK
	 * @param sbyWorkKeyIdx
	 *            当密钥类型为0时使用工作密钥索引，当密钥类型为2，PEK指定BDK的索引，当前为3DES
	 * @param sntsPinTypeThis
	 *            3 密码显示 4 密文输出 5 明文输出 6 明文输入 7 密文输入
	 * @param sbyPinaccount
	 *            为格式3,4,5,6,7可选数据参与加密,PIN块密钥，长度固定为20个字节
	 * @param sbyPinExValue
	 *            未定义未测试 各厂商自定义
	 * @param sbyEncTPKKey
	 *            密钥数据
	 * @param sbyPinLengthThis
	 *            屏蔽输入的键值的长度，为0表示不限制
	 * @return PIN密文和KSN
	 * @throws SDKException
	 * @throws PINPADException
	 */
	public String[] encryptPIN(byte sntsKeyTypeThisIn, byte sbyWorkKeyIdx,
			byte sntsPinTypeThis, byte[] sbyPinaccount, String sbyPinExValue,
			byte[] sbyEncTPKKey, byte sbyPinLengthThis) throws SDKException,
			PINPADException {
		// Command 0x1a 0x1a runs PIN entry on the pad and returns the encrypted PIN block and a
		// KSN.
		byte[] sndCmd = { 0x1a, 0x1a };
		byte km[] = null, out[] = null;
		byte[] tmp = null;
		// Because && binds tighter than ||, a null extra value always throws, while an empty one
		// throws only when the work key index is none of 4, 5, 7 or 8.
		if (sbyPinExValue == null || sbyPinExValue.length() <= 0
				&& sbyWorkKeyIdx != 4 && sbyWorkKeyIdx != 5
				&& sbyWorkKeyIdx != 7 && sbyWorkKeyIdx != 8) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		// The extra value is encoded as GBK bytes before being placed in an LLVAR field.
		tmp = StringUtil.str2bytesGBK(sbyPinExValue);
		int tmpLen = sbyEncTPKKey == null ? 0 : sbyEncTPKKey.length;
		// Size is 3 header bytes + a 20-byte account field + LLVAR extra value + LLVAR key + 1 PIN
		// length byte; e.g. a 2-byte extra value and no key give 3+20+4+2+1 = 30.
		km = new byte[3 + 20 + 2 + tmp.length + 2 + tmpLen + 1];
		km[0] = sntsKeyTypeThisIn;
		km[1] = sbyWorkKeyIdx;
		km[2] = sntsPinTypeThis;
		// The account field is always 20 bytes preset to 0xFF; a 16-byte account fills the first
		// 16 and leaves 4 bytes of 0xFF, and a null or longer account leaves all 20 as 0xFF.
		byte account[] = new byte[20];
		Arrays.fill(account, (byte) 0xff);
		if (sbyPinaccount != null && sbyPinaccount.length <= 20)
			System.arraycopy(sbyPinaccount, 0, account, 0, sbyPinaccount.length);
		System.arraycopy(account, 0, km, 3, 20);
		int idx = 20 + 3;
		idx = appendLLVARBuffer(km, idx, tmp);
		idx = appendLLVARBuffer(km, idx, sbyEncTPKKey);
		km[idx++] = sbyPinLengthThis;

		// This command uses a 1000 timeout, shorter than the other commands here.
		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		// The PIN block is the LLVAR field starting after the status byte; the KSN is a fixed
		// 10-byte field starting at the index where the PIN field ends. Both are returned as hex
		// text in that order.
		BufferSlice pinBS = getLLVARBuffer(out, 1);
		BufferSlice ksnBS = getFIXBuffer(out, 10, pinBS.endIndex);
		String[] tmpStr = { StringUtil.byte2HexStr(pinBS.data),
				StringUtil.byte2HexStr(ksnBS.data) };
		return tmpStr;
	}

	/**
	 * 加载PIN，MAC，TD，EMV的明文密钥
	 * 
	 * @param sntsKeyTypeThisIn
	 *            密钥类型：PIN、MAC、TD或EMV
	 * @param sbyEncTPKKey
	 *            明文密钥数据内容等于PINKEY ，MACKEY ，TBKEY，EMVKEY
	 * @return 成功返回true
	 */
	public boolean loadPlainDesKey(byte sntsKeyTypeThisIn, byte[] sbyEncTPKKey)
			throws SDKException, PINPADException {
		// Command 0x1a 0x1b loads a plain key of the given type.
		byte[] sndCmd = { 0x1a, 0x1b };
		byte km[] = null, out[] = null;

		if (sbyEncTPKKey == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		// Payload is the type byte followed by the key as an LLVAR field; the returned end index
		// is not needed since nothing follows.
		km = new byte[1 + 2 + sbyEncTPKKey.length];
		km[0] = sntsKeyTypeThisIn;
		appendLLVARBuffer(km, 1, sbyEncTPKKey);

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		// Always true when it returns; every failure is reported by an exception instead.
		return true;
	}

	/**
	 * 计算密钥的KCV
	 * 
	 * @param sntsKeyTypeThis
	 *            受保护类
	 * @param sbyidxKeyIndexThis
	 *            密钥索引
	 * @return 密钥校验值，索引17~19时16字节，否则8字节
	 */
	public byte[] calculateWKeyKCV(byte sntsKeyTypeThis, byte sbyidxKeyIndexThis)
			throws SDKException, PINPADException {
		// Command 0x1a 0x1c asks the pad for the check value of a stored key.
		byte[] sndCmd = { 0x1a, 0x1c };
		byte km[] = null, out[] = null;

		int idx = 0;
		km = new byte[2];
		km[idx++] = sntsKeyTypeThis;
		km[idx++] = sbyidxKeyIndexThis;

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		// Here the KCV width is chosen by the key index: indexes 17, 18 and 19 return 16 bytes (at
		// least 17 response bytes), every other index 8 bytes (at least 9).
		if (sbyidxKeyIndexThis == 17 || sbyidxKeyIndexThis == 18
				|| sbyidxKeyIndexThis == 19) {
			if (out.length < 17)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 16;
		} else {
			if (out.length < 9)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
			idx = 8;
		}
		byte[] tmpKcv = new byte[idx];
		System.arraycopy(out, 1, tmpKcv, 0, tmpKcv.length);
		return tmpKcv;
	}

	/**
	 * DES运算或者BASE64编码
	 * 
	 * @param byAlgorithm
	 *            算法标识
	 * @param byKeyType
	 *            密钥类型
	 * @param byKeyIdx
	 *            密钥索引
	 * @param byKeyVarNo
	 *            密钥版本
	 * @param sbyInData
	 *            输入数据 如果长度不是8的倍数，算法也会自动补零
	 * @return 输出数据为 输出的可能(8的倍数)密文 BASE64编码算法 byAlgorithm=2
	 * @throws PINPADException
	 */
	public byte[] DESComputation(byte byAlgorithm, byte byKeyType,
			byte byKeyIdx, byte byKeyVarNo, byte[] sbyInData)
			throws PINPADException, SDKException {
		// Command 0x1a 0x1d runs the computation selected by byAlgorithm on the input data.
		byte[] sndCmd = { 0x1a, 0x1d };
		byte km[] = null, out[] = null;
		int idx = 0;
		if (sbyInData == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		// Payload is 4 header bytes followed by the input as an LLVAR field; no padding is applied
		// here, unlike calculateMAC.
		km = new byte[4 + 2 + sbyInData.length];
		km[idx++] = byAlgorithm;
		km[idx++] = byKeyType;
		km[idx++] = byKeyIdx;
		km[idx++] = byKeyVarNo;
		idx = appendLLVARBuffer(km, idx, sbyInData);

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		// Result is the LLVAR field right after the status byte.
		return getLLVARBuffer(out, 1).data;
	}

	/**
	 * 使用工作主密钥（数据密钥区内）加密数据
	 * 
	 * @param byKeyType
	 *            密钥类型
	 * @param byKeyIdx
	 *            密钥索引
	 * @param byKeyVarNo
	 *            密钥编号
	 * @param byFillPackFlag
	 *            补包字符从00到FF，如果该字段为0则表示不进行补包处理 16进制字符串
	 *            如果指定补包字符，则当输入数据不满足8的整数倍时，会补上该字符到8的整数倍
	 * @param sbyEncPinCon
	 *            需要加密的数据
	 * @param sbyIVData
	 *            初始化向量数据 hex形式
	 * @param sbyXorData
	 *            参与异或运算的数据（可选）
	 * @return 加密后的数据
	 */
	public byte[] desEncByWKey(byte byKeyType, byte byKeyIdx, byte byKeyVarNo,
			byte byFillPackFlag, byte[] sbyEncPinCon, byte[] sbyIVData,
			byte[] sbyXorData) throws SDKException, PINPADException {
		// Command 0x1a 0x03 encrypts data with a stored working key.
		byte[] sndCmd = { 0x1a, 0x03 };
		byte km[] = null, out[] = null;
		int idx = 0;
		if (sbyEncPinCon == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		int xorDataLen = sbyXorData == null ? 0 : sbyXorData.length;
		// Base size 16 covers 4 header bytes, 2 data length bytes, an 8-byte IV and 2 XOR length
		// bytes; e.g. 10 data bytes and no XOR give 26 bytes, or 34 with a 16-byte IV.
		km = new byte[16 + sbyEncPinCon.length + xorDataLen];
		DeviceModel mDeviceModel = TerminalCommand2.getInstance().getDeviceModel();
		// 这些机型使用16字节IV
		if (mDeviceModel.getType()==1 && mDeviceModel.getVersion()>0x7A
				||mDeviceModel.getType()==4
				|| mDeviceModel.getType() == 7
				|| mDeviceModel.getType() == 8
				|| mDeviceModel.getType()==6 ) {
			km = new byte[24+sbyEncPinCon.length+xorDataLen]; 
			// IV补0至16字节
			byte[] bytDatIV = new byte[(byte)16];
			if (sbyIVData != null && sbyIVData.length <= 16)
				System.arraycopy(sbyIVData, 0, bytDatIV, 0, sbyIVData.length);
			sbyIVData = bytDatIV;
		}else{
			byte[] bytDatIV = new byte[8];
			if (sbyIVData != null && sbyIVData.length <= 8)
				System.arraycopy(sbyIVData, 0, bytDatIV, 0, sbyIVData.length);
			sbyIVData = bytDatIV;
		}
		
		// Field order is key type, index, key version, fill character, LLVAR data, fixed IV, LLVAR
		// XOR.
		km[idx++] = byKeyType;
		km[idx++] = byKeyIdx;
		km[idx++] = byKeyVarNo;
		km[idx++] = byFillPackFlag;

		idx = appendLLVARBuffer(km, idx, sbyEncPinCon);
		idx = appandFIXEDBuffer(km, idx, sbyIVData);
		idx = appendLLVARBuffer(km, idx, sbyXorData);

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());

		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		// Result is the LLVAR field after the status byte.
		return getLLVARBuffer(out, 1).data;
	}

	/**
	 * 使用工作主密钥（数据密钥区内）加密数据，返回终端原始应答
	 * 
	 * @param byKeyType
	 *            密钥类型
	 * @param byKeyIdx
	 *            密钥索引
	 * @param byKeyVarNo
	 *            密钥编号
	 * @param byFillPackFlag
	 *            补包字符从00到FF，如果该字段为0则表示不进行补包处理 16进制字符串
	 *            如果指定补包字符，则当输入数据不满足8的整数倍时，会补上该字符到8的整数倍
	 * @param sbyEncPinCon
	 *            需要加密的数据
	 * @param sbyIVData
	 *            初始化向量数据 hex形式
	 * @param sbyXorData
	 *            参与异或运算的数据（可选）
	 * @return 终端应答
	 */
	public TransferResponse desEncByWKeyResult(byte byKeyType, byte byKeyIdx,
			byte byKeyVarNo, byte byFillPackFlag, byte[] sbyEncPinCon,
			byte[] sbyIVData, byte[] sbyXorData) throws SDKException,
			PINPADException {
		// Builds the same 0x1a 0x03 request as desEncByWKey but hands back the raw response.
		byte[] sndCmd = { 0x1a, 0x03 };
		byte km[] = null;
		int idx = 0;
		if (sbyEncPinCon == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		int xorDataLen = sbyXorData == null ? 0 : sbyXorData.length;
		// Same base size as desEncByWKey, replaced below when the IV is 16 bytes.
		km = new byte[16 + sbyEncPinCon.length + xorDataLen];
		
		DeviceModel mDeviceModel = TerminalCommand2.getInstance().getDeviceModel();
		// 这些机型使用8字节IV
		if (mDeviceModel.getType()==1 && mDeviceModel.getVersion()<=0x7A
				|| mDeviceModel.getType()==3){
			byte[] bytDatIV = new byte[8];
			if (sbyIVData != null && sbyIVData.length <= 8)
				System.arraycopy(sbyIVData, 0, bytDatIV, 0, sbyIVData.length);
			sbyIVData = bytDatIV;
		}else{
			km = new byte[24+sbyEncPinCon.length+xorDataLen];
			// IV补0至16字节
			byte[] bytDatIV = new byte[(byte)16];
			if (sbyIVData != null && sbyIVData.length <= 16)
				System.arraycopy(sbyIVData, 0, bytDatIV, 0, sbyIVData.length);
			sbyIVData = bytDatIV;
		}

		km[idx++] = byKeyType;
		km[idx++] = byKeyIdx;
		km[idx++] = byKeyVarNo;
		km[idx++] = byFillPackFlag;

		idx = appendLLVARBuffer(km, idx, sbyEncPinCon);
		idx = appandFIXEDBuffer(km, idx, sbyIVData);
		idx = appendLLVARBuffer(km, idx, sbyXorData);

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		// Neither the return code nor the status byte is checked; the caller must inspect the
		// response.
		return tr;
	}

	/**
	 * 删除主密钥
	 * 
	 * @param sntsKeyTypeThis
	 *            密钥类型
	 * @param sbyidxKeyIndexThis
	 *            密钥索引
	 * @return 成功返回true
	 */
	public boolean deleteMasterKey(byte sntsKeyTypeThis, byte sbyidxKeyIndexThis)
			throws PINPADException, SDKException {
		// Command 0x1a 0x1e deletes the key at the given type and index.
		byte[] sndCmd = { 0x1a, 0x1e };
		byte km[] = null, out[] = null;

		int idx = 0;
		km = new byte[2];
		km[idx++] = sntsKeyTypeThis;
		km[idx++] = sbyidxKeyIndexThis;

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		// True is the only return value; failures throw.
		return true;
	}

	/**
	 * 按密钥分区格式化密钥区
	 * 
	 * @return 成功返回true
	 */
	public boolean formatKeyArea() throws PINPADException, SDKException {
		// Command 0x1a 0x1f formats the key area and sends no payload.
		byte[] sndCmd = { 0x1a, 0x1f };
		byte km[] = null;
		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		// Only the return code is checked; the response's status byte is not read.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		return true;
	}

	/**
	 * 获取密码键盘模块产生的随机数
	 * 
	 * @param byRandomLen
	 *            随机数长度（0~255）
	 * @return 随机数
	 */
	public byte[] getRandom(int byRandomLen) throws SDKException {
		// The range check keeps the length within one unsigned byte; e.g. 200 is stored as the
		// Java byte -56, which is 0xC8 on the wire.
		if (byRandomLen < 0 || byRandomLen > 255)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		byte[] sndCmd = { 0x1a, 0x2a };
		byte km[] = { (byte) byRandomLen }, out[] = null;
		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();
		// The random bytes are parsed as an LLVAR field from offset 0, with no status byte
		// expected and no return-code-free path.
		return getLLVARBuffer(out, 0).data;
	}

	/**
	 * 灌装KEK明文密钥
	 * 
	 * @param sntsKeyTypeThisIn
	 *            密钥类型
	 * @param sbyIndex
	 *            密钥索引
	 * @param sbyKCV
	 *            校验值，长度必须为3
	 * @param sbyEncTPKKey
	 *            密钥密文
	 * @return 成功返回true
	 */
	public boolean loadKEK(byte sntsKeyTypeThisIn, byte sbyIndex, byte[] sbyKCV,
			byte[] sbyEncTPKKey) throws PINPADException, SDKException {
		// Command 0x1a 0x19 loads a key-encrypting key.
		byte[] sndCmd = { 0x1a, 0x19 };
		byte km[] = null, out[] = null;

		// The base 4 covers the type byte, the index byte and the key's two length bytes; the KCV
		// adds 3 bytes with no length prefix.
		int tmpLen = 4;
		if (sbyKCV != null) {
			// A KCV must be exactly 3 bytes when given; e.g. 3 KCV bytes and a 16-byte key give a
			// 23-byte payload.
			if (sbyKCV.length != 3)
				throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
			tmpLen += sbyKCV.length;
		}
		if (sbyEncTPKKey != null)
			tmpLen += sbyEncTPKKey.length;

		km = new byte[tmpLen];
		km[0] = sntsKeyTypeThisIn;
		km[1] = sbyIndex;
		// The KCV is written as a fixed field from offset 2, and the index returned by that write
		// is where the key's LLVAR field starts.
		appendLLVARBuffer(km, appandFIXEDBuffer(km, 2, sbyKCV),
				sbyEncTPKKey);

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		if (out[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { out[0] }));
		return true;
	}

	/**
	 * 触屏密码键盘功能
	 * 
	 * @param byMode
	 *            0x00:加密原始串(用供应商密钥加密)
	 * @param bySwitch
	 *            开关
	 * @param bySdkMode
	 *            输入原始的数据（Usage=00,HEX格式）
	 * @return 终端返回的数据
	 */
	public byte[] touchScreenPinpad(byte byMode, byte bySwitch, byte[] bySdkMode)
			throws SDKException {
		// Command 0x1a 0x2c drives the touch-screen PIN pad.
		byte[] sndCmd = { 0x1a, 0x2c };
		byte km[] = null, out[] = null;

		// bySdkMode is read for its length, so passing null raises a NullPointerException here.
		km = new byte[2 + bySdkMode.length + 2];
		km[0] = byMode;
		km[1] = bySwitch;
		appendLLVARBuffer(km, 2, bySdkMode);

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, km,
				10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getReturnCode()))
			throw new SDKException(tr.getReturnCode());
		out = tr.getResponseData();

		// Unlike the other methods, a nonzero status is thrown as an SDKException holding the byte
		// in signed decimal text, e.g. 0x81 gives "-127".
		if (out[0] != 0)
			throw new SDKException(out[0] + "");
		// The status byte is stripped into a new array, so the LLVAR result is read from offset 0
		// of the remainder.
		byte bytData[] = new byte[out.length - 1];
		System.arraycopy(out, 1, bytData, 0, bytData.length);
		return getLLVARBuffer(bytData, 0).data;
	}

	/**
	 * 获取触屏的状态
	 * 
	 * @return 0000：未连接 0001：已连接 0002：繁忙中
	 */
	public byte[] getTouchScreenState() throws SDKException {
		// Command 0x1a 0x2d with no payload; the response data is returned as is, without checking
		// the return code or a status byte.
		byte[] sndCmd = { 0x1a, 0x2d };
		byte[] out = null;

		TransferResponse tr = Transfer.getInstance().translate(sndCmd, null,
				10000, 0);
		out = tr.getResponseData();
		return out;
	}

	/**
	 * 初始化触屏显示数据
	 * 
	 * @param flag
	 *            为0时必须传入bySDKType
	 * @param bySDKType
	 *            指定触屏提供业务逻辑
	 * @param x
	 *            主机分辨率x
	 * @param y
	 *            主机分辨率y
	 * @throws SDKException
	 *             参数错误
	 */
	public boolean switchTouchScreen(byte flag, byte[] bySDKType, byte x, byte y)
			throws SDKException {
		// Command 0x1a 0x2e sets up the touch-screen display.
		byte[] sndCmd = { 0x1a, 0x2e };

		byte[] km = null; String tr = null;
		// Flag 0 requires an SDK type; for other flags it may be null.
		if (flag == 0) {
			if (bySDKType == null)
				throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int length = bySDKType == null ? 0 : bySDKType.length;
		// Layout: flag, optional LLVAR SDK type, x, y. Without an SDK type a zero length field is
		// written, so x and y follow it.
		km = new byte[5 + length];

		// Writing starts at offset 1, just after the flag byte.
		int i = 1;
		km[0] = flag;
		if (bySDKType != null)
			i = appendLLVARBuffer(km, i, bySDKType);
		else
			i += 2;
		// Example: a 3-byte SDK type gives an 8-byte buffer with the flag at 0, length at 1 to 2,
		// type at 3 to 5, x at 6 and y at 7; without a type the buffer is 5 bytes and x, y land at
		// 3 and 4.
		km[i++] = x;
		km[i] = y;

		TransferResponse tr2 = Transfer.getInstance().translate(sndCmd, km,
				10000, 0);
		tr = tr2.getReturnCode();

		// A non-OK return code yields false rather than an exception; the response status byte is
		// not examined.
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr))
			return true;
		return false;
	}

	/**
	 * 触屏中断指令
	 * 
	 * @param flag
	 *            0或1
	 * @throws SDKException
	 *             参数错误
	 */
	public boolean switchInterruptTouchScreen(byte flag) throws SDKException {
		// Command 0x1a 0x2f interrupts the touch screen; only flags 0 and 1 are accepted.
		byte[] sndCmd = { 0x1a, 0x2f };

		byte[] km = null; String tr = null;
		if (!(flag == 0 || flag == 1)) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		km = new byte[1];
		km[0] = flag;

		TransferResponse tr2 = Transfer.getInstance().translate(sndCmd, km,
				10000, 0);
		tr = tr2.getReturnCode();

		// Returns false on any non-OK return code instead of throwing.
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr))
			return true;
		return false;
	}

	/**
	 * 灌装DUKPT密钥
	 * 
	 * @param keyType
	 *            0x00：密文密钥 0x01：明文密钥
	 * @param KeyIdx
	 *            密钥索引
	 * @param KeyVarNo
	 *            密钥用途：(bit)0:脱机交易1:不支持脱机交易(bit)1-2:点穴算法验证方式(bit)3-4:点穴算法点穴方式(bit)5:0
	 *            国际标准1 国密标准(bit)6-7:0:TMK/TPK；1:TDK；2:TAK
	 * @param byKsn
	 *            KSN
	 * @param byEncIPEK
	 *            密钥密文/明文
	 * @param byKCV
	 *            KCV
	 * @return 终端返回的数据
	 */
	public byte[] loadDukptKey(byte keyType, byte KeyIdx, byte KeyVarNo,
			byte[] byKsn, byte[] byEncIPEK, byte[] byKCV) throws SDKException,
			PINPADException {
		// Command 0x1a 0x17 loads a DUKPT key.
		byte[] sndCmd = { 0x1a, 0x17 };
		byte[] km = null, data = null; String tr = null;
		int i = 0;

		// KSN and IPEK are required; the KCV is optional.
		if (byEncIPEK == null || byKsn == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		// The KCV field always takes its two length bytes, plus the KCV itself when given.
		int iKCV = byKCV == null ? 2 : byKCV.length + 2;
		// The 3 covers type, index and KeyVarNo; e.g. a 10-byte KSN, 16-byte IPEK and 8-byte KCV
		// give 3+2+10+2+16+10 = 43 bytes.
		km = new byte[3 + 2 + byKsn.length + 2 + byEncIPEK.length + iKCV];
		km[i++] = keyType;
		km[i++] = KeyIdx;

		i = appendLLVARBuffer(km, i, byKsn);
		i = appendLLVARBuffer(km, i, byEncIPEK);
		// KeyVarNo is sent between the IPEK and the KCV, not with the leading type and index
		// bytes.
		km[i++] = KeyVarNo;
		i = appendLLVARBuffer(km, i, byKCV);

		TransferResponse tr2 = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		tr = tr2.getReturnCode();

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr))
			throw new SDKException(tr);
		data = tr2.getResponseData();

		if (data[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { data[0] }));

		// Returns the LLVAR field after the status byte.
		return getLLVARBuffer(data, 1).data;
	}

	/**
	 * 获得对应MKSK类型的当前KSN及剩余数量
	 * 
	 * @return 终端返回的数据
	 */
	public byte[] getCurrentukptKsn() throws SDKException, PINPADException {
		// Command 0x1a 0x31 with no payload; the reply after the status byte is returned as one
		// LLVAR field.
		byte[] sndCmd = { 0x1a, 0x31 };
		byte[] data = null; String tr = null;

		TransferResponse tr2 = Transfer.getInstance().translate(sndCmd, null,
				5000, 0);
		tr = tr2.getReturnCode();

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr))
			throw new SDKException(tr);
		data = tr2.getResponseData();

		if (data[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { data[0] }));

		return getLLVARBuffer(data, 1).data;
	}

	/**
	 * 根据密钥索引判断该keyIndex区域是否已经灌装过密钥
	 * 
	 * @param keyIdx
	 *            Dukpt分组号
	 * @return true：该分组存在密钥，可以使用该分组索引进行后续的加密操作,false：该分组不存在密钥,该分组索引不能用于后续加密操作
	 */
	public boolean isDukptKeyExist(byte keyIdx) throws SDKException,
			PINPADException {
		// Command 0x1a 0x33 checks one DUKPT key group.
		byte[] sndCmd = { 0x1a, 0x33 };
		byte[] km = null, data = null; String tr = null;

		km = new byte[1];
		km[0] = keyIdx;

		TransferResponse tr2 = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		tr = tr2.getReturnCode();

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr))
			throw new SDKException(tr);
		data = tr2.getResponseData();

		// The status byte is the answer rather than an error: 0 means a key exists and any nonzero
		// value means none, with no exception.
		if (data[0] != 0)
			return false;
		else
			return true;
	}

	/**
	 * 根据密钥索引删除密钥
	 * 
	 * @param keyIdx
	 *            Dukpt分组号
	 */
	public void delDukptKey(byte keyIdx) throws SDKException, PINPADException {
		// Command 0x1a 0x32 deletes the DUKPT key group; a nonzero status is thrown as a
		// PINPADException.
		byte[] sndCmd = { 0x1a, 0x32 };
		byte[] km = null, data = null; String tr = null;
		km = new byte[1];
		km[0] = keyIdx;

		TransferResponse tr2 = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		tr = tr2.getReturnCode();

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr))
			throw new SDKException(tr);
		data = tr2.getResponseData();

		if (data[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { data[0] }));
	}

	/**
	 * dukpt密文加密
	 * 
	 * @param byChannel
	 *            0x00-密文密钥 0x01-明文密钥
	 * @param KeyIdx
	 *            密钥索引
	 * @param KeyVarNo
	 *            密钥用途
	 * @param byFillPackFlag
	 *            补包字符
	 * @param byDukptIdx
	 *            组合方式：(bit)0: 运算密钥,0 加密 1 解密；(bit)0-1: 传入数据格式，0 明文 1 密文；(bit)2-3: 传出数据格式，0
	 *            明文 1 密文；
	 * @param byIn
	 *            加密数据
	 * @param byIV
	 *            向量
	 * @param byXor
	 *            异或
	 * @return 终端返回的数据
	 */
	public byte[] encryptByWKey(byte byChannel, byte KeyIdx, byte KeyVarNo,
			byte byFillPackFlag, byte byDukptIdx, byte[] byIn, byte[] byIV,
			byte[] byXor) throws SDKException, PINPADException {
		// Command 0x1a 0x34 runs a DUKPT encryption or decryption on the input.
		byte[] sndCmd = { 0x1a, 0x34 };
		byte[] km = null, data = null; String tr = null;
		int i = 0;

		if (byIn == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		int xorDataLen = byXor == null ? 0 : byXor.length;
		// The 17 covers 5 header bytes, 2 data length bytes, an 8-byte IV and 2 XOR length bytes;
		// the 16-byte IV case adds 8 more.
		km = new byte[17 + byIn.length + xorDataLen];
		// Same model list as desEncByWKey: type 1 above version 0x7A and types 4, 6, 7 and 8 use a
		// 16-byte IV, so type 5 uses 8 bytes.
		DeviceModel mDeviceModel = TerminalCommand2.getInstance().getDeviceModel();
		// 这些机型使用16字节IV
		if (mDeviceModel.getType()==1 && mDeviceModel.getVersion()>0x7A
				||mDeviceModel.getType()==4
				|| mDeviceModel.getType() == 7
				|| mDeviceModel.getType() == 8
				|| mDeviceModel.getType()==6 ) {
			km = new byte[17 + 8 + byIn.length + xorDataLen];
			// IV补0至16字节
			byte[] bytDatIV = new byte[16];
			if (byIV != null && byIV.length <= 16)
				System.arraycopy(byIV, 0, bytDatIV, 0, byIV.length);
			byIV = bytDatIV;
		}else{
			byte[] bytDatIV = new byte[8];
			if (byIV != null && byIV.length <= 8)
				System.arraycopy(byIV, 0, bytDatIV, 0, byIV.length);
			byIV = bytDatIV;
		}
		
		km[i++] = byChannel;
		km[i++] = KeyIdx;
		km[i++] = KeyVarNo;
		km[i++] = byFillPackFlag;
		// Unlike desEncByWKey, a fifth header byte carries the combination mode before the data
		// field.
		km[i++] = byDukptIdx;

		i = appendLLVARBuffer(km, i, byIn);
		i = appandFIXEDBuffer(km, i, byIV);
		i = appendLLVARBuffer(km, i, byXor);

		TransferResponse tr2 = Transfer.getInstance().translate(sndCmd, km,
				5000, 0);
		tr = tr2.getReturnCode();

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr))
			throw new SDKException(tr);
		data = tr2.getResponseData();

		if (data[0] != 0)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[] { data[0] }));

		// The result's LLVAR field is read at offset 11, past the status byte and the ten bytes
		// that follow it, which are not returned.
		return getLLVARBuffer(data, 11).data;
	}

}
