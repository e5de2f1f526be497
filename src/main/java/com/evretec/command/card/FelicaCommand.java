/*
 * Drives a FeliCa contactless reader through four terminal commands in the 0x4f group: power on
 * (0x01), poll (0x02), data exchange (0x03) and power off (0x04). Each method builds a two-byte
 * command code and passes it, with an optional payload, to the shared Transfer singleton. Any
 * response code other than the OK code becomes an SDKException. poll splits the returned card data
 * into FelicaInfo records, and transmit unwraps the length-prefixed reply. No state is kept
 * between calls, so the order of calls is left to the caller and the terminal.
 */
package com.evretec.command.card;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.rf.FelicaInfo;
import com.evretec.utils.LengthUtil;

import java.util.ArrayList;
import java.util.List;

public class FelicaCommand extends BaseCommand {
	/**
	 * Single shared instance, created by the first getInstance call and reused after that.
	 */
	private static FelicaCommand instance;
	
	public static FelicaCommand getInstance(){
		if(FelicaCommand.instance == null){
			FelicaCommand.instance = new FelicaCommand();
		}
		return FelicaCommand.instance;
	}
	
	private FelicaCommand(){
		
	}
	
	/**
	 * True only for a non-null array with at least one byte; transmit relies on this before it
	 * reads the status byte.
	 */
	private boolean hasData(byte[] data){
		boolean result = false;
		if(data!=null&&data.length>0){
			result = true;
		}
		return result;
	}
	
	public boolean powerOn()throws SDKException{
		byte[] cmd = new byte[2];
		cmd[0] = 0x4f;
		cmd[1] = 0x01;
		// Sends no payload and waits up to 2000 ms. A non-OK code throws rather than returning
		// false, so false is never returned.
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			return true;
		}else{
			throw new SDKException(response.getRespCode());
		}
	}
	
	public List<FelicaInfo> poll(byte byte00, byte byte01, byte byte10, byte byte11)throws SDKException{
		byte[] cmd = new byte[2];
		cmd[0] = 0x4f;
		cmd[1] = 0x02;
		// The four caller bytes go out in argument order as a 4-byte payload.
		byte[] inData = new byte[4];
		inData[0] = byte00;
		inData[1] = byte01;
		inData[2] = byte10;
		inData[3] = byte11;
		TransferResponse response = Transfer.getInstance().translate(cmd, inData, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			List<FelicaInfo> result = new ArrayList<FelicaInfo>();
			//运行状态判断
			byte status = response.getData()[0];
			// Any other status gives an empty list rather than an exception.
			if(status==0x02||status==(byte)0x84){
				//找到一张及以上IC卡
				byte[] felicaData = getLLVARBuffer(response.getData(), 3).data;
				// Each card uses a 20-byte record: two leading bytes are skipped, IDm is at 2..9,
				// PMm at 10..17 and the response bytes at 18..19. Integer division drops a partial
				// tail, so 45 bytes give two cards and the last 5 bytes are ignored.
				for(int i=0;i<(felicaData.length/20);i++){
					byte[] idm = new byte[8];
					byte[] pMm = new byte[8];
					byte[] responseData = new byte[2];
					FelicaInfo card = new FelicaInfo();
					System.arraycopy(felicaData, i*20+2, idm, 0, 8);
					card.setIdm(idm);
					System.arraycopy(felicaData, i*20+10, pMm, 0, 8);
					card.setpMm(pMm);
					System.arraycopy(felicaData, i*20+18, responseData, 0, 2);
					card.setResponseData(responseData);
					result.add(card);
				}
			}
			return result;
		}else{
			throw new SDKException(response.getRespCode());
		}
	}
	
	public byte[] transmit(byte[] data)throws SDKException{
		byte[] cmd = new byte[2];
		cmd[0] = 0x4f;
		cmd[1] = 0x03;
		byte[] inData;
		// A null payload is sent as a bare zero length (0x00 0x00). Otherwise the encoded length
		// comes before the data, so 10 data bytes make a 12-byte payload.
		if(data!=null){
			inData = new byte[data.length+2];
		}else{
			inData = new byte[2];
		}
		if(data!=null){
			byte[] lenData = LengthUtil.len2LLVAR(data.length);
			inData[0] = lenData[0];
			inData[1] = lenData[1];
			System.arraycopy(data, 0, inData, 2, inData.length-2);
		}else{
			inData[0] = 0x00;
			inData[1] = 0x00;
		}
		// Waits 5000 ms, longer than the other commands in this class.
		TransferResponse response = Transfer.getInstance().translate(cmd, inData, 5000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			// An empty reply or a non-zero first status byte returns null instead of throwing. On
			// success, the length-prefixed field starting at offset 1 is returned.
			if(hasData(response.getData())&&response.getData()[0]==0x00){
				return getLLVARBuffer(response.getData(), 1).data;
			}else{
				return null;
			}
		}else{
			throw new SDKException(response.getRespCode());
		}
	}
	
	public boolean powerOff()throws SDKException{
		byte[] cmd = new byte[2];
		cmd[0] = 0x4f;
		cmd[1] = 0x04;
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			return true;
		}else{
			throw new SDKException(response.getRespCode());
		}
	}
	
}
