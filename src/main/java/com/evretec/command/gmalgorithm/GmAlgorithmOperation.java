/*
 * Sends group 0x2B commands to the terminal through the shared Transfer and passes the terminal's
 * own messages on to a GMSSLK21MainModeCallback. sendCommand, queryStatus, sendConfig, stop and
 * close each make one request and throw SDKException when the response code is not the OK code.
 * pollEvents waits for a message from the terminal and dispatches it by command number. For
 * commands 3, 5, 7 and 9 it sends an empty acknowledgement. For command 10 it replies with data
 * from the callback. After 9 and 10 it calls itself to keep waiting, so setCallback must be called
 * before polling for events to be handled.
 */
package com.evretec.command.gmalgorithm;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.gmalgorithm.GMSSLK21MainModeCallback;
import com.evretec.utils.StringUtil;

public class GmAlgorithmOperation extends BaseCommand {
	/**
	 * Created lazily on the first getInstance call, with no locking.
	 */
	private static GmAlgorithmOperation command;
	/**
	 * While null, pollEvents still reads a message but drops it without dispatching or
	 * acknowledging it.
	 */
	private GMSSLK21MainModeCallback callback;

	private GmAlgorithmOperation() {

	}

	public static GmAlgorithmOperation getInstance() {
		if (command == null) {
			command = new GmAlgorithmOperation();
		}
		return command;
	}

	/**
	 * The buffer has the type byte at index 0 and then data with a two-byte length prefix from
	 * index 1. For example, 4 data bytes give a 7-byte payload. The call passes 10000 where the
	 * other requests pass 2000.
	 */
	public boolean sendCommand(byte type, byte[] data) throws SDKException {
		byte[] _cmd = new byte[] { 0x2B, 0X01 };
		byte[] data_do = new byte[3 + data.length];
		data_do[0] = type;
		final int LLVAR = 1;
		appendLLVARBuffer(data_do, LLVAR, data);
		TransferResponse resp = Transfer.getInstance().translate(_cmd, data_do,
				10000, 0);
		// Only the first entry of TERMINAL_CMD_RSP_CODE_OK counts as success.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		return true;
	}

	public boolean queryStatus() throws SDKException {
		byte[] _cmd = new byte[] { 0x2B, 0X02 };
		TransferResponse resp = Transfer.getInstance().translate(_cmd, null,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		byte[] data = resp.getData();
		// Returns true only when the first data byte is 0x00. Null or empty data gives false.
		if (data != null && data.length > 0 && data[0] == 0x00) {
			return true;
		}
		return false;
	}

	public boolean sendConfig(byte[] configData) throws SDKException {
		byte[] _cmd = new byte[] { 0x2B, 0X04 };
		// Unlike sendCommand there is no type byte, so the length prefix starts at index 0 and the
		// buffer is 2 bytes longer than configData.
		byte[] data_buff = new byte[2 + configData.length];
		final int LLVAR = 0;
		appendLLVARBuffer(data_buff, LLVAR, configData);
		TransferResponse resp = Transfer.getInstance().translate(_cmd,
				data_buff, 2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		return true;
	}

	public boolean stop() throws SDKException {
		byte[] _cmd = new byte[] { 0x2B, 0X05  };
		TransferResponse resp = Transfer.getInstance().translate(_cmd, null,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		return true;
	}

	public void setCallback(GMSSLK21MainModeCallback callback) {
		this.callback = callback;
	}

	public void pollEvents() throws SDKException {
		// Sends no command or payload and just reads the next terminal message, dispatching on
		// resp.getCmd().
		TransferResponse resp = Transfer.getInstance().translate(null, null,
				30000, 2);
		switch (resp.getCmd()) {
			case 3: { // init result
				if (callback != null) {
					boolean result = resp.getData()[0] == 0x00;
					// Here the empty acknowledgement goes out before the callback runs. Commands
					// 5, 7 and 9 acknowledge only after the callback returns.
					Transfer.getInstance().translate(new byte[]{}, null,
							30, 1);
					callback.onInitResultCallback(result);
				}
				break;
			}
			case 5: { // send result
				if (callback != null) {
					BufferSlice bufferSlice = getLLVARBuffer(resp.getData(), 0);
					callback.onSendResultCallback(bufferSlice.data);
					Transfer.getInstance().translate(new byte[]{}, null,
							30, 1);
				}
				break;
			}
			case 7: { // receive result
				if (callback != null) {
					BufferSlice bufferSlice = getLLVARBuffer(resp.getData(), 0);
					callback.onReceiveResultCallback(bufferSlice.data);
					Transfer.getInstance().translate(new byte[]{}, null,
							30, 1);
				}
				break;
			}
			case 9: { // data to send, keep polling afterwards
				if (callback != null) {
					BufferSlice bufferSlice = getLLVARBuffer(resp.getData(), 0);
					callback.onSendCallback(bufferSlice.data);
					Transfer.getInstance().translate(new byte[]{}, null,
							30, 1);
					// Every command 9 or 10 adds a stack frame, because polling goes on by
					// recursion and not by a loop.
					pollEvents();
				}
				break;
			}
			case 10: { // data requested, answer and keep polling
				if (callback != null) {
					BufferSlice bufferSlice = getFIXBuffer(resp.getData(), 4, 0);
					// The first four data bytes are turned into text and parsed as a decimal
					// number. A non-numeric result makes Integer.valueOf throw
					// NumberFormatException.
					String len = StringUtil.byteToStr(bufferSlice.data);
					int len_int = Integer.valueOf(len);
					// The limit 0xFFFF is the largest value a two-byte length prefix holds. Out of
					// range, the request gets no reply and polling stops.
					if (len_int < 0 || len_int > 0xFFFF) {
						break;
					}
					byte[] receiveBuff = new byte[len_int];
					// The callback must fill receiveBuff in place. For example, len_int 300 gives
					// a 302-byte reply with a length prefix, sent as command 0x2B 0x0A.
					callback.onReceiveCallback(len_int, receiveBuff);

					byte[] _cmd = new byte[] { 0x2B, 0X0A };
					byte[] data_buff = new byte[2 + len_int];
					final int LLVAR = 0;
					appendLLVARBuffer(data_buff, LLVAR, receiveBuff);
					Transfer.getInstance().translate(_cmd, data_buff, 30, 1);
					pollEvents();
				}
				break;
			}
			default:
				break;
		}
	}

	public boolean close() throws SDKException {
		byte[] _cmd = new byte[] { 0x2B, 0X08  };
		TransferResponse resp = Transfer.getInstance().translate(_cmd, null,
				2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
			throw new SDKException(resp.getRespCode());
		}
		return true;
	}
}
