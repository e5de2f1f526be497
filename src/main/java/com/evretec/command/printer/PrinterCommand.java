/*
 * Sends printer commands through the shared Transfer channel. Each method builds a two-byte
 * command header plus an optional payload, calls translate, and throws SDKException carrying the
 * response code when it differs from the OK code. Methods returning PrintRespCode turn the first
 * response data byte into a code via toPrintRespCode, falling back to print_Unknow when no data
 * arrives. getStatusByte and readStatusByte return that raw byte instead and throw when it is
 * missing. A single instance is created on the first getInstance call.
 */
package com.evretec.command.printer;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.PrinterParameter;
import com.evretec.utils.LengthUtil;

public class PrinterCommand extends BaseCommand {

	private static PrinterCommand instance = null;

	/**
	 * Created on the first call and reused on every later call.
	 */
	public static PrinterCommand getInstance() {
		if (instance == null) {
			instance = new PrinterCommand();
		}

		return instance;
	}

	public boolean ping() throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x49 };

		TransferResponse response = Transfer.getInstance().translate(cmd, null, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		return true;
	}

	public PrintRespCode getPrintStatus() throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x47 };
		byte[] commandData = new byte[] { 0x53 };

		// getPrintStatus and getStatusByte send identical bytes; this one maps the reply, while
		// the other returns it raw.
		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		byte[] result = response.getData();
		if (result != null && result.length > 0) {
			return this.toPrintRespCode(result[0]);
		}

		return PrintRespCode.print_Unknow;
	}

	public byte getStatusByte() throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x47 };
		byte[] commandData = new byte[] { 0x53 };

		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		byte[] result = response.getData();
		// Unlike getPrintStatus, an empty reply here is an error rather than print_Unknow.
		if (result == null || result.length <= 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL[0]);
		}

		return result[0];
	}

	public boolean setParamPair(byte first, byte second) throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x46 };
		// Both bytes are sent exactly as given, with no range check.
		byte[] commandData = new byte[] { first, second };

		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		return true;
	}

	public boolean setMode(byte mode) throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x53 };
		byte[] commandData = new byte[] { mode };

		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		return true;
	}

	/**
	 * Payload layout is mode, left margin and right margin, then two length bytes and the mask (or
	 * two zero bytes), then the bitmap with no length prefix, then two length bytes and the signal
	 * data.
	 */
	public PrintRespCode printData(byte printMode, byte bmpLeftMargin, byte bmpRightMargin, byte[] maskData, byte[] bmpData, byte[] signalData) throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x50 };
		byte[] commandData;

		// The mask may be null, but the bitmap and the signal data are both required.
		if (bmpData == null || signalData == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		if (maskData != null) {
			// The size is 3 header bytes plus two 2-byte length fields plus the data. For example,
			// a mask of 4, bitmap of 10 and signal of 6 give 3+4+10+6+2+2 = 27 bytes.
			commandData = new byte[3 + maskData.length + bmpData.length + signalData.length + 2 + 2];
		} else {
			commandData = new byte[3 + bmpData.length + signalData.length + 2 + 2];
		}

		int offset = 0;

		commandData[0] = printMode;
		commandData[1] = bmpLeftMargin;
		commandData[2] = bmpRightMargin;

		offset = 3;

		if (maskData != null) {
			byte[] len = LengthUtil.len2LLVAR(maskData.length);
			commandData[offset++] = len[0];
			commandData[offset++] = len[1];
			// offset is advanced past the mask before the copy. The copy uses the fixed index 5,
			// which equals the offset after the header and the length bytes (3 + 2).
			offset += maskData.length;
			System.arraycopy(maskData, 0, commandData, 5, maskData.length);
		} else {
			commandData[offset++] = 0x00;
			commandData[offset++] = 0x00;
		}
		// The bitmap starts at 5 plus the mask length, or at 5 when there is no mask.
		System.arraycopy(bmpData, 0, commandData, offset, bmpData.length);
		offset += bmpData.length;
		byte[] len = LengthUtil.len2LLVAR(signalData.length);
		commandData[offset++] = len[0];
		commandData[offset++] = len[1];
		System.arraycopy(signalData, 0, commandData, offset, signalData.length);

		// Printing uses a larger timeout (10000) than the 5000 used by most other commands.
		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		byte[] result = response.getData();
		if (result != null && result.length > 0) {
			return this.toPrintRespCode(result[0]);
		}

		return PrintRespCode.print_Unknow;
	}

	public boolean saveParameter(PrinterParameter parameter) throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x51 };
		// The casts keep only the low 8 bits of each field. This command sends the same header as
		// setParameterBytes.
		byte[] commandData = new byte[] { (byte) parameter.parameterType, (byte) parameter.parameterNumber };

		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		return true;
	}

	public void loadParameter(PrinterParameter parameter) throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x52 };
		byte[] commandData = new byte[] { (byte) parameter.parameterType };

		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		// parameterNumber is written back into the caller's object; on an empty reply it keeps its
		// previous value.
		if (response.getData() != null && response.getData().length > 0) {
			parameter.parameterNumber = response.getData()[0];
		}
	}

	public boolean setConfig(byte config) throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x54 };
		byte[] commandData = new byte[] { config };

		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		return true;
	}

	public PrintRespCode printImage(int m, int t, byte[] widthPixel, int n, byte[] data) throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x57 };
		byte[] commandData;

		// Without data, the payload is only the 5 fixed bytes, with no length field.
		if (data != null) {
			commandData = new byte[5 + data.length + 2];
		} else {
			commandData = new byte[5];
		}

		int offset = 0;

		commandData[offset++] = (byte) m;
		commandData[offset++] = (byte) t;
		// widthPixel must have at least two bytes; both are copied as given.
		commandData[offset++] = widthPixel[0];
		commandData[offset++] = widthPixel[1];
		commandData[offset++] = (byte) n;

		if (data != null) {
			byte[] len = LengthUtil.len2LLVAR(data.length);
			commandData[offset++] = len[0];
			commandData[offset++] = len[1];
			// The fixed index 7 matches the offset after the five fixed bytes and two length
			// bytes. For example, 100 data bytes fill indexes 7 to 106 of a 107-byte array.
			System.arraycopy(data, 0, commandData, 7, data.length);
		}

		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].endsWith(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		byte[] result = response.getData();
		if (result != null && result.length > 0) {
			return this.toPrintRespCode(result[0]);
		}

		return PrintRespCode.print_Unknow;
	}

	public boolean setParameterBytes(byte type, byte numBytes) throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x51 };
		byte[] commandData = new byte[] { type, numBytes };

		TransferResponse response = Transfer.getInstance().translate(cmd, commandData, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		return true;
	}

	public PrintRespCode feedPaper() throws SDKException {
		// feedPaper and readStatusByte send the same header with a 7000 timeout. This one maps the
		// reply byte; the other returns it raw and throws on an empty reply.
		byte[] cmd = new byte[] { 0x1b, 0x55 };

		TransferResponse response = Transfer.getInstance().translate(cmd, null, 7000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].endsWith(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		byte[] result = response.getData();
		if (result != null && result.length > 0) {
			return this.toPrintRespCode(result[0]);
		}

		return PrintRespCode.print_Unknow;
	}

	public byte readStatusByte() throws SDKException {
		byte[] cmd = new byte[] { 0x1b, 0x55 };

		TransferResponse response = Transfer.getInstance().translate(cmd, null, 7000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getResponseCode())) {
			throw new SDKException(response.getResponseCode());
		}

		byte[] result = response.getData();
		if (result == null || result.length <= 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL[0]);
		}

		return result[0];
	}

	// Maps the printer status byte to a response code; lower bits take precedence
	private PrintRespCode toPrintRespCode(byte b) {
		PrintRespCode prc = PrintRespCode.print_Unknow;

		// Zero means success. Otherwise the first set bit among 8, 16, 32, 64 and 128, in that
		// order, decides the code. So 0x48 gives Printer_PaperLack even though bit 64 is set, and
		// a byte with only bits 1, 2 or 4 set stays print_Unknow.
		if ((b & 0xff) == 0) {
			prc = PrintRespCode.Print_Success;
		} else if (((b & 8) == 8)) {
			prc = PrintRespCode.Printer_PaperLack;
		} else if (((b & 16) == 16)) {
			prc = PrintRespCode.Printer_PaperTypeError;
		} else if (((b & 32) == 32)) {
			prc = PrintRespCode.Printre_TooHot;
		} else if (((b & 64) == 64)) {
			prc = PrintRespCode.Printer_Busy;
		} else if (((b & 128) == 128)) {
			prc = PrintRespCode.Printer_Vol_TooLow;
		}

		return prc;
	}
}
