/*
 * Exchanges TLV-encoded data with the terminal under command group 0x9F: writeData (0x01) sends a
 * tag map and readData (0x02) fetches one. Both go through BaseCommand's translate and treat the
 * first response byte as a status. They then strip a length prefix from the rest, parse it into a
 * tag-to-hex map, check tag DF35 and return tag DF08 as bytes.
 */
package com.evretec.command.card;

import com.evretec.command.BaseCommand;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.util.HashMap;
import java.util.Map;

public class TlvCommand extends BaseCommand {

	/**
	 * Lazily created shared instance, reused by every getInstance call.
	 */
	private static TlvCommand instance;
	public static byte MODE_READ = 0x01,MODE_WRITE = 0x02,MODE_VERIFY = 0x03,MODE_NONE = 0x00;
	
	public static TlvCommand getInstance(){
		if(TlvCommand.instance==null){
			TlvCommand.instance = new TlvCommand();
		}
		return TlvCommand.instance;
	}
	
	private TlvCommand(){
		
	}
	
	public byte[] writeData(byte[] data,byte rsaMode)throws SDKException{
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0x9F;
		cmd[1] = (byte)0x01;
		Map<String, String> map = new HashMap<String, String>();
		// The caller's data goes in DF08 and the mode byte in DF0A, both as hex strings. DF09 is
		// added with a null value, and DF0B is fixed at 00000000.
		map.put("DF08", StringUtil.byte2HexStr(data));
		map.put("DF09", null);
		map.put("DF0A", StringUtil.byte2HexStr(rsaMode));
		map.put("DF0B", "00000000");
		byte[] tlv_data = TlvUtil.mapToTlv(map);
		
		// The two extra bytes hold the length prefix that appendLLVARBuffer writes ahead of the
		// TLV bytes.
		byte[] inData = new byte[tlv_data.length+2];//长度 2 个字节
		appendLLVARBuffer(inData, 0, tlv_data);
		
		ResponseBuffer responseBuffer = super.translate(cmd, inData);
		if(responseBuffer.data[0]!=0){//写入失败
			// String.valueOf gives the signed decimal value of the byte, so status 0x85 becomes
			// "-123".
			String error = String.valueOf(responseBuffer.data[0]);
			throw new SDKException(error);
		}
		
		// Drops the status byte, then removes the length prefix and parses the TLV.
		byte[] tlv_result_data = new byte[responseBuffer.data.length-1];
		System.arraycopy(responseBuffer.data, 1, tlv_result_data, 0, tlv_result_data.length);
		String tlv_result_dataStr = StringUtil.byte2HexStr(cutOffLLVARLength(tlv_result_data));
		Map<String, String> resultMap = TlvUtil.tlvToMap(tlv_result_dataStr);
		throwErrIfTLVRespCodeNotSuccess(resultMap.get("DF35"));
		
		return StringUtil.hexStr2Bytes(resultMap.get("DF08"));
	}
	
	public byte[] readData()throws SDKException{
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0x9F;
		cmd[1] = (byte)0x02;
		// Sends no payload; the reply is parsed the same way as in writeData.
		ResponseBuffer response = translate(cmd, null);
		if(response.data[0]!=0){//读取失败
			String error = String.valueOf(response.data[0]);
			throw new SDKException(error);
		}
		byte[] tempData = new byte[response.data.length-1];
		System.arraycopy(response.data, 1, tempData, 0, tempData.length);
		String respStr = StringUtil.byte2HexStr(cutOffLLVARLength(tempData));
		Map<String, String> map = TlvUtil.tlvToMap(respStr);
		throwErrIfTLVRespCodeNotSuccess(map.get("DF35"));
		return StringUtil.hexStr2Bytes(map.get("DF08"));
	}
	
}
