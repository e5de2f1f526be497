/*
 * Builds and parses byte frames laid out as STX 0x02, a two-byte LEN, an optional two-byte
 * command, the data, an LRC byte and ETX 0x03. The two builders compute the LRC from LrcUtil over
 * the bytes between LEN and the LRC. The two parsers split a received array into params and a
 * checksum and report the result through RespResult. There, executeId 0 means the LRC matched, -2
 * a mismatch and -1 an input too short to hold any params. The class keeps no state between calls.
 */
package com.evretec.command.protocol;

import android.util.Log;

import com.evretec.utils.LrcUtil;
import com.evretec.utils.StringUtil;

/**
 * 协议编解码：封装 STX + LEN + CMD(2) + DATA + LRC + ETX。
 */
public class ProtocolCodec {
	/**
	 * Log tag used by both parse methods.
	 */
	public final static String TAG = "handleprotocol";
	private static final boolean DEBUG = false;

	/**
	 * 构建完整帧。
	 *
	 * @param cmd  2字节命令 [cmdGroup, cmdCode]
	 * @param data payload，可空
	 */
	public byte[] buildFrame(byte[] cmd, byte[] data) {
		// Null and empty data are treated alike, as no payload.
		int payloadLen = data != null && data.length > 0 ? data.length : 0;
		// LEN counts only CMD and DATA. For example, a 3-byte payload gives LEN 5 and a 10-byte
		// frame (7 fixed bytes plus 3).
		int cmdDataLen = 2 + payloadLen;   // CMD + DATA

		byte[] frame = new byte[7 + payloadLen];
		int i = 0;
		frame[i++] = (byte) 0x02;                                       // STX
		byte[] lenBuf = StringUtil.shortToByteArrayTwo((short) cmdDataLen);
		frame[i++] = lenBuf[0];                                          // LEN high
		frame[i++] = lenBuf[1];                                          // LEN low
		frame[i++] = cmd[0];                                             // CMD group
		frame[i++] = cmd[1];                                             // CMD code

		Log.i("rest", "test");
		if (payloadLen > 0) {
			System.arraycopy(data, 0, frame, i, payloadLen);
			i += payloadLen;
		}

		byte[] lrcInput = new byte[cmdDataLen];
		// Copying from index 3 starts at the command group, so STX and the two LEN bytes are left
		// out of the checksum.
		System.arraycopy(frame, 3, lrcInput, 0, cmdDataLen);
		frame[i++] = LrcUtil.lrc_check(lrcInput);                        // LRC
		frame[i++] = (byte) 0x03;                                        // ETX

		Log.d("handleProtocol", "" + StringUtil.byte2HexStr(frame));
		return frame;
	}

	/**
	 * 解析响应数据，倒数第二字节为 LRC 校验值。
	 */
	public RespResult parseResponse(byte[] data, byte[] unused) {
		RespResult result = new RespResult();
		// The last two bytes are taken as LRC and one trailing byte. For example, in a 6-byte
		// array bytes 0 to 3 become params, byte 4 is the received LRC and byte 5 is not read.
		int payloadLen = data.length - 2;

		if (payloadLen > 0) {
			byte[] resp = new byte[payloadLen];
			System.arraycopy(data, 0, resp, 0, payloadLen);
			result.setParams(resp);

			byte receivedLrc = data[0 + payloadLen];

			int lrcInputLen = data.length - 2;
			byte[] lrcInput = new byte[lrcInputLen];
			System.arraycopy(data, 0, lrcInput, 0, lrcInputLen);
			// The checksum covers the same bytes that became params.
			byte myLrc = LrcUtil.lrc_check(lrcInput);

			Log.d(TAG, "" + StringUtil.byte2HexStr(result.getParams()));
			// Set to "00" even when the LRC check fails, so callers must check executeId to detect
			// a mismatch.
			result.setRespCode("00");

			if (receivedLrc != myLrc) {
				result.setExecuteId(-2);
			} else {
				result.setExecuteId(0);
			}
		} else {
			// Two bytes or fewer leave params null and respCode empty.
			result.setExecuteId(-1);
		}
		return result;
	}

	/**
	 * 解析响应帧：第二字节为响应命令，倒数第二字节为 LRC 校验值。
	 */
	public RespResult parseFrame(byte[] frame) {
		RespResult result = new RespResult();
		// Read before any length check, so the frame must hold at least 2 bytes.
		result.setRespCmd(frame[1]);
		int payloadLen = frame.length - 4;

		if (payloadLen > 0) {
			byte[] resp = new byte[payloadLen];
			System.arraycopy(frame, 2, resp, 0, payloadLen);
			result.setParams(resp);

			// For example, in an 8-byte frame params are bytes 2 to 5, the LRC is byte 6 and byte
			// 7 is left over.
			byte receivedLrc = frame[2 + payloadLen];

			// Unlike buildFrame, this checksum starts at index 0, so it covers frame[0] and
			// frame[1] as well as the params.
			int lrcInputLen = frame.length - 2;
			byte[] lrcInput = new byte[lrcInputLen];
			System.arraycopy(frame, 0, lrcInput, 0, lrcInputLen);
			byte myLrc = LrcUtil.lrc_check(lrcInput);

			Log.d(TAG, "" + StringUtil.byte2HexStr(result.getParams()));
			result.setRespCode("00");

			if (receivedLrc != myLrc) {
				result.setExecuteId(-2);
			} else {
				result.setExecuteId(0);
			}
		} else {
			result.setExecuteId(-1);
		}
		return result;
	}

	/**
	 * 构建请求帧。
	 *
	 * @param cmd 2字节命令 [cmdGroup, cmdCode]，传 null 表示无命令字段
	 * @param data payload，可空
	 */
	public byte[] buildRequest(byte[] cmd, byte[] data) {
		int payloadLen = data != null && data.length > 0 ? data.length : 0;
		// A non-null cmd must hold at least two bytes.
		int cmdLen = cmd != null ? 2 : 0;
		int totalLen = payloadLen + cmdLen;
		int i = 0;

		byte[] frame = new byte[5 + cmdLen + payloadLen];
		frame[i++] = (byte) 0x02;                                      // STX
		byte[] lenBuf = StringUtil.shortToByteArrayTwo((short) payloadLen);
		if (cmd != null) {
			// In both branches LEN ends up as cmdLen plus payloadLen. For example, a null cmd with
			// 4 data bytes gives LEN 4 and a 9-byte frame.
			lenBuf = StringUtil.shortToByteArrayTwo((short) (cmdLen + payloadLen));
		}
		frame[i++] = lenBuf[0];                                        // LEN high
		frame[i++] = lenBuf[1];                                        // LEN low

		if (cmd != null) {
			frame[i++] = cmd[0];                                      // CMD group
			frame[i++] = cmd[1];                                      // CMD code
		}

		Log.i("rest", "test");
		if (payloadLen > 0) {
			System.arraycopy(data, 0, frame, i, payloadLen);
			i += payloadLen;
		}

		byte[] lrcInput = new byte[totalLen];
		// Index 3 is the first byte after LEN whether or not a command is present. So the checksum
		// always covers exactly the command and data bytes.
		System.arraycopy(frame, 3, lrcInput, 0, totalLen);
		frame[i++] = LrcUtil.lrc_check(lrcInput);                         // LRC
		frame[i++] = (byte) 0x03;                                        // ETX

		Log.d("handleProtocol", "" + StringUtil.byte2HexStr(frame));
		return frame;
	}
}
