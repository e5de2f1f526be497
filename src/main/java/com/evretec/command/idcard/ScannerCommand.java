/*
 * Drives a card-reader module through Transfer: each device method builds a two-byte command and
 * an optional parameter payload, calls translate with a timeout in milliseconds, and throws
 * SDKException with the returned code unless it matches TERMINAL_CMD_RSP_CODE_OK[0]. Replies are
 * then returned raw, unwrapped through getLLVARBuffer, or judged by their first byte. readIdCard
 * and readIdCardQuick pass a fixed 1285-byte block to parseIdCard, which can turn the photo into
 * PNG bytes through IDCReaderSDK and a temporary file, then decodes the UTF-16LE text fields into
 * an IdCardInfo. Callers share one instance from getInstance.
 */
package com.evretec.command.idcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ScannerCommand extends BaseCommand {

	/**
	 * Shared instance; because the constructor is private, getInstance is the only way to obtain
	 * one.
	 */
	private static ScannerCommand instance;

	/**
	 * 默认延时时间
	 */
	protected final int defaultTimeout = 2 * 1000;

	private ScannerCommand() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ScannerCommand getInstance() {
		if (instance == null) {
			instance = new ScannerCommand();
		}
		return instance;
	}

	/**
	 * 发送指令并返回响应数据
	 * 
	 * @param param
	 *            指令参数
	 * @param timeout
	 *            延时时间(s)
	 * @return 响应数据
	 * @throws SDKException
	 *             请捕获并处理该异常
	 */
	public byte[] sendWithTimeout(byte param, int timeout) throws SDKException {
		// 0x00 - 0x1f evaluates to -31, which as a byte is 0xE1; every device command in this
		// class except setParam starts with this byte and differs only in the second byte.
		byte[] command = new byte[] { 0x00 - 0x1f, 0x01 };
		// timeout is given in seconds but translate takes milliseconds, so a timeout of 3 becomes
		// 3000.
		TransferResponse response = Transfer.getInstance().translate(command, new byte[] { param }, timeout * 1000, 0);
		// Any result code other than the first OK code aborts with an SDKException carrying that
		// code; the same check guards every device call below.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return response.getData();
		}
	}

	/**
	 * 读取可变长度的数据
	 * 
	 * @param param
	 *            读取参数
	 * @return 返回可变长度数据数据机构: LL +...
	 * @throws SDKException
	 *             请捕获并处理该异常
	 */
	public byte[] fetchLLVARData(byte param) throws SDKException {

		// Uses the same subcommand 0x03 as readRaw, but waits 5 seconds and passes the reply
		// through getLLVARBuffer from offset 0 instead of returning it unchanged.
		byte[] command = new byte[] { 0x00 - 0x1f, 0x03 };
		byte[] childrenCmd = new byte[] { param };
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return getLLVARBuffer(response.getData(), 0).data;
		}

	}

	/**
	 * 设置模块工作模式
	 * 
	 * @param param
	 *            模式参数
	 * @return 返回true表示设置完毕
	 * @throws SDKException
	 *             请捕获并处理该异常
	 */
	public boolean setMode(byte param) throws SDKException {
		// Only the result code matters here; the reply data is never examined.
		byte[] command = new byte[] { 0x00 - 0x1f, 0x04 };
		byte[] childrenCmd = new byte[] { param };
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return true;
		}
	}

	/**
	 * 写可变长度的数据
	 * 
	 * @param param
	 *            写参数
	 * @param parameterData
	 *            参数数据，可为null
	 * @return 返回响应中的可变长度数据
	 * @throws SDKException
	 *             请捕获并处理该异常
	 */
	public byte[] writeLLVAR(byte param, byte[] parameterData) throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x05 };

		// The payload is param, then two length bytes from len2LLVAR, then the data; for 5 data
		// bytes that is 3 + 5 = 8 bytes, with the data starting at index 3.
		int dataLen = 3 + (parameterData != null ? parameterData.length : 0);
		byte[] childrenCmd = new byte[dataLen];

		childrenCmd[0] = param;
		if (parameterData != null) {
			byte[] llvarLen = LengthUtil.len2LLVAR(parameterData.length);
			childrenCmd[1] = llvarLen[0];
			childrenCmd[2] = llvarLen[1];
			System.arraycopy(parameterData, 0, childrenCmd, 3, parameterData.length);
		} else {
			// A null parameter still sends both length bytes, each zero, so the payload is exactly
			// 3 bytes.
			childrenCmd[1] = 0;
			childrenCmd[2] = 0;
		}
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return getLLVARBuffer(response.getData(), 0).data;
		}
	}

	/**
	 * Works like writeLLVAR but uses subcommand 0x07 and inserts the timeout byte after param, so
	 * the length bytes move to indexes 2 and 3 and the data to index 4.
	 */
	public byte[] writeLLVARWithTag(byte param, byte timeout_secnod, byte[] parameterData) throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x07 };

		int dataLen = 4 + (parameterData != null ? parameterData.length : 0);
		byte[] childrenCmd = new byte[dataLen];

		childrenCmd[0] = param;
		childrenCmd[1] = timeout_secnod;
		if (parameterData != null) {
			byte[] llvarLen = LengthUtil.len2LLVAR(parameterData.length);
			childrenCmd[2] = llvarLen[0];
			childrenCmd[3] = llvarLen[1];
			System.arraycopy(parameterData, 0, childrenCmd, 4, parameterData.length);
		} else {
			childrenCmd[2] = 0;
			childrenCmd[3] = 0;
		}
		// The same timeout byte sets the wait, so a value of 10 gives 10000 milliseconds.
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, timeout_secnod * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return getLLVARBuffer(response.getData(), 0).data;
		}
	}

	/**
	 * 读取原始响应数据
	 * 
	 * @param param
	 *            读取参数
	 * @return 返回字节信息
	 * @throws SDKException
	 *             请捕获并处理该异常
	 */
	public byte[] readRaw(byte param) throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x03 };
		byte[] childrenCmd = new byte[] { param };
		// Waits only 2 seconds, against 5 in fetchLLVARData, and applies no LLVAR parsing to the
		// reply.
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, 2 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return response.getData();
		}
	}

	/**
	 * 写入可变长度的数据
	 * 
	 * @param param
	 *            写参数
	 * @param parameterData
	 *            参数数据，可为null
	 * @return 解析后的结果：结果码为响应首字节，结果码为0时数据为其余字节
	 * @throws SDKException
	 *             请捕获并处理该异常
	 */
	public TransferResponse writeAndParseResult(byte param, byte[] parameterData) throws SDKException {
		// Builds the same payload as writeLLVAR under subcommand 0x05, but waits 2 seconds and
		// interprets the reply itself.
		byte[] command = new byte[] { 0x00 - 0x1f, 0x05 };
		int dataLen = 3 + (parameterData != null ? parameterData.length : 0);
		byte[] childrenCmd = new byte[dataLen];

		childrenCmd[0] = param;
		if (parameterData != null) {
			byte[] llvarLen = LengthUtil.len2LLVAR(parameterData.length);
			childrenCmd[1] = llvarLen[0];
			childrenCmd[2] = llvarLen[1];
			System.arraycopy(parameterData, 0, childrenCmd, 3, parameterData.length);
		} else {
			childrenCmd[1] = 0;
			childrenCmd[2] = 0;
		}
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, 2 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			byte[] tempData = response.getData();
			TransferResponse parseResponse = new TransferResponse();
			// The first reply byte becomes the result code as its signed decimal text, so 0x00
			// gives "0" and 0xFF gives "-1".
			parseResponse.setResultCode(tempData[0] + "");
			// Only code "0" carries data: the reply {0x00, 0x12, 0x34} yields data {0x12, 0x34},
			// while any other code leaves the data unset.
			if (parseResponse.getResultCode().equals("0")) {
				byte[] resultData = new byte[tempData.length - 1];
				System.arraycopy(tempData, 1, resultData, 0, resultData.length);
				parseResponse.setData(resultData);
			}
			return parseResponse;
		}
	}

	/**
	 * 根据索引读取数据
	 * 
	 * @param type
	 *            索引，同时作为延时时间(s)
	 * 
	 * @return
	 * @throws SDKException
	 */
	public byte[] readDataByIndex(byte type) throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x08 };
		byte[] childrenCmd = new byte[] { type };
		// type serves both as the index sent to the device and as the wait in seconds, so type 3
		// waits 3000 milliseconds.
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, type * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return getLLVARBuffer(response.getData(), 0).data;
		}
	}

	/**
	 * 检查设备是否准备就绪
	 * 
	 * @return
	 * @throws SDKException
	 */
	public boolean isDeviceReady() throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x09 };
		TransferResponse response = Transfer.getInstance().translate(command, null, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			// A successful code with no data still counts as an error; otherwise a first byte of 0
			// means ready and any other value means not ready.
			if (response.getData() == null) {
				throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
			} else {
				if (response.getData()[0] == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * 解析身份证信息数据
	 * 
	 * @param idCardData 身份证数据-根据索引和长度取该对象值
	 * @param isReadFinger
	 * @param isDecodePhoto 是否需要解码照片
	 */
	private IdCardInfo parseIdCard(byte[] idCardData, boolean isReadFinger, boolean isDecodePhoto) throws SDKException {
		IdCardInfo cardInfo = new IdCardInfo();
		// Input that ByteUtil.isNullOrZero flags is rejected before any offset is read.
		if (ByteUtil.isNullOrZero(idCardData)) {
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
		}

		byte[] infoBuff = new byte[256];
		// The text fields take the 256 bytes that start 4 bytes into the block; the first 4 bytes
		// are skipped.
		System.arraycopy(idCardData, 4, infoBuff, 0, 256);
		if (isDecodePhoto) {
			int idCardData_length = 1295;
			// 1295 bytes is the 10-byte header plus the 1285-byte block that readIdCard and
			// readIdCardQuick pass in, so the two copies below fill the packet exactly.
			byte[] idCardData_packet = new byte[idCardData_length];
			byte[] headByte = StringUtil.hexStr2Bytes("AAAAAA96690508000090");
			System.arraycopy(headByte, 0, idCardData_packet, 0, 10);
			System.arraycopy(idCardData, 0, idCardData_packet, 10, idCardData.length);
			Log.i("", "idCardData.length : " + idCardData_length);

			try {
				// A nonzero return from this call stops the photo step with
				// COMMUNICATE_ERR_IMG_DECODE.
				int ret = IDCReaderSDK.a();
				if (ret != 0) {
					Log.i("", "2照片解码异常");
					throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_DECODE);
				} else {
					// This bitmap file is read back after the second IDCReaderSDK.a call and
					// deleted once its bytes have been converted.
					String path = Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp";
					// Only the first 1295 of these 1384 bytes are filled from the packet; the
					// remaining 89 stay zero.
					byte[] dataBuffer = new byte[1384];
					byte[] configParams = new byte[12];

					configParams[0] = 0x05;
					configParams[1] = 0x00;
					configParams[2] = 0x01;
					configParams[3] = 0x00;
					configParams[4] = 0x5B;
					configParams[5] = 0x03;
					configParams[6] = 0x33;
					configParams[7] = 0x01;
					configParams[8] = 0x5A;
					configParams[9] = (byte) 0xB3;
					configParams[10] = 0x1E;
					configParams[11] = 0x00;

					for (int i = 0; i < 1295; i++) {
						dataBuffer[i] = idCardData_packet[i];
					}

					// 解码后的照片写入 path 指向的临时文件
					ret = IDCReaderSDK.a(dataBuffer, configParams);
					// Only a return of 1 counts as success; any other value stops the photo step
					// with COMMUNICATE_ERR_IMG_DECODE.
					if (ret == 1) {
						Log.i("", "读卡成功");
					} else {
						Log.i("", "1照片解码异常");
						throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_DECODE);
					}
					try {
						FileInputStream is = new FileInputStream(path);
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The bitmap is encoded again as PNG into memory, and those PNG bytes, not
						// the file's contents, become the photo.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						bitmap.recycle();
						byte[] temp = baos.toByteArray();
						baos.close();
						cardInfo.setPhoto(temp);
						File file = new File(path);
						if (file.exists() && file.isFile()) {
							file.delete();
						}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_DECODE_FILE_NOT_FOUND);
					} catch (IOException e) {
						e.printStackTrace();
						throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
					}
				}

			} catch (Exception e2) {
				// This catch also receives the SDKExceptions thrown above, so every photo failure
				// leaves the method as a new SDKException built from the caught exception's
				// message.
				Log.i("", "3照片解码异常");
				throw new SDKException(e2.getMessage());
			}
		}

		try {
			// Each field is UTF-16LE, two bytes per character; the name takes bytes 0 to 29, which
			// is 15 characters.
			cardInfo.setName(new String(infoBuff, 0, 30, "UTF-16LE").trim());
			String genderTemp = new String(infoBuff, 30, 2, "UTF-16LE");
			// Gender is the single character in bytes 30 and 31; "1" gives 男 and anything else
			// gives 女.
			cardInfo.setGender(genderTemp.equals("1") ? "男" : "女");

			// The nation field is two characters in bytes 32 to 35, parsed as a number, so "01"
			// becomes 1 and maps to 汉; text that fails to parse yields an empty name.
			String nationTemp = new String(infoBuff, 32, 4, "UTF-16LE");
			String nation = "";
			try {
				nation = getNationName(Integer.parseInt(nationTemp));
			} catch (Exception e) {
				nation = "";
			}
			cardInfo.setNation(nation);
			// The remaining fields follow back to back: birthday at 36 to 51 (8 characters),
			// address at 52 to 121 (35), card number at 122 to 157 (18), authority at 158 to 187
			// (15), and the validity start and end at 188 to 203 and 204 to 219 (8 each), using
			// 220 of the 256 bytes.
			cardInfo.setBirthday(new String(infoBuff, 36, 16, "UTF-16LE").trim());
			cardInfo.setAddress(new String(infoBuff, 52, 70, "UTF-16LE").trim());
			cardInfo.setCardNum(new String(infoBuff, 122, 36, "UTF-16LE").trim());
			cardInfo.setRegistInstitution(new String(infoBuff, 158, 30, "UTF-16LE").trim());
			cardInfo.setValidStartDate(new String(infoBuff, 188, 16, "UTF-16LE").trim());
			cardInfo.setValidEndDate(new String(infoBuff, 204, 16, "UTF-16LE").trim());
		} catch (UnsupportedEncodingException e) {
			// If the charset is missing, the method returns null instead of throwing, and
			// readIdCard and readIdCardQuick pass that null straight back to their callers.
			e.printStackTrace();
			return null;
		}
		return cardInfo;
	}

	/**
	 * 获取设备工作状态信息
	 * 
	 * @return 状态字节，无数据时返回-1
	 * @throws SDKException
	 */
	public byte getStatusByte() throws SDKException {
		// Subcommand 0x0A is shared with isReadyQuick, which throws on an empty reply where this
		// method returns -1.
		byte[] command = new byte[] { 0x00 - 0x1f, 0x0A };
		TransferResponse response = Transfer.getInstance().translate(command, null, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			byte[] result = response.getData();
			if (result != null && result.length > 0) {
				return result[0];
			}
			return -1;
		}
	}

	/**
	 * 读取身份证信息
	 * 
	 * @return 身份证信息；首字节为0x0F时返回状态为1的对象
	 * @throws SDKException
	 */
	public IdCardInfo readIdCard() throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x0B };
		TransferResponse response = Transfer.getInstance().translate(command, null, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			byte[] result = response.getData();
			// The reply is a status byte, then two length bytes, then the card data, so anything
			// shorter than 3 bytes returns null.
			if (result.length < 3)
				return null;
			if (result[0] == 0x00) {
				// The length only decides whether parsing happens: when it is above zero, exactly
				// 1285 bytes are copied from index 3 whatever its value, and a length of 0 falls
				// through to the final null.
				int len = LengthUtil.llvar2Len(result[1], result[2]);
				System.out.println("len = " + len);
				if (len > 0) {
					byte[] idCardData = new byte[1285];
					System.arraycopy(result, 3, idCardData, 0, 1285);
					// Photo decoding is requested, so every successful read passes through the
					// IDCReaderSDK step and the temporary file.
					return parseIdCard(idCardData, false, true);
				}
			} else if (result[0] == 0x0F) {
				// Status 0x0F yields an otherwise empty IdCardInfo with status 1, which callers
				// can tell apart from the null returned for other status bytes.
				System.out.println("---0x0F= " + result[0]);
				IdCardInfo idCardInfo = new IdCardInfo();
				idCardInfo.setStatus(1);
				return idCardInfo;
			} else {
				System.out.println("----result[0] = " + result[0]);
				return null;
			}
		}
		return null;
	}

	/**
	 * 读取身份证原始数据
	 * 
	 * @return LL + 数据
	 * @throws SDKException
	 */
	public byte[] readCardBytes() throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x0C };
		TransferResponse response = Transfer.getInstance().translate(command, null, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			byte[] result = response.getData();
			if (result.length < 3)
				return null;
			if (result[0] == 0x00) {
				int len = LengthUtil.llvar2Len(result[1], result[2]);
				System.out.println("len = " + len);
				if (len > 0) {
					// The copy keeps the two length bytes in front: it takes len + 2 bytes
					// starting at index 1, so a length of 1285 gives 1287 bytes covering result[1]
					// to result[1287].
					byte[] returnData = new byte[len + 2];
					System.arraycopy(result, 1, returnData, 0, returnData.length);

					return returnData;
				}
			} else {
				System.out.println("result[0] = " + result[0]);
				return null;
			}
		}
		return null;
	}

	public boolean activateDevice() throws SDKException {
		// Subcommand 0x0D with no payload; any OK reply returns true and its data is ignored.
		byte[] command = new byte[] { 0x00 - 0x1f, 0x0D };
		TransferResponse response = Transfer.getInstance().translate(command, null, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return true;
		}
	}

	/**
	 * 返回true表示响应首字节为0x00
	 */
	public boolean isReadyQuick() throws SDKException {
		// Sends the same 0x0A subcommand as getStatusByte, with a shorter 2 second wait.
		byte[] command = new byte[] { 0x00 - 0x1f, 0x0A };
		TransferResponse response = Transfer.getInstance().translate(command, null, 2 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			byte[] data = response.getData();
			if (data == null || data.length <= 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL[0]);
			} else {
				return data[0] == 0;
			}
		}
	}

	/**
	 * Has the same shape as isReadyQuick under subcommand 0x0F: a 2 second wait, an exception on
	 * an empty reply, and true when the first byte is 0.
	 */
	public boolean isStatusOkAlt() throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x0F };
		TransferResponse response = Transfer.getInstance().translate(command, null, 2 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			byte[] data = response.getData();
			if (data == null || data.length <= 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL[0]);
			} else {
				return data[0] == 0;
			}
		}
	}

	/**
	 * Has the same shape again under subcommand 0x0E.
	 */
	public boolean checkStatus14() throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x0E };
		TransferResponse response = Transfer.getInstance().translate(command, null, 2 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			byte[] data = response.getData();
			if (data == null || data.length <= 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL[0]);
			} else {
				return data[0] == 0;
			}
		}
	}

	/**
	 * Matches readIdCard except for the 2 second wait and the missing 0x0F branch, so status 0x0F
	 * returns null here rather than a status-1 object.
	 */
	public IdCardInfo readIdCardQuick() throws SDKException {
		byte[] command = new byte[] { 0x00 - 0x1f, 0x0B };
		TransferResponse response = Transfer.getInstance().translate(command, null, 2 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			byte[] result = response.getData();
			if (result.length < 3)
				return null;
			if (result[0] == 0x00) {
				int len = LengthUtil.llvar2Len(result[1], result[2]);
				System.out.println("len = " + len);
				if (len > 0) {
					byte[] idCardData = new byte[1285];
					System.arraycopy(result, 3, idCardData, 0, 1285);
					return parseIdCard(idCardData, false, true);
				}
			} else {
				return null;
			}
		}
		return null;
	}

	public IdCardInfo readCardAt(int index) throws SDKException, IOException {
		return null;
	}

	/**
	 * 设置参数
	 * 
	 * @param param
	 *            参数
	 * @return 返回true表示设置成功
	 * @throws SDKException
	 *             请捕获并处理该异常
	 */
	public boolean setParam(byte param) throws SDKException {
		// Unlike every other command in this class, the lead byte here is 0xD1 rather than 0xE1.
		byte[] command = new byte[] { (byte) 0xd1, 0x0b };
		byte[] childrenCmd = new byte[] { param };
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return true;
		}
	}

	/**
	 * 读取可变长度的数据
	 * 
	 * @param param
	 *            读取参数
	 * @param timeout
	 *            随指令发送的第二个参数字节
	 * @return 返回可变长度数据数据机构: LL +...
	 * @throws SDKException
	 *             请捕获并处理该异常
	 */
	public byte[] readLLVARWithParams(byte param, byte timeout) throws SDKException {

		byte[] command = new byte[] { 0x00 - 0x1f, 0x10 };
		// Both bytes go out as the payload, while the transfer wait stays fixed at 5 seconds
		// whatever the second byte holds.
		byte[] childrenCmd = new byte[] { param, timeout };
		TransferResponse response = Transfer.getInstance().translate(command, childrenCmd, 1000 * 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResultCode())) {
			throw new SDKException(response.getResultCode());
		} else {
			return getLLVARBuffer(response.getData(), 0).data;
		}

	}

	/**
	 * Maps a numeric nation code to its name for codes 1 to 56, 97 and 98; any other value,
	 * including 0 and negative numbers, gives an empty string.
	 */
	private String getNationName(int nationIndex) {
		String nation = "";
		switch (nationIndex) {
		case 1:
			nation = "汉";
			break;
		case 2:
			nation = "蒙古";
			break;
		case 3:
			nation = "回";
			break;
		case 4:
			nation = "藏";
			break;
		case 5:
			nation = "维吾尔";
			break;
		case 6:
			nation = "苗";
			break;
		case 7:
			nation = "彝";
			break;
		case 8:
			nation = "壮";
			break;
		case 9:
			nation = "布依";
			break;
		case 10:
			nation = "朝鲜";
			break;
		case 11:
			nation = "满";
			break;
		case 12:
			nation = "侗";
			break;
		case 13:
			nation = "瑶";
			break;
		case 14:
			nation = "白";
			break;
		case 15:
			nation = "土家";
			break;
		case 16:
			nation = "哈尼";
			break;
		case 17:
			nation = "哈萨克";
			break;
		case 18:
			nation = "傣";
			break;
		case 19:
			nation = "黎";
			break;
		case 20:
			nation = "傈僳";
			break;
		case 21:
			nation = "佤";
			break;
		case 22:
			nation = "畲";
			break;
		case 23:
			nation = "高山";
			break;
		case 24:
			nation = "拉祜";
			break;
		case 25:
			nation = "水";
			break;
		case 26:
			nation = "东乡";
			break;
		case 27:
			nation = "纳西";
			break;
		case 28:
			nation = "景颇";
			break;
		case 29:
			nation = "柯尔克孜";
			break;
		case 30:
			nation = "土";
			break;
		case 31:
			nation = "达斡尔";
			break;
		case 32:
			nation = "仫佬";
			break;
		case 33:
			nation = "羌";
			break;
		case 34:
			nation = "布朗";
			break;
		case 35:
			nation = "撒拉";
			break;
		case 36:
			nation = "毛南";
			break;
		case 37:
			nation = "仡佬";
			break;
		case 38:
			nation = "锡伯";
			break;
		case 39:
			nation = "阿昌";
			break;
		case 40:
			nation = "普米";
			break;
		case 41:
			nation = "塔吉克";
			break;
		case 42:
			nation = "怒";
			break;
		case 43:
			nation = "乌孜别克";
			break;
		case 44:
			nation = "俄罗斯";
			break;
		case 45:
			nation = "鄂温克";
			break;
		case 46:
			nation = "德昂";
			break;
		case 47:
			nation = "保安";
			break;
		case 48:
			nation = "裕固";
			break;
		case 49:
			nation = "京";
			break;
		case 50:
			nation = "塔塔尔";
			break;
		case 51:
			nation = "独龙";
			break;
		case 52:
			nation = "鄂伦春";
			break;
		case 53:
			nation = "赫哲";
			break;
		case 54:
			nation = "门巴";
			break;
		case 55:
			nation = "珞巴";
			break;
		case 56:
			nation = "基诺";
			break;
		case 97:
			nation = "其他";
			break;
		case 98:
			nation = "外国血统中国籍人士";
			break;
		default:
			nation = "";
			break;
		}
		return nation;
	}

}
