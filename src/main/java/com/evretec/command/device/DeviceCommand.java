/*
 * Builds device-query and block-write commands in the 0x3F group and sends them through the shared
 * Transfer instance with a 3000 ms timeout and mode 0. Any non-OK response code is turned into an
 * SDKException that carries that code.
 */
package com.evretec.command.device;

import com.evretec.command.BaseCommand;
import com.evretec.command.TransferResponse;
import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;

public class DeviceCommand extends BaseCommand{

	private static DeviceCommand instance;
	
	/**
	 * Creates the single instance on first use and returns the same one afterwards.
	 */
	public static DeviceCommand getInstance(){
		if(instance == null){
			instance = new DeviceCommand();
		}
		return instance;
	}
	
	/**
	 * 查询设备状态
	 * @param device 设备编号
	 * @param addr 设备地址，为0时不发送
	 * @return 设备状态，无返回数据时为 -2
	 * @throws SDKException
	 */
	public byte queryStatus(final byte device, final byte addr) throws SDKException {
		byte[] cmdCode = { 63, 1 };
		byte[] data = null;
		if (addr == 0) {
			data = new byte[] { device };
		} else {
			data = new byte[] { device, addr };
		}

		TransferResponse transferResp = Transfer.getInstance().translate(cmdCode, data, 3000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResp.getResponseCode())) {
			throw new SDKException(transferResp.getResponseCode());
		}
		byte[] resp = transferResp.getData();
		if (resp != null && resp.length > 0) {
			// A reply starting with 2 carries the status in its second byte; otherwise the first
			// byte is the status itself.
			if (resp[0] == 2) {
				return resp[1];
			}
			return resp[0];
		}
		return (byte) -2;
	}

	/**
	 * 查询硬件相关信息
	 * @param device 信息类型
	 * @param addr 保留
	 * @return 根据不同的信息类型，返回不同信息；无返回数据时为 254
	 * @throws SDKException
	 */
	public int queryValue(final byte device, final byte addr) throws SDKException {
		byte[] cmdCode = { 63, 2 };
		byte[] data = { device, addr };

		TransferResponse transferResp = Transfer.getInstance().translate(cmdCode, data, 3000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResp.getResponseCode())) {
			throw new SDKException(transferResp.getResponseCode());
		}
		byte[] resp = transferResp.getData();
		if (resp != null && resp.length > 0) {
			// The byte is sign-extended, so a reply byte of 0xFF returns -1 rather than 255.
			return resp[0];
		}
		return 254;
	}

	public byte[] writeBlock(final byte storageType, final byte option, final byte deviceID, byte[] groupIds, byte[] onlineGroupIds, byte[] data) throws SDKException {
		byte[] cmdCode = { 63, 3 };
		int reserveLen = 0;
		// Both group-ID arrays must be exactly two bytes long; null or any other length is
		// rejected before anything is sent.
		if (groupIds == null || groupIds.length != 2) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		if (onlineGroupIds == null || onlineGroupIds.length != 2) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		if (data == null) {
			reserveLen += 0;
		} else {
			reserveLen += data.length;
		}

		// The buffer size is the data length plus nine fixed bytes, with null data counting as
		// zero; 10 data bytes give a buffer of 19.
		reserveLen += 3 + 3 + 3;

		byte[] cmdData = new byte[reserveLen];
		cmdData[0] = storageType;
		cmdData[1] = option;
		cmdData[2] = deviceID;

		// The first three bytes hold storage type, option and device ID, and each append helper
		// continues from the position the previous one returned.
		int pos = 3;
		pos = appandFIXEDBuffer(cmdData, pos, groupIds);
		pos = appandFIXEDBuffer(cmdData, pos, onlineGroupIds);
		appendLLVARBuffer(cmdData, pos, data);
		TransferResponse transferResp = Transfer.getInstance().translate(cmdCode, cmdData, 3000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResp.getResponseCode())) {
			throw new SDKException(transferResp.getResponseCode());
		}
		return transferResp.getData();
	}
}
