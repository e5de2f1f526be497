/*
 * Wraps a set of terminal commands: each public method builds a two-byte command code and an
 * optional payload, sends it through the Transfer singleton, and usually accepts the reply only
 * when its response code equals TERMINAL_CMD_RSP_CODE_OK[0], otherwise throwing SDKException or
 * returning null, false or an empty string. Replies are decoded by hand from fixed-size fields and
 * two-byte length prefixes, with checkAvailable guarding many of the reads. The three upgrade
 * entry points share mutable fields on the single instance (step, offset, progress, finished,
 * updating and the MD5 strings). beginUpdate claims the instance, then a background thread reads
 * the whole stream and repeatedly calls a step routine whose reply handler advances the step until
 * it passes 3 or the run is marked finished.
 */
package com.evretec.command.terminal;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.smartposapi.terminal.CertificateHashResult;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Upgrade state lives in instance fields, so concurrent upgrades are held off through beginUpdate
 * rather than by separate objects; the other commands keep no state between calls.
 */
public class TerminalCommand2 extends BaseCommand {

	/**
	 * Created by the first getInstance call and returned to every later caller, so all callers
	 * share the upgrade fields declared further down.
	 */
	private static TerminalCommand2 instance;

	public static TerminalCommand2 getInstance() {
		if (instance == null) {
			instance = new TerminalCommand2();
		}
		return instance;
	}

	/**
	 * Sends F1 01 with no payload and decodes the reply into DeviceInfo. The first 104 bytes are
	 * fixed-width (12 terminal number, 1 privatize, 16 app version, 10 retain, 1 status, 64
	 * firmware) and are copied without a bounds check, so a shorter reply ends in an
	 * IndexOutOfBoundsException from System.arraycopy rather than SDKException. After that, each
	 * variable field is a two-byte length followed by that many bytes, and the last fields are
	 * optional.
	 */
	public DeviceInfo getDeviceInfo() throws SDKException {
		byte[] cmd = { (byte) 0xf1, 0x01 };// 命令码F1
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			DeviceInfo deviceInfo = new DeviceInfo();
			int idx = 0;
			byte[] result_b = response.getData();
			byte[] bTermNo = new byte[12];
			System.arraycopy(result_b, idx, bTermNo, 0, bTermNo.length);
			idx += bTermNo.length;
			// trimNullTerminator drops the zero padding, so the string ends at the first zero byte
			// of the 12-byte field.
			deviceInfo.setTermSN(StringUtil.byteToStr(trimNullTerminator(bTermNo)));

			byte[] byPrivatize = new byte[1];
			System.arraycopy(result_b, idx, byPrivatize, 0, byPrivatize.length);
			// The privatize byte is kept as its byte2HexStr text, not decoded as characters.
			String strPrivatize = StringUtil.byte2HexStr(byPrivatize);
			idx += byPrivatize.length;
			deviceInfo.setPrivatize(strPrivatize);

			byte[] bVersion = new byte[16];
			System.arraycopy(result_b, idx, bVersion, 0, bVersion.length);
			String strVersion = StringUtil.byteToStr(trimNullTerminator(bVersion));
			idx += bVersion.length;
			deviceInfo.setAppVersion(strVersion);

			byte[] bRetain = new byte[10];
			System.arraycopy(result_b, idx, bRetain, 0, bRetain.length);
			String strRetain = StringUtil.byte2HexStr(bRetain);
			idx += bRetain.length;
			deviceInfo.setRetain(strRetain);

			byte terminalStatus = result_b[idx];
			idx += 1;
			// The status byte is stored raw, sign included, exactly as read from the reply.
			deviceInfo.setDeviceStatus(terminalStatus);

			byte[] byFirmWareVersion = new byte[64];
			System.arraycopy(result_b, idx, byFirmWareVersion, 0, byFirmWareVersion.length);
			String strFirmVersion = StringUtil.byteToStr(trimNullTerminator(byFirmWareVersion));
			idx += byFirmWareVersion.length;
			deviceInfo.setFirmwareVersion(strFirmVersion);

			// From here on, each length and body is checked before it is read, so a truncated
			// variable section raises SDKException with COMMUNICATE_ERROR_OTHER instead of an
			// index exception.
			checkAvailable(result_b, idx, 2);
			byte[] bCsnLen = new byte[2]; // 2字节
			bCsnLen[0] = result_b[idx];
			idx += 1;
			bCsnLen[1] = result_b[idx];
			idx += 1;

			// The length is read as decimal digits: byte2HexStr turns the two bytes into text and
			// Integer.valueOf parses it. With two hex digits per byte, 0x00 0x12 gives "0012" and
			// a length of 12, while a byte holding A-F makes Integer.valueOf throw
			// NumberFormatException.
			int csnLen = Integer.valueOf(StringUtil.byte2HexStr(bCsnLen));
			// A zero length leaves the CSN unset on DeviceInfo and consumes no further bytes; the
			// next length field follows at once.
			if (csnLen > 0) {// 存在有效值

				checkAvailable(result_b, idx, csnLen);
				byte[] bCsn = new byte[csnLen];
				System.arraycopy(result_b, idx, bCsn, 0, bCsn.length);
				idx += bCsn.length;
				deviceInfo.setCSN(StringUtil.byteToStr(bCsn));
			}

			checkAvailable(result_b, idx, 2);
			byte[] bKsnLen = new byte[2]; // 2字节
			bKsnLen[0] = result_b[idx];
			idx += 1;
			bKsnLen[1] = result_b[idx];
			idx += 1;

			// The KSN length uses the same decimal-digit reading as the CSN length, and zero
			// likewise leaves the KSN unset.
			int ksnlen = Integer.valueOf(StringUtil.byte2HexStr(bKsnLen));
			if (ksnlen > 0) {// 存在有效值
				checkAvailable(result_b, idx, ksnlen);
				byte[] bKsn = new byte[ksnlen];
				System.arraycopy(result_b, idx, bKsn, 0, bKsn.length);
				idx += bKsn.length;

				deviceInfo.setKSN(StringUtil.byteToStr(bKsn));
			}

			// Product and manufacturer IDs are two fixed bytes each, copied without a
			// checkAvailable call and stored as hex text.
			byte[] bProductID = new byte[2];
			System.arraycopy(result_b, idx, bProductID, 0, bProductID.length);
			String strProductID = StringUtil.byte2HexStr(bProductID);
			idx += bProductID.length;
			deviceInfo.setProductID(strProductID);

			byte[] bManufacturerID = new byte[2];
			System.arraycopy(result_b, idx, bManufacturerID, 0, bManufacturerID.length);
			String strManufacturerID = StringUtil.byte2HexStr(bManufacturerID);
			idx += bManufacturerID.length;
			deviceInfo.setManufacturerID(strManufacturerID);

			checkAvailable(result_b, idx, 2);
			byte[] bProduceSNLen = new byte[2]; // 2字节
			bProduceSNLen[0] = result_b[idx];
			idx += 1;
			bProduceSNLen[1] = result_b[idx];
			idx += 1;

			int produceSnLen = Integer.valueOf(StringUtil.byte2HexStr(bProduceSNLen));
			if (produceSnLen > 0) {// 存在有效值

				checkAvailable(result_b, idx, produceSnLen);
				byte[] bProduceSN = new byte[produceSnLen];
				System.arraycopy(result_b, idx, bProduceSN, 0, bProduceSN.length);
				idx += bProduceSN.length;
				deviceInfo.setProduceSN(StringUtil.byteToStr(bProduceSN));
			}

			checkAvailable(result_b, idx, 2);
			byte[] bBootVersionLen = new byte[2]; // 2字节
			bBootVersionLen[0] = result_b[idx];
			idx += 1;
			bBootVersionLen[1] = result_b[idx];
			idx += 1;

			// The boot version is decoded with byteToGBK, unlike the earlier strings, which go
			// through byteToStr; the spliced version below reads it again.
			int bootVersionLen = Integer.valueOf(StringUtil.byte2HexStr(bBootVersionLen));
			if (bootVersionLen > 0) {// 存在有效值

				checkAvailable(result_b, idx, bootVersionLen);
				byte[] bBootVersion = new byte[bootVersionLen];
				System.arraycopy(result_b, idx, bBootVersion, 0, bBootVersion.length);
				idx += bBootVersion.length;
				deviceInfo.setBootVersion(StringUtil.byteToGBK(bBootVersion));
			}
			// 如果为X990或X970，则拼接版本号
			if ("X990".equals(Build.MODEL) || "X970".equals(Build.MODEL)) {
				// Builds "VA." + the last five characters of the app version without dots + ".S."
				// + firmware characters 7 to 10 without dots + "." + the formatted boot date. For
				// an app version ending in "1.0.5" and firmware characters "2.31" this gives
				// "VA.105.S.231." followed by the formatBuildDate text, which is left off when no
				// boot version was read. An app version under five characters or a firmware string
				// under eleven throws StringIndexOutOfBoundsException.
				StringBuffer spliceVersion = new StringBuffer();
				spliceVersion.append("VA.");
				int featurestart = deviceInfo.getAppVersion().length();
				String upTime = deviceInfo.getAppVersion().substring(featurestart - 5, featurestart).replace(".", "");
				spliceVersion.append(upTime);
				spliceVersion.append(".");
				spliceVersion.append("S.");
				String firmware = deviceInfo.getFirmwareVersion().substring(7, 11).replace(".", "");
				spliceVersion.append(firmware);
				spliceVersion.append(".");
				if (deviceInfo.getBootVersion() != null) {
					String bootText = deviceInfo.getBootVersion();
					String bootUptime = formatBuildDate(bootText);
					spliceVersion.append(bootUptime);
				}

				deviceInfo.setSpliceVersion(spliceVersion.toString());
			}

			// The remaining fields are optional. Each length and body is checked against the reply
			// size, and when bytes are missing the method returns what it has parsed so far
			// instead of throwing, so shorter replies still succeed.
			if (result_b.length < idx + 2) {
				return deviceInfo;
			}

			byte[] bDeviceBlueNameLen = new byte[2]; // 2字节
			bDeviceBlueNameLen[0] = result_b[idx];
			idx += 1;
			bDeviceBlueNameLen[1] = result_b[idx];
			idx += 1;

			// Same decimal-digit length reading as above; the name bytes are decoded with
			// byteToGBK and set as DeviceBlueName.
			int deviceBlueNameLen = Integer.valueOf(StringUtil.byte2HexStr(bDeviceBlueNameLen));
			if (deviceBlueNameLen > 0) {// 存在有效值
				byte[] bProduceSN = new byte[deviceBlueNameLen];
				if (result_b.length < idx + bProduceSN.length) {
					return deviceInfo;
				}
				System.arraycopy(result_b, idx, bProduceSN, 0, bProduceSN.length);
				idx += bProduceSN.length;
				deviceInfo.setDeviceBlueName(StringUtil.byteToGBK(bProduceSN));
			}

			if (result_b.length < idx + 2) {
				return deviceInfo;
			}
			byte[] bDeviceBlueAddrLen = new byte[2]; // 2字节
			bDeviceBlueAddrLen[0] = result_b[idx];
			idx += 1;
			bDeviceBlueAddrLen[1] = result_b[idx];
			idx += 1;

			int deviceBlueAddrLen = Integer.valueOf(StringUtil.byte2HexStr(bDeviceBlueAddrLen));
			// A zero address length skips the field but still lets the hardware-version check
			// below run.
			if (deviceBlueAddrLen > 0) {// 存在有效值
				byte[] byDatas = new byte[deviceBlueAddrLen];
				if (result_b.length < idx + byDatas.length) {
					return deviceInfo;
				}
				System.arraycopy(result_b, idx, byDatas, 0, byDatas.length);
				idx += byDatas.length;
				deviceInfo.setDeviceBlueAddress(StringUtil.byteToGBK(byDatas));
			}

			// The hardware version is read only when at least four bytes remain, and it is stored
			// as the byte2HexStr text of those four bytes; extra trailing bytes are ignored.
			if (result_b.length - idx >= 4) {
				byte[] byDatas = new byte[4];

				if (result_b.length < idx + byDatas.length) {
					return deviceInfo;
				}
				System.arraycopy(result_b, idx, byDatas, 0, byDatas.length);
				idx += byDatas.length;
				deviceInfo.setHardwareVersion(StringUtil.byte2HexStr(byDatas));
			}

			return deviceInfo;
		} else {
			// Any response code other than OK is raised as SDKException carrying that code, before
			// any byte of the reply is parsed.
			throw new SDKException(response.getRespCode());
		}

	}

	/**
	 * Same request and same parsing as getDeviceInfo; the only difference is the fourth argument
	 * to translate, 3 instead of 0. A change to the reply layout has to be made in both methods to
	 * keep them in step.
	 */
	public DeviceInfo getDeviceInfoAlt() throws SDKException {
		byte[] cmd = { (byte) 0xf1, 0x01 };// 命令码F1
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 3);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			DeviceInfo deviceInfo = new DeviceInfo();
			int idx = 0;
			byte[] result_b = response.getData();
			byte[] bTermNo = new byte[12];
			System.arraycopy(result_b, idx, bTermNo, 0, bTermNo.length);
			idx += bTermNo.length;
			deviceInfo.setTermSN(StringUtil.byteToStr(trimNullTerminator(bTermNo)));

			byte[] byPrivatize = new byte[1];
			System.arraycopy(result_b, idx, byPrivatize, 0, byPrivatize.length);
			String strPrivatize = StringUtil.byte2HexStr(byPrivatize);
			idx += byPrivatize.length;
			deviceInfo.setPrivatize(strPrivatize);

			byte[] bVersion = new byte[16];
			System.arraycopy(result_b, idx, bVersion, 0, bVersion.length);
			String strVersion = StringUtil.byteToStr(trimNullTerminator(bVersion));
			idx += bVersion.length;
			deviceInfo.setAppVersion(strVersion);

			byte[] bRetain = new byte[10];
			System.arraycopy(result_b, idx, bRetain, 0, bRetain.length);
			String strRetain = StringUtil.byte2HexStr(bRetain);
			idx += bRetain.length;
			deviceInfo.setRetain(strRetain);

			byte terminalStatus = result_b[idx];
			idx += 1;
			deviceInfo.setDeviceStatus(terminalStatus);

			byte[] byFirmWareVersion = new byte[64];
			System.arraycopy(result_b, idx, byFirmWareVersion, 0, byFirmWareVersion.length);
			String strFirmVersion = StringUtil.byteToStr(trimNullTerminator(byFirmWareVersion));
			idx += byFirmWareVersion.length;
			deviceInfo.setFirmwareVersion(strFirmVersion);

			checkAvailable(result_b, idx, 2);
			byte[] bCsnLen = new byte[2]; // 2字节
			bCsnLen[0] = result_b[idx];
			idx += 1;
			bCsnLen[1] = result_b[idx];
			idx += 1;

			int csnLen = Integer.valueOf(StringUtil.byte2HexStr(bCsnLen));
			if (csnLen > 0) {// 存在有效值

				checkAvailable(result_b, idx, csnLen);
				byte[] bCsn = new byte[csnLen];
				System.arraycopy(result_b, idx, bCsn, 0, bCsn.length);
				idx += bCsn.length;
				deviceInfo.setCSN(StringUtil.byteToStr(bCsn));
			}

			checkAvailable(result_b, idx, 2);
			byte[] bKsnLen = new byte[2]; // 2字节
			bKsnLen[0] = result_b[idx];
			idx += 1;
			bKsnLen[1] = result_b[idx];
			idx += 1;

			int ksnlen = Integer.valueOf(StringUtil.byte2HexStr(bKsnLen));
			if (ksnlen > 0) {// 存在有效值
				checkAvailable(result_b, idx, ksnlen);
				byte[] bKsn = new byte[ksnlen];
				System.arraycopy(result_b, idx, bKsn, 0, bKsn.length);
				idx += bKsn.length;

				deviceInfo.setKSN(StringUtil.byteToStr(bKsn));
			}

			byte[] bProductID = new byte[2];
			System.arraycopy(result_b, idx, bProductID, 0, bProductID.length);
			String strProductID = StringUtil.byte2HexStr(bProductID);
			idx += bProductID.length;
			deviceInfo.setProductID(strProductID);

			byte[] bManufacturerID = new byte[2];
			System.arraycopy(result_b, idx, bManufacturerID, 0, bManufacturerID.length);
			String strManufacturerID = StringUtil.byte2HexStr(bManufacturerID);
			idx += bManufacturerID.length;
			deviceInfo.setManufacturerID(strManufacturerID);

			checkAvailable(result_b, idx, 2);
			byte[] bProduceSNLen = new byte[2]; // 2字节
			bProduceSNLen[0] = result_b[idx];
			idx += 1;
			bProduceSNLen[1] = result_b[idx];
			idx += 1;

			int produceSnLen = Integer.valueOf(StringUtil.byte2HexStr(bProduceSNLen));
			if (produceSnLen > 0) {// 存在有效值

				checkAvailable(result_b, idx, produceSnLen);
				byte[] bProduceSN = new byte[produceSnLen];
				System.arraycopy(result_b, idx, bProduceSN, 0, bProduceSN.length);
				idx += bProduceSN.length;
				deviceInfo.setProduceSN(StringUtil.byteToStr(bProduceSN));
			}

			checkAvailable(result_b, idx, 2);
			byte[] bBootVersionLen = new byte[2]; // 2字节
			bBootVersionLen[0] = result_b[idx];
			idx += 1;
			bBootVersionLen[1] = result_b[idx];
			idx += 1;

			int bootVersionLen = Integer.valueOf(StringUtil.byte2HexStr(bBootVersionLen));
			if (bootVersionLen > 0) {// 存在有效值

				checkAvailable(result_b, idx, bootVersionLen);
				byte[] bBootVersion = new byte[bootVersionLen];
				System.arraycopy(result_b, idx, bBootVersion, 0, bBootVersion.length);
				idx += bBootVersion.length;
				deviceInfo.setBootVersion(StringUtil.byteToGBK(bBootVersion));
			}
			// 如果为X990或X970，则拼接版本号
			if ("X990".equals(Build.MODEL) || "X970".equals(Build.MODEL)) {
				StringBuffer spliceVersion = new StringBuffer();
				spliceVersion.append("VA.");
				int featurestart = deviceInfo.getAppVersion().length();
				String upTime = deviceInfo.getAppVersion().substring(featurestart - 5, featurestart).replace(".", "");
				spliceVersion.append(upTime);
				spliceVersion.append(".");
				spliceVersion.append("S.");
				String firmware = deviceInfo.getFirmwareVersion().substring(7, 11).replace(".", "");
				spliceVersion.append(firmware);
				spliceVersion.append(".");
				if (deviceInfo.getBootVersion() != null) {
					String bootText = deviceInfo.getBootVersion();
					String bootUptime = formatBuildDate(bootText);
					spliceVersion.append(bootUptime);
				}

				deviceInfo.setSpliceVersion(spliceVersion.toString());
			}

			if (result_b.length < idx + 2) {
				return deviceInfo;
			}

			byte[] bDeviceBlueNameLen = new byte[2]; // 2字节
			bDeviceBlueNameLen[0] = result_b[idx];
			idx += 1;
			bDeviceBlueNameLen[1] = result_b[idx];
			idx += 1;

			int deviceBlueNameLen = Integer.valueOf(StringUtil.byte2HexStr(bDeviceBlueNameLen));
			if (deviceBlueNameLen > 0) {// 存在有效值
				byte[] bProduceSN = new byte[deviceBlueNameLen];
				if (result_b.length < idx + bProduceSN.length) {
					return deviceInfo;
				}
				System.arraycopy(result_b, idx, bProduceSN, 0, bProduceSN.length);
				idx += bProduceSN.length;
				deviceInfo.setDeviceBlueName(StringUtil.byteToGBK(bProduceSN));
			}

			if (result_b.length < idx + 2) {
				return deviceInfo;
			}
			byte[] bDeviceBlueAddrLen = new byte[2]; // 2字节
			bDeviceBlueAddrLen[0] = result_b[idx];
			idx += 1;
			bDeviceBlueAddrLen[1] = result_b[idx];
			idx += 1;

			int deviceBlueAddrLen = Integer.valueOf(StringUtil.byte2HexStr(bDeviceBlueAddrLen));
			if (deviceBlueAddrLen > 0) {// 存在有效值
				byte[] byDatas = new byte[deviceBlueAddrLen];
				if (result_b.length < idx + byDatas.length) {
					return deviceInfo;
				}
				System.arraycopy(result_b, idx, byDatas, 0, byDatas.length);
				idx += byDatas.length;
				deviceInfo.setDeviceBlueAddress(StringUtil.byteToGBK(byDatas));
			}

			if (result_b.length - idx >= 4) {
				byte[] byDatas = new byte[4];

				if (result_b.length < idx + byDatas.length) {
					return deviceInfo;
				}
				System.arraycopy(result_b, idx, byDatas, 0, byDatas.length);
				idx += byDatas.length;
				deviceInfo.setHardwareVersion(StringUtil.byte2HexStr(byDatas));
			}

			return deviceInfo;
		} else {
			throw new SDKException(response.getRespCode());
		}

	}

	/**
	 * Reads fixed character positions from the boot text: characters 1-3 the month name, 5-6 the
	 * day (trimmed and padded, so " 7" becomes "07"), 8-11 the year, 13-14 the hour and 16-17 the
	 * minute. It returns year + month number + day + hour + minute as one 12-character string.
	 * Text shorter than 18 characters throws StringIndexOutOfBoundsException and a non-numeric day
	 * throws NumberFormatException; both escape from getDeviceInfo.
	 */
	private String formatBuildDate(String bootText) {
		StringBuffer bootUptime = new StringBuffer();
		String[] info = new String[5];
		info[0] = bootText.substring(1, 4);// 月
		info[1] = bootText.substring(5, 7).trim();// 日
		int date = Integer.valueOf(info[1]);
		// Locale.US keeps the padded day in ASCII digits whatever the device's default locale.
		info[1] = String.format(Locale.US, "%02d", date);
		info[2] = bootText.substring(8, 12);// 年
		info[3] = bootText.substring(13, 15);// 时
		info[4] = bootText.substring(16, 18);// 分
		String month = monthToNumber(info[0]);

		bootUptime.append(info[2]);
		bootUptime.append(month);
		bootUptime.append(info[1]);
		bootUptime.append(info[3]);
		bootUptime.append(info[4]);
		return bootUptime.toString();
	}

	/**
	 * Maps three-letter English month abbreviations, matched case-sensitively, to two-digit
	 * numbers; anything else, lower-case names included, becomes "00" rather than an error.
	 */
	private String monthToNumber(String month) {
		String str = "";
		switch (month) {
		case "Jan":
			str = "01";
			break;
		case "Feb":
			str = "02";
			break;
		case "Mar":
			str = "03";
			break;
		case "Apr":
			str = "04";
			break;
		case "May":
			str = "05";
			break;
		case "Jun":
			str = "06";
			break;
		case "Jul":
			str = "07";
			break;
		case "Aug":
			str = "08";
			break;
		case "Sep":
			str = "09";
			break;
		case "Oct":
			str = "10";
			break;
		case "Nov":
			str = "11";
			break;
		case "Dec":
			str = "12";
			break;
		default:
			str = "00";
			break;
		}
		return str;
	}

	/**
	 * 发送回显命令，检查与终端的通信是否正常
	 */
	public boolean isConnected() {
		// Sends the same F1 01 code as getDeviceInfo through translateForEcho, with 200 as the
		// last argument, and ignores any reply; a normal return means true. A timeout error and
		// any other exception both lead to false, with the stack trace printed.
		try {
			byte[] cmd = { (byte) 0xf1, 0x01 };
			Transfer.getInstance().translateForEcho(cmd, null, 200);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof SDKException) {
				SDKException se = (SDKException) e;
				if (SDKException.COMMUNICATE_ERROR_TIMEOUT[0].equals(se.getErrCode())) {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * 获取证书内容
	 *
	 * @return 命令执行成功则返回证书内容，命令执行失败或证书不存在则返回null
	 * @throws SDKException
	 */
	public byte[] getCertificateData() throws SDKException {
		// Reply layout: a status byte, then a length-prefixed certificate at offset 1, read by
		// getLLVARBuffer. Unlike most commands here, a non-OK response code returns null instead
		// of throwing, as do a non-zero status and an empty reply.
		byte[] cmd = { (byte) 0xFF, (byte) 0x0B };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] reply_data = response.getData();
			if (reply_data != null && reply_data.length > 0) {
				if (reply_data[0] == 0x00) {
					return getLLVARBuffer(reply_data, 1).data;
				}
			}
		}
		return null;
	}

	/**
	 * 证书写入 <br>
	 * 使用该接口写入证书
	 *
	 * @param certificate 传入证书
	 * @return 命令执行成功则返回true，否则为false
	 * @throws SDKException
	 */
	public boolean writeCertificate(byte[] certificate) throws SDKException {
		byte[] cmd = { (byte) 0xFF, (byte) 0x0A };
		// The payload is two length bytes followed by the certificate, written by
		// appendLLVARBuffer at offset 0; a null certificate fails here with NullPointerException.
		// The result is true only for an OK code whose first data byte is 0x00, and every other
		// outcome gives false.
		byte[] data = new byte[2 + certificate.length];
		appendLLVARBuffer(data, 0, certificate);
		TransferResponse response = Transfer.getInstance().translate(cmd, data, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] reply_data = response.getData();
			if (reply_data != null && reply_data.length > 0) {
				if (reply_data[0] == 0x00) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps the bytes before the first zero: {'A','B',0,'C'} gives {'A','B'}. When the first byte
	 * is zero, j stays 0 and the array is returned at full length, padding included.
	 */
	private byte[] trimNullTerminator(byte[] bTermNo) {
		int j = 0;
		for (int i = 0; i < bTermNo.length; i++) {
			if (bTermNo[i] == 0) {
				break;
			} else {
				j++;
			}
		}
		if (j == 0) {
			j = bTermNo.length;
		}
		byte[] result_b = new byte[j];
		System.arraycopy(bTermNo, 0, result_b, 0, result_b.length);
		return result_b;
	}

	/**
	 * Guards a read of length bytes at offset. It throws SDKException with COMMUNICATE_ERROR_OTHER
	 * when data is null, offset or length is negative, or fewer than length bytes remain. For a
	 * 10-byte array, offset 8 with length 2 passes and length 3 throws.
	 */
	private static void checkAvailable(byte[] data, int offset, int length) throws SDKException {
		if (data == null || offset < 0 || length < 0 || data.length - offset < length) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
		}
	}

	/**
	 * 系统升级 <br>
	 * 使用该接口启动固件升级
	 *
	 * @return 命令执行成功则返回true
	 * @throws SDKException
	 */
	public boolean startUpgrade() throws SDKException {
		// Sends 1D 08 with no payload and a wait argument of 10 * 1000, larger than most commands
		// here. Success returns true and any other code throws, so false is never returned.
		byte[] cmd = { (byte) 0x1D, 0x08 };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 10 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {

			return true;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 系统升级 <br>
	 * 使用该接口设置系统升级标志位
	 *
	 * @param data1 标志位1
	 * @param data2 标志位2
	 * @return 命令执行成功则返回true
	 * @throws SDKException
	 */
	public boolean setFlagBytes(byte data1, byte data2) throws SDKException {
		// The two flag bytes, in argument order, form the whole payload.
		byte[] cmd = { (byte) 0x1D, 0x02 };
		byte[] datas = new byte[2];
		datas[0] = data1;
		datas[1] = data2;
		TransferResponse response = Transfer.getInstance().translate(cmd, datas, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 系统升级 <br>
	 * 使用该接口设置系统升级参数，每个参数按两字节发送
	 *
	 * @return 命令执行成功则返回true
	 * @throws SDKException
	 */
	public boolean setFourParams(int data1, int data2, int data3, int data4) throws SDKException {
		// Each int is cast to short before encoding, so values outside the short range wrap: 70000
		// becomes 4464. appandFIXEDBuffer packs the four two-byte results in order into eight
		// bytes and returns the next write offset. setFourLengths sends the same command code but
		// encodes its values with LengthUtil.len2LLVAR.
		byte[] cmd = { (byte) 0x1D, 0x01 };
		byte[] datas = new byte[8];
		byte[] byData1 = StringUtil.shortToByteArrayTwo((short) data1);
		byte[] byData2 = StringUtil.shortToByteArrayTwo((short) data2);
		byte[] byData3 = StringUtil.shortToByteArrayTwo((short) data3);
		byte[] byData4 = StringUtil.shortToByteArrayTwo((short) data4);
		int idx = 0;
		idx = appandFIXEDBuffer(datas, idx, byData1);
		idx = appandFIXEDBuffer(datas, idx, byData2);
		idx = appandFIXEDBuffer(datas, idx, byData3);
		idx = appandFIXEDBuffer(datas, idx, byData4);

		TransferResponse response = Transfer.getInstance().translate(cmd, datas, 10 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 使用该接口读取电压值，返回保留两位小数的字符串
	 *
	 * @return
	 * @throws SDKException
	 */
	public String getVoltage(int infoFlag) throws SDKException {
		byte[] cmd = { (byte) 0x1D, 0x0F };
		// infoFlag is sent as one byte, so only its low eight bits reach the terminal.
		TransferResponse response = Transfer.getInstance().translate(cmd, new byte[] { (byte) infoFlag }, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			// The reply goes through byteToStr, has its zero characters stripped and is parsed as
			// a decimal integer, then scaled: a reading of 512 gives 512 / 1024 * 3.3 = 1.65,
			// formatted as "1.65". DecimalFormat uses the default locale's symbols, so the
			// separator may be a comma. Non-numeric text throws NumberFormatException, and a null
			// data array returns null.
			if (response.getData() != null) {
				// ADC 读数按 1024 级、3.3 参考值换算
				float db = (float) (Integer.valueOf(StringUtil.byteToStr(response.getData()).replace("\0", "")) / 1024f * 3.3);
				DecimalFormat format = new DecimalFormat("0.00");
				return format.format(db);
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
		return null;
	}

	/**
	 * Starts an upgrade on a new thread only when beginUpdate claims the instance; if another
	 * upgrade is running, the call returns at once and the listener hears nothing. The thread
	 * reads the whole stream and runs processUpdateStep until the loop ends. It reports
	 * onEndUpdate(true) only when progress reached 100 and the local MD5 text equals the one taken
	 * from the terminal's step-3 reply.
	 */
	public void upgradeWithMd5Check(final InputStream input, final OnUpdateCallback listener) {
		if (beginUpdate()) {
			new Thread() {
				public void run() {
					try {
						if (input != null) {

							// readStream returns null only after an IOException while reading;
							// that case is turned into SDKException so the listener hears of it
							// through the catch below.
							byte[] TMSData = TerminalCommand2.this.readStream(input);
							if (TMSData == null)
								throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
							// State is reset, and the loop runs until step passes 3 or a step
							// sets finished.
							TerminalCommand2.this.finished = false;
							TerminalCommand2.this.step = 1;
							TerminalCommand2.this.progress = 0;
							TerminalCommand2.this.offset = 0;
							TerminalCommand2.this.updating = true;
							do {
								TerminalCommand2.this.processUpdateStep(TMSData, listener);
								Log.d("Command", "step = " + TerminalCommand2.this.step + " isExist = " + TerminalCommand2.this.finished);
							} while (TerminalCommand2.this.step <= 3 && !TerminalCommand2.this.finished);
							// updating is cleared before any callback runs, so a listener may
							// start another upgrade from inside onEndUpdate.
							TerminalCommand2.this.updating = false;
							if (listener != null) {
								// progress is 100 only after the step-3 reply was accepted by
								// handleUpdateResponse; a loop that stopped through finished
								// leaves it lower, which is reported as failure.
								if (TerminalCommand2.this.progress == 100) {
									if (TerminalCommand2.this.computedMd5.equals(TerminalCommand2.this.remoteMd5)) {
										listener.onEndUpdate(true);
									} else {
										Log.i("Command", "MD5值校验失败");
										listener.onEndUpdate(false);
									}
								} else {
									listener.onEndUpdate(false);
								}
							}
						} else {
							TerminalCommand2.this.updating = false;
							if (listener != null) {
								listener.onError(SDKException.SDK_CMD_ERROR_PARAM[0], "输入流不能为空");
							}
						}
					} catch (SDKException e) {
						e.printStackTrace();
						TerminalCommand2.this.updating = false;
						if (listener != null)
							listener.onError(e.getErrCode(), e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						TerminalCommand2.this.updating = false;
						if (listener != null)
							listener.onError("Other error", e.getMessage());
					}
				};

			}.start();
		}
	}

	/**
	 * Current upgrade phase. Steps 1 and 2 send a start packet or image blocks and step 3 sends
	 * the MD5; handleUpdateResponse raises the value, and any value above 3 ends the loop.
	 */
	private int step;

	/**
	 * Payload bytes per data packet. The remainder logic in the step routines depends on offset
	 * growing in whole blocks until the final short one.
	 */
	private int blockSize = 2 * 1000;

	/**
	 * Uppercase MD5 hex text of the whole image, set in step 3 of processUpdateStep.
	 */
	String computedMd5 = "";
	/**
	 * Hex text of the step-3 reply after its first three bytes; upgradeWithMd5Check compares it
	 * with computedMd5.
	 */
	String remoteMd5 = "";

	/**
	 * Performs one request for the current step. Steps 1 and 2 both send the next block of the
	 * image, tagged with the step number, so offset already counts the block sent in step 1 when
	 * step 2 begins. Step 3 sends the 16-byte MD5 of the whole image. The reply goes to
	 * handleUpdateResponse, which decides whether step advances; a null reply sets finished and
	 * stops the loop.
	 */
	private void processUpdateStep(byte[] TMSData, OnUpdateCallback listener) throws SDKException {
		byte[] sendData = null;

		switch (this.step) {
		case 1:
			// When a full block would run past the end, the remainder is sent instead: a 4500-byte
			// image goes out as 2000, 2000 and then 4500 % 2000 = 500. The remainder equals the
			// bytes left only because offset is a multiple of blockSize at that point.
			if (this.offset + this.blockSize > TMSData.length) {
				byte[] data_b = new byte[TMSData.length % this.blockSize];
				System.arraycopy(TMSData, this.offset, data_b, 0, data_b.length);
				this.offset += data_b.length;
				sendData = sendUpdateCommand((byte) 1, data_b);
			} else {
				byte[] data_b = new byte[this.blockSize];
				System.arraycopy(TMSData, this.offset, data_b, 0, data_b.length);
				this.offset += this.blockSize;
				sendData = sendUpdateCommand((byte) 1, data_b);
			}
			break;
		case 2:
			if (this.offset + this.blockSize > TMSData.length) {
				byte[] data_b = new byte[TMSData.length % this.blockSize];
				System.arraycopy(TMSData, this.offset, data_b, 0, data_b.length);
				this.offset += data_b.length;
				sendData = sendUpdateCommand((byte) 2, data_b);
			} else {
				byte[] data_b = new byte[this.blockSize];
				System.arraycopy(TMSData, this.offset, data_b, 0, data_b.length);
				this.offset += this.blockSize;
				sendData = sendUpdateCommand((byte) 2, data_b);
			}
			break;
		case 3:
			// The MD5 covers the entire in-memory image, however it was split into blocks.
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md.update(TMSData, 0, TMSData.length);
			byte[] md_b = md.digest();
			String mdstr = "";
			for (int i = 0; i < md_b.length; i++) {
				// Adding 256 forces three hex digits, so dropping the first keeps a zero-padded,
				// two-digit lowercase pair: byte 0x0A gives 266, "10a" and then "0a".
				String tmp = Integer.toString((md_b[i] & 255) + 256, 16);
				mdstr = mdstr + tmp.substring(1);
			}
			// hexStr2Bytes turns the 32-character text back into the 16 digest bytes for the
			// packet; the uppercase copy is kept for the comparison made once the loop ends.
			sendData = sendUpdateCommand((byte) 3, StringUtil.hexStr2Bytes(mdstr));
			this.computedMd5 = mdstr.toUpperCase();
			// 终端返回数据前3字节为步骤和结果，其后为终端计算的MD5
			this.remoteMd5 = StringUtil.byte2HexStr(sendData).substring(6, StringUtil.byte2HexStr(sendData).length());
		}
		// A missing reply body ends the loop with finished set, which the caller reports as
		// onEndUpdate(false) because progress stays below 100.
		if (sendData == null) {
			this.finished = true;
		} else {
			handleUpdateResponse(TMSData, sendData, listener);
		}
	}

	/**
	 * Frames a packet as one step byte followed by appendLLVARBuffer's two length bytes and the
	 * data, so a 2000-byte block gives a 2003-byte payload under command 1D 17. The reply body is
	 * returned unparsed; a non-OK code throws, which ends the upgrade thread through its catch.
	 */
	private byte[] sendUpdateCommand(byte step, byte[] data) throws SDKException {
		byte[] cmd = { (byte) 0x1D, 0x17 };
		byte[] senddata;
		if (data == null) {
			senddata = new byte[3];
		} else {
			senddata = new byte[3 + data.length];
		}
		int idx = 0;
		senddata[0] = step;
		idx++;

		appendLLVARBuffer(senddata, idx, data);

		TransferResponse response = Transfer.getInstance().translate(cmd, senddata, 10 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] bResult = response.getData();
			return bResult;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * Sends 1D 19 and maps the first reply byte through parseStatus. Non-OK codes throw, so the
	 * initial -1 is not returned on any path.
	 */
	public int getCheckStatus() throws SDKException {
		int status = -1;
		byte[] cmd = { (byte) 0x1D, 0x19 };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 10 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			status = parseStatus(response);
		} else {
			throw new SDKException(response.getRespCode());
		}
		return status;
	}

	/**
	 * Maps the signed first byte: 0 to 0, 1 to 1, 0xFF (read as -1) to 2 and any other value to 3.
	 * An empty data array throws ArrayIndexOutOfBoundsException.
	 */
	private int parseStatus(TransferResponse response) throws SDKException {
		int status = -1;
		byte result = response.getData()[0];
		Log.i("RespResult", StringUtil.byte2HexStr(result));
		if (result == 0) {
			status = 0;
		} else if (result == 1) {
			status = 1;
		} else if (result == -1) {
			status = 2;
		} else {
			status = 3;
		}
		return status;
	}

	/**
	 * Same flow as getCheckStatus, but with command 1D 18.
	 */
	public int getVerifyStatus() throws SDKException {
		int status = -1;
		byte[] cmd = { (byte) 0x1D, 0x18 };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 10 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			status = parseStatus(response);
		} else {
			throw new SDKException(response.getRespCode());
		}
		return status;
	}

	/**
	 * Number of image bytes already sent. It is reset to 0 at the start of each upgrade and
	 * compared with the image length to leave step 2.
	 */
	private int offset = 0;

	/**
	 * Same thread and state handling as upgradeWithMd5Check, including the catch of any other
	 * exception, so updating is cleared on every failure; it does not compare MD5 values.
	 */
	public void upgradeFirmware(final InputStream input, final OnUpdateCallback listener) {
		// beginUpdate makes a second call during a running upgrade return without any callback.
		if (beginUpdate()) {
			new Thread() {
				public void run() {
					try {
						if (input != null) {

							byte[] TMSData = TerminalCommand2.this.readStream(input);
							if (TMSData == null)
								throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
							TerminalCommand2.this.finished = false;
							TerminalCommand2.this.step = 1;
							TerminalCommand2.this.progress = 0;
							TerminalCommand2.this.offset = 0;
							TerminalCommand2.this.updating = true;
							do {
								// processUpgradeStep differs from processUpdateStep in step 1,
								// which sends a start packet with no data, so the first image
								// block goes out in step 2 from offset 0.
								TerminalCommand2.this.processUpgradeStep(TMSData, listener);
								Log.d("Command", "step = " + TerminalCommand2.this.step + " isExist = " + TerminalCommand2.this.finished);
							} while (TerminalCommand2.this.step <= 3 && !TerminalCommand2.this.finished);
							TerminalCommand2.this.updating = false;
							if (listener != null) {
								// Success is judged on progress alone; 100 is set only when the
								// terminal accepts the MD5 packet of step 3.
								if (TerminalCommand2.this.progress == 100) {
									listener.onEndUpdate(true);
								} else {
									listener.onEndUpdate(false);
								}
							}
						} else {
							TerminalCommand2.this.updating = false;
							if (listener != null) {
								listener.onError(SDKException.SDK_CMD_ERROR_PARAM[0], "输入流不能为空");
							}
						}
					} catch (SDKException e) {
						e.printStackTrace();
						TerminalCommand2.this.updating = false;
						if (listener != null)
							listener.onError(e.getErrCode(), e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						TerminalCommand2.this.updating = false;
						if (listener != null)
							listener.onError("Other error", e.getMessage());
					}
				};

			}.start();
		}
	}

	/**
	 * Uses command 1D 09 through sendUpdatePacket. Step 1 carries no data, step 2 carries blocks
	 * split as in processUpdateStep, and step 3 carries the 16 MD5 bytes. The digest is not
	 * stored, so no comparison with a terminal copy takes place.
	 */
	private void processUpgradeStep(byte[] TMSData, OnUpdateCallback listener) throws SDKException {
		byte[] sendData = null;

		switch (this.step) {
		case 1:
			sendData = sendUpdatePacket(1, null);

			break;
		case 2:
			if (this.offset + this.blockSize > TMSData.length) {
				byte[] data_b = new byte[TMSData.length % this.blockSize];
				System.arraycopy(TMSData, this.offset, data_b, 0, data_b.length);
				this.offset += data_b.length;
				sendData = sendUpdatePacket(2, data_b);
			} else {
				byte[] data_b = new byte[this.blockSize];
				System.arraycopy(TMSData, this.offset, data_b, 0, data_b.length);
				this.offset += this.blockSize;
				sendData = sendUpdatePacket(2, data_b);
			}
			break;

		case 3:
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md.update(TMSData, 0, TMSData.length);
			byte[] md_b = md.digest();
			String mdstr = "";
			for (int i = 0; i < md_b.length; i++) {
				String tmp = Integer.toString((md_b[i] & 255) + 256, 16);
				mdstr = mdstr + tmp.substring(1);
			}
			sendData = sendUpdatePacket(3, StringUtil.hexStr2Bytes(mdstr));
		}
		if (sendData == null) {
			this.finished = true;
		} else {
			handleUpdateResponse(TMSData, sendData, listener);
		}
	}

	/**
	 * Set when a reply is missing or rejected, or echoes the wrong step; it ends the upgrade loop
	 * before progress reaches 100.
	 */
	private boolean finished = false;
	/**
	 * Volatile so other threads calling beginUpdate see the upgrade thread's writes. beginUpdate
	 * sets it, and the thread's normal, null-input and exception paths clear it.
	 */
	private volatile boolean updating = false;

	/**
	 * synchronized makes the test and the set one step, so of two concurrent callers only one gets
	 * true and the other's upgrade request is dropped.
	 */
	private synchronized boolean beginUpdate() {
		if (this.updating) {
			return false;
		}
		this.updating = true;
		return true;
	}

	/**
	 * Last reported percentage, from 0 to 100; onProgress fires only when a new value exceeds it.
	 */
	private int progress = 0;

	/**
	 * Collects the whole stream into one array by reading 1024-byte chunks into a fixed
	 * 1,024,000-byte buffer and copying out the used part. A longer stream makes System.arraycopy
	 * throw IndexOutOfBoundsException, which is not caught here and reaches the upgrade thread's
	 * generic catch as "Other error". An IOException while reading returns null, and a failure on
	 * close is only printed.
	 */
	private byte[] readStream(InputStream inputStream) {
		byte[] mb_b = new byte[1024000];
		byte[] sData_bk = null;
		try {
			int total = 0;
			int sData_bkLen = 0;
			// read returns -1 at end of stream, which ends the loop; a read of 0 bytes simply
			// repeats.
			while ((sData_bkLen != -1)) {
				byte[] data_b = new byte[1024];
				sData_bkLen = inputStream.read(data_b, 0, data_b.length);
				if (sData_bkLen > 0) {
					System.arraycopy(data_b, 0, mb_b, total, sData_bkLen);
					total += sData_bkLen;
				}
			}
			sData_bk = new byte[total];
			System.arraycopy(mb_b, 0, sData_bk, 0, total);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		try {
			inputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return sData_bk;
	}

	// 更新升级步骤
	private void handleUpdateResponse(byte[] TMSData, byte[] sendData, OnUpdateCallback listener) {

		// Reply layout: byte 0 echoes the step, and bytes 1 and 2 must read "00" as text in the
		// default charset. A wrong echo or any other result sets finished. On success, steps 1 and
		// 3 advance at once, step 3 first setting progress to 100 and reporting it, while step 2
		// repeats until offset equals the image length. A reply shorter than three bytes throws
		// ArrayIndexOutOfBoundsException into the thread's generic catch.
		byte result = sendData[0];
		byte[] data_b = new byte[] { sendData[1], sendData[2] };
		if ("00".equals(new String(data_b))) {
			if (result != this.step) {
				this.finished = true;
			} else {
				if (this.step == 3) {
					this.progress = 100;
					if (listener != null) {
						listener.onProgress(this.progress);
					}
				}
				if (this.step == 2) {
					if (this.offset == TMSData.length) {
						this.step += 1;
					} else {
						// Integer division truncates: 4000 of 4500 bytes gives 88, not 88.8.
						// offset * 100 stays within int range because readStream limits images to
						// 1,024,000 bytes.
						int percent = this.offset * 100 / TMSData.length;
						if (percent > this.progress) {
							if (listener != null)
								listener.onProgress(percent);
							this.progress = percent;
						}
					}
				} else {
					this.step += 1;
				}
			}
		} else {
			this.finished = true;
		}
	}

	/**
	 * Same framing as sendUpdateCommand (step byte, two length bytes, data), but under command 1D
	 * 09 with a wait argument of 3 * 1000 and 3 as the fourth translate argument.
	 */
	private byte[] sendUpdatePacket(int step, byte[] data) throws SDKException {
		byte[] cmd = { (byte) 0x1D, 0x09 };
		byte[] datas;
		if (data == null) {
			datas = new byte[3];
		} else {
			datas = new byte[3 + data.length];
		}
		int idx = 0;
		datas[0] = (byte) step;
		idx++;

		appendLLVARBuffer(datas, idx, data);
		TransferResponse response = Transfer.getInstance().translate(cmd, datas, 3 * 1000, 3);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] bResult = response.getData();
			return bResult;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	// 带文件名的固件升级接口

	public void upgradeNamedFirmware(final String name, final InputStream input, final OnUpdateCallback listener) {
		// Logs the flag as it stands before beginUpdate claims the instance, so the logged value
		// can be true for a call that is then dropped.
		Log.d("Command", "isDownload:" + this.updating);
		if (beginUpdate()) {
			new Thread() {
				public void run() {
					try {
						if (input != null) {

							byte[] TMSData = TerminalCommand2.this.readStream(input);
							if (TMSData == null)
								throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
							// The name is encoded with str2bytesGBK once, and that same byte array
							// goes into every packet of this upgrade.
							byte[] fileName = StringUtil.str2bytesGBK(name);
							TerminalCommand2.this.finished = false;
							TerminalCommand2.this.step = 1;
							TerminalCommand2.this.progress = 0;
							TerminalCommand2.this.offset = 0;
							TerminalCommand2.this.updating = true;
							do {
								TerminalCommand2.this.processNamedStep(fileName, TMSData, listener);

								Log.d("Command", "step = " + TerminalCommand2.this.step + " isExist = " + TerminalCommand2.this.finished + " lastPro =" + TerminalCommand2.this.progress);
							} while (TerminalCommand2.this.step <= 3 && !TerminalCommand2.this.finished);
							TerminalCommand2.this.updating = false;
							if (listener != null) {
								if (TerminalCommand2.this.progress == 100) {
									listener.onEndUpdate(true);
								} else {
									listener.onEndUpdate(false);
								}
							}
						} else {
							TerminalCommand2.this.updating = false;
							if (listener != null) {
								listener.onError(SDKException.SDK_CMD_ERROR_PARAM[0], "输入流不能为空");
							}
						}
					} catch (SDKException e) {
						e.printStackTrace();
						TerminalCommand2.this.updating = false;
						if (listener != null)
							listener.onError(e.getErrCode(), e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						TerminalCommand2.this.updating = false;
						if (listener != null)
							listener.onError("Other error", e.getMessage());
					}
				};

			}.start();
		}
	}

	/**
	 * Follows the same three steps as processUpgradeStep (start packet, blocks, MD5), but each
	 * packet also carries the file name; the caller judges success only by progress reaching 100.
	 */
	private void processNamedStep(byte[] fileName, byte[] TMSData, OnUpdateCallback listener) throws SDKException {
		byte[] sendData = null;
		switch (this.step) {
		case 1:
			sendData = sendNamedPacket(1, fileName, null);

			break;
		case 2:
			if (this.offset + this.blockSize > TMSData.length) {
				byte[] data_b = new byte[TMSData.length % this.blockSize];
				System.arraycopy(TMSData, this.offset, data_b, 0, data_b.length);
				this.offset += data_b.length;
				sendData = sendNamedPacket(2, fileName, data_b);
			} else {
				byte[] data_b = new byte[this.blockSize];
				System.arraycopy(TMSData, this.offset, data_b, 0, data_b.length);
				this.offset += this.blockSize;
				sendData = sendNamedPacket(2, fileName, data_b);
			}
			break;
		case 3:
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md.update(TMSData, 0, TMSData.length);
			byte[] md_b = md.digest();
			String mdstr = "";
			for (int i = 0; i < md_b.length; i++) {
				String tmp = Integer.toString((md_b[i] & 255) + 256, 16);
				mdstr = mdstr + tmp.substring(1);
			}
			sendData = sendNamedPacket(3, fileName, StringUtil.hexStr2Bytes(mdstr));
		}
		if (sendData == null) {
			this.finished = true;
		} else {
			handleUpdateResponse(TMSData, sendData, listener);
		}
	}

	/**
	 * Payload layout: two length bytes and the name, then the step byte, then two length bytes and
	 * the data. The size 5 + name + data counts both length prefixes and the step byte, so a
	 * 10-byte name and a 2000-byte block give 2015 bytes. appendLLVARBuffer returns the offset
	 * where the step byte goes.
	 */
	private byte[] sendNamedPacket(int step, byte[] fileName, byte[] dataPacket) throws SDKException {

		byte[] cmd = { (byte) 0x1D, 0x0D };
		byte[] datas;
		if (dataPacket == null) {
			datas = new byte[5 + fileName.length];
		} else {
			datas = new byte[5 + fileName.length + dataPacket.length];
		}
		int idx = 0;
		idx = appendLLVARBuffer(datas, idx, fileName);

		datas[idx] = (byte) step;
		idx++;

		appendLLVARBuffer(datas, idx, dataPacket);
		TransferResponse response = Transfer.getInstance().translate(cmd, datas, 10 * 1000, 3);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] bResult = response.getData();
			return bResult;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * Parses the byteToStr text of the reply as a decimal integer. Null or empty data leaves -1,
	 * and non-numeric text throws NumberFormatException.
	 */
	public int getCount() throws SDKException {
		int count = -1;
		byte[] cmd = { (byte) 0x1D, 0x0E };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 10 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] re = response.getData();
			if (re != null && re.length > 0) {
				count = Integer.valueOf(StringUtil.byteToStr(response.getData()));
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
		return count;
	}

	/**
	 * 终端复位
	 *
	 * @throws SDKException
	 */
	public void resetTerminal() throws SDKException {
		// An OK code ends the method with nothing more to do; any other code throws.
		byte[] cmd = { (byte) 0xFE, 0x05 };

		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {

		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 查询按键信息
	 *
	 * @return 十六进制字符串，无数据时返回空串
	 * @throws SDKException
	 */
	public String getKeyInfo() throws SDKException {
		byte[] cmd = { (byte) 0xFC, 0x01 };

		// Uses 3 as the fourth translate argument; a non-OK code throws, and only an OK reply that
		// carries data produces hex text.
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 3);

		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			if (response.getData() != null && response.getData().length > 0) {
				String ret = StringUtil.bytesToHexString(response.getData());
				Log.d("Command", "ret-->" + ret);
				return ret;
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
		return "";
	}

	/**
	 * 设置锁定状态
	 *
	 * @param drkData 十六进制字符串数据
	 * @throws SDKException
	 */
	public String setKeyHex(String drkData) throws SDKException {
		// The hex text is converted by hexString2Bytes and sent as the whole payload. Only the OK
		// and ERR_PARAM codes come back as code text; every other code returns an empty string and
		// nothing is thrown, so callers have to tell the cases apart by the returned value.
		byte[] cmd = { (byte) 0xFC, 0x02 };

		byte[] data_b = StringUtil.hexString2Bytes(drkData);

		TransferResponse response = Transfer.getInstance().translate(cmd, data_b, 60 * 1000, 0);
		Log.d("Command", "getRespCode-->" + response.getRespCode());
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return response.getRespCode();
		} else if (SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM[0].equals(response.getRespCode())) {
			return response.getRespCode();
		} else {
			return "";
		}
	}

	/**
	 * 在线锁定
	 *
	 * @param msg  原文数据
	 * @throws SDKException
	 */
	public String lockOnline(byte[] msg) throws SDKException {
		// msg is sent without framing as the payload, and the result follows the same rules as
		// setKeyHex: OK or ERR_PARAM code text, otherwise an empty string.
		byte[] cmd = { (byte) 0xFC, 0x03 };

		TransferResponse response = Transfer.getInstance().translate(cmd, msg, 60 * 1000, 0);
		Log.d("Command", "lockOnline-RespCode-->" + response.getRespCode());
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return response.getRespCode();
		} else if (SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM[0].equals(response.getRespCode())) {
			return response.getRespCode();
		} else {
			return "";
		}
	}

	/**
	 * 执行加密操作
	 *
	 * @param msg  原文数据
	 * @return 加密结果，失败时返回null
	 * @throws SDKException
	 */
	public byte[] encryptData(byte[] msg) throws SDKException {
		byte[] cmd = { (byte) 0xFC, 0x04 };
		// The request is LLVAR-framed: len2LLVAR's bytes go to the front and msg follows at offset
		// 2, so a 5-byte msg gives a 7-byte payload. A null msg fails with NullPointerException.
		byte[] bytesData = new byte[msg.length + 2];
		byte[] length_b = LengthUtil.len2LLVAR(msg.length);
		System.arraycopy(length_b, 0, bytesData, 0, length_b.length);
		System.arraycopy(msg, 0, bytesData, 0 + 2, msg.length);
		TransferResponse response = Transfer.getInstance().translate(cmd, bytesData, 60 * 1000, 0);
		Log.d("Command", "k21Encrypt-RespCode-->" + response.getRespCode());
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			if (response.getData() != null && response.getData().length > 0) {
				byte[] result_b = response.getData();
				Log.d("Command", "k21Encrypt-result_b-->" + StringUtil.bytesToHexString(response.getData()));
				checkAvailable(result_b, 0, 2);
				byte[] bfLen = new byte[2];
				System.arraycopy(result_b, 0, bfLen, 0, 2);
				// The reply's length prefix is read as decimal digits of its hex text, so with two
				// hex digits per byte, 0x01 0x28 means 128 bytes, not 296. checkAvailable then
				// makes sure that many bytes follow the prefix.
				int len = Integer.parseInt(StringUtil.bytesToHexString(bfLen));
				checkAvailable(result_b, 2, len);
				byte[] tlv_b = new byte[len];
				System.arraycopy(result_b, 0 + 2, tlv_b, 0, len);

				return tlv_b;
			}
		}
		// A non-OK code or an empty reply returns null rather than throwing.
		return null;
	}

	/**
	 * 查询终端信息，依次解析 PN、SN、RANDOM、IMEI、篡改时间戳、篡改代码、固件版本、TINFO哈希值
	 *
	 * @return Map，失败时返回null
	 * @throws SDKException IOException
	 */
	public Map<String, byte[]> queryTerminalInfo(String infoID, String algo) throws SDKException, IOException {
		byte[] cmd = { (byte) 0xFC, 0x05 };
		// The request is two LLVAR fields, infoID then algo, each encoded by String.getBytes in
		// the platform default charset.
		byte[] bID = infoID.getBytes();
		byte[] bAlgo = algo.getBytes();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(LengthUtil.len2LLVAR(bID.length));
		bo.write(bID);
		bo.write(LengthUtil.len2LLVAR(bAlgo.length));
		bo.write(bAlgo);

		Map<String, byte[]> map = new HashMap<String, byte[]>();
		Log.d("Command", "bo-->" + StringUtil.bytesToHexString(bo.toByteArray()));
		TransferResponse response = Transfer.getInstance().translate(cmd, bo.toByteArray(), 2 * 10 * 1000, 0);
		Log.i("Command", "getRespCode-->" + response.getRespCode());
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] result_b = response.getData();
			Log.d("Command", "k21Encrypt-result_b-->" + StringUtil.bytesToHexString(response.getData()));

			byte[] lenByte = null;
			int len = 0;
			byte[] bData = null;
			int start = 0;
			// The reply is read as eight consecutive fields in this key order, each a two-byte
			// length read as decimal digits (0x00 0x16 means 16) followed by that many bytes.
			// Fewer fields, or a length running past the end, throws SDKException through
			// checkAvailable, and bytes after the eighth field are ignored.
			String[] key = { "PN", "SN", "RANDOM", "IMEI", "TAMPER-TIMESTAMP", "TAMPER-CODE", "FIRMWARE-VERSION", "SHA(TINFO)" };

			for (int i = 0; i < key.length; i++) {
				checkAvailable(result_b, start, 2);
				lenByte = new byte[2];
				System.arraycopy(result_b, start, lenByte, 0, lenByte.length);
				start += lenByte.length;
				len = Integer.parseInt(StringUtil.bytesToHexString(lenByte));
				checkAvailable(result_b, start, len);
				bData = new byte[len];
				System.arraycopy(result_b, start, bData, 0, bData.length);
				start += bData.length;
				map.put(key[i], bData);
			}

			return map;

		} else {
			// A non-OK code returns null instead of throwing.
			return null;
		}
	}

	/**
	 * 验签锁定数据
	 *
	 * @return 响应码
	 * @throws SDKException IOException
	 */
	public String verifyLockInfo(byte[] bytesPKHash, byte[] bytesMac) throws SDKException, IOException {
		// The payload is LLVAR(hash) followed by LLVAR(mac). The response code is returned as it
		// is, without checking it against OK, so the caller decides what counts as success.
		byte[] cmd = { (byte) 0xFC, 0x06 };
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(LengthUtil.len2LLVAR(bytesPKHash.length));
		bo.write(bytesPKHash);
		bo.write(LengthUtil.len2LLVAR(bytesMac.length));
		bo.write(bytesMac);
		Log.d("Command", "bo-->" + StringUtil.bytesToHexString(bo.toByteArray()));

		TransferResponse response = Transfer.getInstance().translate(cmd, bo.toByteArray(), 2 * 10 * 1000, 0);
		String rtnCode = response.getRespCode();
		return rtnCode;
	}

	/**
	 * 按指定算法验签并解锁
	 *
	 * @return 响应码
	 * @throws SDKException IOException
	 */
	public String verifyUnlockAlg(byte[] bytesPKHash, byte[] bytesMac, byte keyType) throws SDKException, IOException {
		// Same framing as verifyLockInfo, with keyType appended as one final byte after the two
		// length-prefixed fields.
		byte[] cmd = { (byte) 0xFC, 0x08 };
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(LengthUtil.len2LLVAR(bytesPKHash.length));
		bo.write(bytesPKHash);
		bo.write(LengthUtil.len2LLVAR(bytesMac.length));
		bo.write(bytesMac);
		bo.write(keyType);
		Log.d("Command", "veriyUnLockForAlg-->" + StringUtil.bytesToHexString(bo.toByteArray()));

		TransferResponse response = Transfer.getInstance().translate(cmd, bo.toByteArray(), 2 * 10 * 1000, 0);
		String rtnCode = response.getRespCode();
		return rtnCode;
	}

	/**
	 * 明文透传
	 *
	 * @return 终端返回的数据
	 * @throws SDKException IOException
	 */
	public byte[] transmit(byte[] data) throws SDKException, IOException {
		// The data is logged and sent without framing; the response code is not examined, and the
		// reply body is returned as it arrives.
		byte[] cmd = { (byte) 0x2F, 0x01 };
		Log.d("Command", "transmission-->" + StringUtil.bytesToHexString(data));
		TransferResponse response = Transfer.getInstance().translate(cmd, data, 2 * 10 * 1000, 3);
		return response.getData();
	}

	/**
	 * 写入字符串
	 *
	 * @param type  写入的类型
	 * @param value 字符串，按GBK编码发送
	 * @return true:成功
	 * @throws SDKException
	 */
	public boolean writeTagString(byte type, String value) throws SDKException {
		byte[] cmd = { (byte) 0xFF, 1 };

		// Payload: the type byte, two length bytes from len2LLVAR, then the GBK bytes, so "AB"
		// gives 5 bytes. If the conversion yields null, length 0 is sent with no content.
		byte[] datas = StringUtil.str2bytesGBK(value);
		int datasLen = (datas == null ? 0 : datas.length);
		byte[] buffer = new byte[1 + 2 + datasLen];
		// 标签类型
		buffer[0] = type;
		// 字符串长度
		byte[] llvar = LengthUtil.len2LLVAR(datasLen);
		buffer[1] = llvar[0];
		buffer[2] = llvar[1];
		// 字符串内容
		if (datas != null) {
			System.arraycopy(datas, 0, buffer, 3, datasLen);
		}

		TransferResponse response = Transfer.getInstance().translate(cmd, buffer, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {

			return true;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 读取字符串
	 *
	 * @param tag 字符串标签
	 * @return 按GBK解码的字符串
	 * @throws SDKException
	 */
	public String readStringField(byte tag) throws SDKException {
		byte[] cmd = { (byte) 0xFF, 0x02 };
		byte[] data_b = new byte[1];
		data_b[0] = (byte) tag;

		// The reply is two length bytes, decoded by LengthUtil.llvar2Len, then that many GBK
		// bytes; any bytes after them are ignored.
		TransferResponse response = Transfer.getInstance().translate(cmd, data_b, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			if (response.getData() != null) {
				byte[] reply_data = response.getData();
				byte[] signDataLength = new byte[2];
				int idx = 0;

				checkAvailable(reply_data, idx, signDataLength.length);
				System.arraycopy(reply_data, idx, signDataLength, 0, signDataLength.length);
				idx += signDataLength.length;

				int llvar = LengthUtil.llvar2Len(signDataLength[0], signDataLength[1]);// 内容的长度
				checkAvailable(reply_data, idx, llvar);
				byte sendData[] = new byte[llvar];

				System.arraycopy(reply_data, idx, sendData, 0, sendData.length);
				idx += sendData.length;
				String stringData = StringUtil.byteToGBK(sendData);
				return stringData;
			} else {
				throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 检查终端芯片自检结果
	 *
	 * @return true : 自检通过 false : 自检不通过
	 * @throws SDKException
	 */
	public boolean isSelfTestOk() throws SDKException {
		byte[] cmd = { (byte) 0xFF, 0x03 };

		// A null data array throws COMMUNICATE_ERR_RESULT_NULL, and an empty one throws
		// ArrayIndexOutOfBoundsException at the first-byte read.
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			if (response.getData() != null) {
				if (response.getData()[0] == 0) {
					return true;
				} else {
					return false;
				}
			} else {
				throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 设置标志位
	 *
	 * @param eFlag 标志位
	 * @return
	 * @throws SDKException
	 */
	public boolean setFlag(int eFlag) throws SDKException {
		// eFlag is cut to one byte. Unlike most commands here, a non-OK code gives false instead
		// of an exception.
		byte[] cmd = { (byte) 0xFE, 0x01 };// 命令码
		byte[] param = new byte[1];// 字段定义
		param[0] = (byte) eFlag;

		TransferResponse response = Transfer.getInstance().translate(cmd, param, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 清除标志位
	 *
	 * @param eFlag 标志位
	 * @return
	 * @throws SDKException
	 */
	public boolean clearFlag(int eFlag) throws SDKException {
		// Same framing and result rule as setFlag, with command FE 02.
		byte[] cmd = { (byte) 0xFE, 0x02 };// 命令码
		byte[] param = new byte[1];// 字段定义
		param[0] = (byte) eFlag;

		TransferResponse response = Transfer.getInstance().translate(cmd, param, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 查询标志
	 *
	 * @return
	 * @throws SDKException
	 */
	public boolean queryFlag() throws SDKException {
		// true means only that the response code was OK; the reply data is not read.
		byte[] cmd = { (byte) 0xFE, 0x03 };// 命令码

		TransferResponse response = Transfer.getInstance().translate(cmd, null, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置设备模式
	 *
	 * @param eModel 模式
	 * @return 命令执行成功返回true
	 * @throws SDKException
	 */
	public boolean setMode(int eModel) throws SDKException {

		// eModel is sent as its low byte, and non-OK codes give false.
		byte[] cmd = { (byte) 0xF1, 0x04 };
		byte[] param = new byte[1];// 字段定义
		param[0] = (byte) eModel;

		TransferResponse response = Transfer.getInstance().translate(cmd, param, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 查询设备模式
	 *
	 * @return 模式值
	 * @throws SDKException
	 */
	public int getMode() throws SDKException {

		int eModel;
		byte[] cmd = { (byte) 0xF1, 0x05 };

		TransferResponse response = Transfer.getInstance().translate(cmd, null, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			// The signed byte is widened to int, so 0xFF comes back as -1; null or empty data
			// throws at this read.
			eModel = response.getData()[0];
		} else {
			throw new SDKException(response.getRespCode());
		}
		return eModel;
	}

	/**
	 * 查询状态字节
	 *
	 * @return
	 * @throws SDKException
	 */
	public byte getStatusByte() throws SDKException {
		byte[] cmd = { (byte) 0x1D, 0x14 };
		// Returns the first reply byte unchanged; empty data throws
		// ArrayIndexOutOfBoundsException.
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return response.getData()[0];
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 设置状态字节
	 *
	 * @param status
	 * @return 执行成功为true
	 * @throws SDKException
	 */
	public boolean setStatusByte(byte status) throws SDKException {
		byte[] cmd = { (byte) 0x1D, 0x13 };
		byte[] data = new byte[1];
		data[0] = status;
		// The status byte is the whole payload; success returns true and any other code throws.
		TransferResponse response = Transfer.getInstance().translate(cmd, data, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 设置设备时间
	 *
	 * @param time 14位时间字符串
	 * @throws SDKException
	 */
	public boolean setTime(String time) throws SDKException {
		// Only the length is checked: any 14-character string is sent as its default-charset
		// bytes, while null or a wrong length returns false without contacting the terminal.
		if (time == null || time.length() != 14) {
			return false;
		}
		byte[] cmd = { (byte) 0x1D, 0x04 };
		byte[] data_b = time.getBytes();

		TransferResponse response = Transfer.getInstance().translate(cmd, data_b, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 获取设备时间
	 *
	 * @return 时间字符串
	 * @throws SDKException
	 */
	public String getTime() throws SDKException {

		byte[] cmd = { (byte) 0x1D, 0x05 };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			// Decodes the whole reply with the platform default charset, with no check on its
			// length or format.
			return new String(response.getData());
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 获取硬件ID
	 *
	 * @return
	 * @throws SDKException
	 */
	public String getHardwareId() throws SDKException {

		byte[] cmd = { (byte) 0xF1, (byte) 0x06 };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			// Exactly four data bytes are required; any other size, none included, throws
			// COMMUNICATE_ERROR_OTHER.
			if (response.getData() != null && response.getData().length == 4) {
				return StringUtil.byte2HexStr(response.getData());
			} else {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 查询设备状态
	 *
	 * @return
	 * @throws SDKException
	 */
	public byte getStatus() throws SDKException {
		byte[] cmd = { (byte) 0xF1, (byte) 0x07 };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			// Only the first byte is returned, and an OK reply with no data throws
			// COMMUNICATE_ERR_RESULT_NULL.
			if (response.getData() != null && response.getData().length > 0) {
				return response.getData()[0];
			} else {
				throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 检查标识位
	 *
	 * @param flag 标识位编号
	 * @return true/false
	 * @throws SDKException
	 */
	public boolean checkFlag(int flag) throws SDKException {
		byte[] cmd = { (byte) 0x1D, 0x12 };
		byte[] data = new byte[1];
		data[0] = (byte) flag;
		TransferResponse response = Transfer.getInstance().translate(cmd, data, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			// true when the first reply byte is zero; empty data throws
			// ArrayIndexOutOfBoundsException.
			return response.getData()[0] == (byte) 0 ? true : false;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 设置四个长度参数，每个参数按LLVAR两字节发送
	 *
	 * @return
	 */
	public boolean setFourLengths(int upp, int usb, int lub, int lup) throws SDKException {
		// LengthUtil.len2LLVAR encodes each value, and only the first two bytes of each result are
		// used, in the order upp, usb, lub, lup. This is the same command code as setFourParams,
		// but with a different encoding of the values.
		byte[] cmd = { (byte) 0x1D, 0x01 };
		byte[] data = new byte[8];
		byte[] byUpp = LengthUtil.len2LLVAR(upp);
		byte[] byUsb = LengthUtil.len2LLVAR(usb);
		byte[] byLub = LengthUtil.len2LLVAR(lub);
		byte[] byLup = LengthUtil.len2LLVAR(lup);
		data[0] = byUpp[0];
		data[1] = byUpp[1];
		data[2] = byUsb[0];
		data[3] = byUsb[1];
		data[4] = byLub[0];
		data[5] = byLub[1];
		data[6] = byLup[0];
		data[7] = byLup[1];
		TransferResponse response = Transfer.getInstance().translate(cmd, data, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 写入一个四字节整数值
	 */
	public boolean setIntValue(int value) throws SDKException {
		byte[] cmd = { (byte) 0x1D, (byte) 0x1D };
		// The payload is a zero byte followed by the four bytes from BytesUtil.getBytes(value), in
		// the order that method produces them.
		byte[] data = new byte[5];
		byte[] bValue = BytesUtil.getBytes(value);
		data[0] = (byte) 0;
		data[1] = bValue[0];
		data[2] = bValue[1];
		data[3] = bValue[2];
		data[4] = bValue[3];
		TransferResponse response = Transfer.getInstance().translate(cmd, data, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return true;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * 回显接口 用于检查串口通信是否可靠
	 *
	 * @param data
	 * @return
	 */
	public byte[] echoData(byte[] data) throws SDKException {
		// Null or empty input is rejected before anything is sent. The data goes out LLVAR-framed
		// through translateForEcho with 0 as the last argument, and the reply should hold one
		// LLVAR field at offset 0.
		if (data == null || data.length <= 0) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		byte[] cmd = { (byte) 0x1D, 0x0A };

		byte[] send = new byte[2 + data.length];
		int idx = 0;
		idx = appendLLVARBuffer(send, idx, data);

		TransferResponse response = Transfer.getInstance().translateForEcho(cmd, send, 0);

		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return getLLVARBuffer(response.getData(), 0).data;
		} else {
			throw new SDKException(response.getRespCode());
		}

	}

	/**
	 * 一次读取一包数据
	 *
	 * @param block
	 * @return
	 * @throws SDKException
	 */
	public byte[] fetchBlock(byte block) throws SDKException {
		// Block number 0 is rejected. Any other value, negative bytes included, is sent as the
		// one-byte payload, and the reply's LLVAR field at offset 0 is returned.
		if (block == 0x00) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = { 0x1d, 0x0b };
		TransferResponse response = Transfer.getInstance().translateForEcho(cmd, new byte[] { block }, 5);

		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			return getLLVARBuffer(response.getData(), 0).data;
		} else {
			throw new SDKException(response.getRespCode());
		}
	}

	// 获取设备型号
	public DeviceModel getDeviceModel() throws SDKException {
		// Runs a full getDeviceInfo exchange, then classifies the model by substrings of the
		// upper-cased app version. The tests run in a fixed order and the first match wins; if
		// none match, the model type keeps DeviceModel's default.
		DeviceInfo info = getDeviceInfo();
		String alloyDeviceInfo = info.getAppVersion().toUpperCase();
		int startIndex = info.getAppVersion().length();

		DeviceModel store = new DeviceModel();

		if (alloyDeviceInfo.contains("X990")) {
			store.setModelType(1);
		} else if (alloyDeviceInfo.contains("H6")) {
			store.setModelType(3);
		} else if (alloyDeviceInfo.contains("P990")) {
			store.setModelType(2);
		} else if (alloyDeviceInfo.contains("I80") || alloyDeviceInfo.contains("i80")) {
			store.setModelType(4);
		} else if (alloyDeviceInfo.contains("I50") || alloyDeviceInfo.contains("i50")) {
			store.setModelType(7);
		} else if (alloyDeviceInfo.contains("M60") || alloyDeviceInfo.contains("m60")) {
			store.setModelType(8);
		} else if (alloyDeviceInfo.contains("X970")) {
			store.setModelType(5);
		} else if (alloyDeviceInfo.contains("X950")) {
			store.setModelType(6);
		}
		// The version is the last five characters of the app version with dots removed, parsed as
		// an int: "1.0.5" gives 105. A shorter string or non-digits there throw a runtime
		// exception.
		store.setVersion(Integer.valueOf(info.getAppVersion().substring(startIndex - 5, startIndex).replace(".", "")));
		return store;
	}

	// 发送字符串数据
	public byte[] sendStringData(String data) throws SDKException {
		byte[] cmd = { 0x1F, 1 };
		// Payload: type byte 0x01, two length bytes from encodeLength, then the bytes of data in
		// the default charset. For 123 bytes of data the length bytes are 0x01 and 0x23.
		byte[] data_b = data.getBytes();
		byte[] llvarbs = encodeLength(data_b.length);
		byte[] senddata = new byte[1 + llvarbs.length + data_b.length];
		int idx = 0;
		senddata[idx] = 0x01;// 类型
		idx++;
		System.arraycopy(llvarbs, 0, senddata, idx, llvarbs.length);

		idx += llvarbs.length;

		System.arraycopy(data_b, 0, senddata, idx, data_b.length);

		TransferResponse response = Transfer.getInstance().translate(cmd, senddata, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			if (response.getData() != null && response.getData().length > 0) {
				return response.getData();
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
		// Null comes back for an OK reply without data; non-OK codes throw.
		return null;
	}

	// 检查对应标识
	public boolean checkByteFlag(byte data) throws SDKException {
		// (byte) 241 is 0xF1, so this is command F1 10. An OK reply is true only when its first
		// byte is 0x00, and an empty reply gives false rather than an exception.
		byte[] cmd = { (byte) 241, 16 };
		byte[] senddata = new byte[1];
		senddata[0] = data;
		TransferResponse response = Transfer.getInstance().translate(cmd, senddata, 2 * 1000, 3);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			throw new SDKException(response.getRespCode());
		} else {
			if (response.getData() != null && response.getData().length > 0) {
				if (response.getData()[0] == 0x00) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * The first byte holds length / 100 as a plain binary value, and the second holds length % 100
	 * in BCD: 245 gives 0x02 and 0x45. From 25600 on, length / 100 no longer fits in one byte and
	 * the cast wraps.
	 */
	private byte[] encodeLength(int length) {
		// 拆分 Length 为两部分
		byte firstPart = (byte) (length / 100);
		byte secondPart = toBcdByte((length % 100));

		// 将两部分组合为 LLVAR 字节
		byte[] resultBytes = new byte[2];
		resultBytes[0] = firstPart;
		resultBytes[1] = secondPart;
		return resultBytes;
	}

	public static byte toBcdByte(int value) { // 十位转换
		// Puts the tens digit in the high nibble and the units digit in the low one, so 45 gives
		// 0x45. Valid BCD comes out for 0 to 99, and encodeLength passes length % 100, which stays
		// in that range.
		int highNibble = (value / 10) << 4;
		int lowNibble = value % 10;

		byte bcdByte = (byte) ((highNibble | lowNibble) & 0xFF);
		return bcdByte;
	}

	/**
	 * 获取序列号
	 *
	 * @return hex string
	 */
	public String getSerialNumber() throws SDKException {
		// Command 2D FF. Reply: a status byte, then two length bytes at offset 1 read as decimal
		// digits of their hex text, then that many bytes, returned as hex text. A non-zero status
		// or an empty reply returns null, and non-OK codes throw.
		byte[] cmd = { 0x2d, (byte) 0xff };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] result_b = response.getData();
			if (result_b != null && result_b.length > 0) {
				if (result_b[0] == 0x00) {
					// 解析
					checkAvailable(result_b, 1, 2);
					byte[] bfLen = new byte[2];
					System.arraycopy(result_b, 1, bfLen, 0, 2);
					int len = Integer.parseInt(StringUtil.bytesToHexString(bfLen));
					checkAvailable(result_b, 1 + 2, len);
					byte[] tlv_b = new byte[len];
					System.arraycopy(result_b, 1 + 2, tlv_b, 0, tlv_b.length);
					return StringUtil.byte2HexStr(tlv_b);
				}
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
		return null;
	}

	/**
	 * 特殊命令
	 *
	 * @param data
	 * @return
	 * @throws SDKException
	 */
	public byte[] sendLlvarCommand(byte[] data) throws SDKException {
		// 'o' is the character code 0x6F, used as the first command byte. Null data is rejected;
		// otherwise the data goes out LLVAR-framed, and the reply must be longer than one byte for
		// its LLVAR field to be read, else null is returned.
		byte[] cmd = { 'o', 0x01 };
		byte[] response_data = null;
		if (data != null) {
			byte[] send = new byte[2 + data.length];
			int idx = 0;
			idx = appendLLVARBuffer(send, idx, data);
			TransferResponse response = Transfer.getInstance().translate(cmd, send, 5 * 1000, 0);
			if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
				if (response.getData() != null && response.getData().length > 1) {
					byte[] bData = response.getData();
					response_data = getLLVARBuffer(bData, 0).data;
				}
			} else {
				throw new SDKException(response.getRespCode());
			}
		} else {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		return response_data;
	}

	public CertificateHashResult getCertificateHash() throws SDKException {
		CertificateHashResult hashResult = new CertificateHashResult();
		// Reply: the status in the first byte, then an LLVAR hash from offset 1. An OK reply with
		// no data is reported as status 0xFF with no hash set, so callers see a status value
		// rather than an exception.
		byte[] cmd = { (byte) 0x7F, 0x01 };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] reply_data = response.getData();
			if (reply_data != null && reply_data.length > 0) {
				// 首字节为状态
				hashResult.setStatus(reply_data[0]);
				hashResult.setHashValue(getLLVARBuffer(reply_data, 1).data);
			} else {
				hashResult.setStatus((byte) (0xFF));
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
		return hashResult;
	}

	/**
	 * 证书校验 <br>
	 * 使用该接口
	 *
	 * @param certificate 校验证书内容
	 * @return true 为校验通过
	 * @throws SDKException
	 */
	public boolean verifyCertificate(byte[] certificate) throws SDKException {
		// The certificate goes out as one LLVAR field after the null check. Only a status byte of
		// 0x00 means success; an empty reply or any other status gives false.
		byte[] cmd = { (byte) 0xFF, (byte) 0x0C };
		CertificateHashResult hashResult = new CertificateHashResult();
		if (certificate == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] data = new byte[2 + certificate.length];
		appendLLVARBuffer(data, 0, certificate);
		TransferResponse response = Transfer.getInstance().translate(cmd, data, 5 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] reply_data = response.getData();
			if (reply_data != null && reply_data.length > 0) {
				// 首字节为状态
				if (reply_data[0] == 0x00) {
					return true;
				}
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
		return false;
	}

	/**
	 * 读取固定数据块
	 *
	 * @return
	 * @throws SDKException
	 */
	public byte[] readFixedBlock() throws SDKException {
		// Command FF 04. On status 0x00 the result is extracted by getFIXBuffer with arguments 4
		// and 1; other statuses or an empty reply return null, and non-OK codes throw.
		byte[] cmd = { (byte) 0xFF, (byte) 0x04 };
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2 * 1000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			byte[] reply_data = response.getData();
			if (reply_data != null && reply_data.length > 0) {
				// 首字节为状态
				if (reply_data[0] == 0x00) {
					return getFIXBuffer(reply_data, 4, 1).data;
				}
			}
		} else {
			throw new SDKException(response.getRespCode());
		}
		return null;
	}

	public boolean getKeyHomeState(Context context) throws SDKException {
		// Goes through the Android system service named "SoSDKService" instead of the Transfer
		// channel. A missing service throws SDK_CMD_TERMINAL_RESULT; a RemoteException is printed
		// and the method returns false.
		SoSDKManager sdkManager = (SoSDKManager) context.getSystemService("SoSDKService");
		if (sdkManager != null) {
			try {
				return sdkManager.getKeyHomeState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}
		return false;
	}

	public void setKeyHomeState(Context context, boolean state) throws SDKException {
		// Same service lookup as getKeyHomeState. A RemoteException is printed and not rethrown,
		// so the caller gets no sign that the state was not set.
		SoSDKManager sdkManager = (SoSDKManager) context.getSystemService("SoSDKService");
		if (sdkManager != null) {
			try {
				sdkManager.setKeyHomeState(state);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}
	}

	/**
	 * 获取RAM大小（固定值）
	 *
	 * @return
	 */
	public String getRamSize() {
		// Constant text; the terminal is not queried.
		return "1G";
	}

	/**
	 * 获取存储大小（固定值）
	 *
	 * @return
	 */
	public String getStorageSize() {
		// Constant text; the terminal is not queried.
		return "8G";
	}

}
