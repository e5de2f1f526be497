/*
 * Sends group 0x2D commands to the terminal through the shared Transfer to read the serial number
 * and to write, read and check keys and key pairs. Each method builds a payload from key group or
 * ID bytes followed by length-prefixed fields written by appendLLVARBuffer. Each one throws
 * SDKException when the response code is not the OK code. Most then take a first data byte of 0x00
 * as success.
 */
package com.evretec.command.serialnumber;

import android.util.Log;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;

public class SerialNumberOperation2 extends BaseCommand {
	private static SerialNumberOperation2 command;

	private SerialNumberOperation2() {

	}

	public static SerialNumberOperation2 getInstance() {
		if (command == null) {
			// Created under the class lock on the first call. The second null check stops two
			// threads that both saw null from each making an instance.
			synchronized (SerialNumberOperation2.class) {
				if (command == null)
					command = new SerialNumberOperation2();
			}
		}
		return command;
	}

	public byte[] readSerial(byte keyGroup, byte keyID) throws SDKException {
		byte[] _cmd = new byte[] { 0x2D, 0x01 };
		byte[] data = new byte[2];
		data[0] = keyGroup;
		data[1] = keyID;

		TransferResponse resp = Transfer.getInstance().translate(_cmd, data,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}

		// The response data is passed back as is, possibly null, with no check of a status byte.
		return resp.getData();
	}

	public boolean writeKey(byte keyGroup, byte keyID, byte[] secretHex)
			throws SDKException {
		// A null secret returns false without contacting the terminal.
		if (secretHex == null) {
			return false;
		}
		byte[] _cmd = new byte[] { 0x2D, 0x02 };
		// Layout: group byte, ID byte, then the secret with its two-byte length prefix at offset
		// 2.
		byte[] data = new byte[2 + 2 + secretHex.length];
		data[0] = keyGroup;
		data[1] = keyID;
		appendLLVARBuffer(data, 2, secretHex);

		TransferResponse resp = Transfer.getInstance().translate(_cmd, data,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}

		if (resp.getData() != null && resp.getData().length > 0) {
			if (resp.getData()[0] == 0x00) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public boolean writeKeyWithCheck(byte keyGroup, byte keyID,
			byte[] secretHex, byte[] checkType, byte[] checkData)
			throws SDKException {
		if ((secretHex == null) || (checkType == null)) {
			return false;
		}
		int checkDataLen = 0;
		if (null != checkData) {
			checkDataLen = checkData.length;
		}
		// For example, a 16-byte secret, a 1-byte checkType and 4 bytes of checkData give 2 + 18 +
		// 3 + 6 = 29. A null checkData still reserves its 2-byte length field.
		int dataLen = 2 + (2 + secretHex.length) + 2 + checkType.length + 2
				+ checkDataLen;

		byte[] _cmd = new byte[] { 0x2D, 0x03 };
		byte[] data = new byte[dataLen];
		data[0] = keyGroup;
		data[1] = keyID;
		int offsets = 2;
		// appendLLVARBuffer returns the next free position, so each field is written right after
		// the previous one.
		offsets = appendLLVARBuffer(data, offsets, secretHex);
		offsets = appendLLVARBuffer(data, offsets, checkType);
		offsets = appendLLVARBuffer(data, offsets, checkData);

		TransferResponse resp = Transfer.getInstance().translate(_cmd, data,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		if ((resp.getData() != null) && resp.getData()[0] == 0x00) {
			return true;
		}
		return false;
	}

	public boolean verifyKeyPair(byte keyID, byte[] signature, byte[] keyHex)
			throws SDKException {
		if ((signature == null) || (keyHex == null)) {
			return false;
		}
		byte[] _cmd = new byte[] { 0x2D, 0x05 };
		// The key ID comes first, then two length-prefixed fields. For example, a 64-byte
		// signature and a 32-byte key give 1 + 66 + 34 = 101 bytes.
		int dataLen = 1 + 2 + signature.length + 2 + keyHex.length;
		byte[] data = new byte[dataLen];
		data[0] = keyID;
		int offsets = 1;
		offsets = appendLLVARBuffer(data, offsets, signature);
		offsets = appendLLVARBuffer(data, offsets, keyHex);

		TransferResponse resp = Transfer.getInstance().translate(_cmd, data,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		if ((resp.getData() != null) && resp.getData()[0] == 0x00) {
			return true;
		}

		return false;
	}

	public byte[] readKey(byte keyGroup, byte keyID, byte[] secretHex)
			throws SDKException {
		if (secretHex == null) {
			return null;
		}
		byte[] _cmd = new byte[] { 0x2D, 0x04 };
		byte[] data = new byte[2 + 2 + secretHex.length];
		data[0] = keyGroup;
		data[1] = keyID;
		appendLLVARBuffer(data, 2, secretHex);

		TransferResponse resp = Transfer.getInstance().translate(_cmd, data,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		byte[] respdata = resp.getData();
		// The response must hold a status byte followed by more data. Null or a single byte gives
		// null.
		if ((respdata == null) || (respdata.length <= 1)) {
			return null;
		}
		if (respdata[0] == 0x00) {
			// On status 0x00, the key is the length-prefixed field that starts at offset 1.
			BufferSlice parse = getLLVARBuffer(respdata, 1);

			return parse.data;
		}

		return null;
	}

	public boolean loadKeyPair(byte keyID, byte[] signature, byte[] keyHex)
			throws SDKException {
		// Same command code 0x2D 0x05 as verifyKeyPair. With no null checks, a null signature or
		// keyHex throws NullPointerException.
		byte[] _cmd = new byte[] { 0x2D, 0x05 };
		int dataLen = 1 + 2 + signature.length + 2 + keyHex.length;
		byte[] data = new byte[dataLen];
		data[0] = keyID;
		int offsets = 1;
		offsets = appendLLVARBuffer(data, offsets, signature);
		offsets = appendLLVARBuffer(data, offsets, keyHex);

		TransferResponse resp = Transfer.getInstance().translate(_cmd, data,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		// Any OK response code gives true. The response data is not examined.
		return true;
	}

	public boolean hasEncryptKey() throws SDKException {
		Log.d("SerialNumberOperation", "isEncryptKeyExist run");
		byte[] _cmd = new byte[] { 0x2D, 0x06 };

		TransferResponse resp = Transfer.getInstance().translate(_cmd, null,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}

		// With no payload sent, the answer is the first data byte. 0x00 means true, and anything
		// else, or no data, means false.
		if (resp.getData() != null && resp.getData().length > 0) {
			if (resp.getData()[0] == 0x00) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
}
