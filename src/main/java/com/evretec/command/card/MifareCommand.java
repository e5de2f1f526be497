/*
 * Wraps the terminal's Mifare card commands, all in the 0xE2 group with subcommands 0x01 to 0x09,
 * sent through the shared Transfer singleton. Each method checks argument lengths, packs a
 * fixed-layout payload and sends it with a 2000 or 5000 ms wait. A response is judged in two
 * stages. A terminal response code other than OK throws SDKException; for card operations, the
 * first data byte is a card status where zero means success. The throwing variants turn a non-zero
 * status into MifareDriverException, while the try variants return the status byte and report a
 * failed terminal response as 0xff.
 */
package com.evretec.command.card;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.MifareDriverException;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

public class MifareCommand extends BaseCommand {
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static MifareCommand instance;
	
	public static MifareCommand getInstance(){
		if(MifareCommand.instance == null){
			MifareCommand.instance = new MifareCommand();
		}
		return MifareCommand.instance;
	}
	
	private MifareCommand(){
		
	}
	
	public boolean configure(byte arg_time,byte arg_dec,byte[] arg_cmd)throws SDKException{
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x01;
		// Only a null command array is rejected; an empty one still sends the two leading bytes.
		if(arg_cmd == null){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		// Layout is the time byte, the dec byte, then arg_cmd as given, so a 3-byte arg_cmd makes
		// a 5-byte payload.
		byte[] indata = new byte[2+arg_cmd.length];
		indata[0] = arg_time;
		indata[1] = arg_dec;
		appandFIXEDBuffer(indata, 2, arg_cmd);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			return true;
		}else{
			throw new SDKException(response.getRespCode());
		}
	}
	
	public boolean setMode(byte arg_sector,byte arg_block)throws SDKException{
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x02;
		byte[] indata = new byte[2];
		indata[0] = arg_sector;
		indata[1] = arg_block;
		// Only the terminal response code is checked; no card status byte is read for this
		// command.
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			return true;
		}else{
			throw new SDKException(response.getRespCode());
		}
	}

	public boolean selectCard(byte arg_mode,byte[] arg_uid,byte arg_tag)throws SDKException{
		// Only 4- or 7-byte UIDs pass. The payload becomes mode, UID, tag, which is 6 or 9 bytes.
		if(arg_uid==null||(arg_uid.length!=4&&arg_uid.length!=7)){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x03;
		byte[] indata = new byte[2+arg_uid.length];
		indata[0] = arg_mode;
		// The returned offset is the position after the UID, where the tag byte goes.
		int offset = appandFIXEDBuffer(indata, 1, arg_uid);
		indata[offset] = arg_tag;
		// Selection and authentication wait 5000 ms, while block and value commands use 2000 ms.
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 5000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			return true;
		}else{
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * Payload is keytype, UID, sector, then a 6-byte key, e.g. 12 bytes for a 4-byte UID. A non-zero
	 * status byte ends in MifareDriverException carrying it in hex.
	 */
	public void authenticate(byte arg_keytype,byte[] arg_uid,byte arg_secnr,byte[] arg_key)throws SDKException,MifareDriverException{
		if(arg_uid==null||(arg_uid.length!=4&&arg_uid.length!=7)||arg_key==null||arg_key.length!=6){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x04;
		byte[] indata = new byte[2+arg_uid.length+arg_key.length];
		indata[0] = arg_keytype;
		int offset = appandFIXEDBuffer(indata, 1, arg_uid);
		indata[offset] = arg_secnr;
		appandFIXEDBuffer(indata, offset+1, arg_key);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 5000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			byte err_code = response.getData()[0];
			if(err_code!=0){
				throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{err_code}));
			}
		}else{
			throw new SDKException(response.getRespCode());
		}
	}
	
	//尝试验证key
	public byte tryAuthenticate(byte arg_keytype,byte[] arg_uid,byte arg_secnr,byte[] arg_key)throws SDKException,MifareDriverException{
		// Uses the same argument checks and payload as authenticate; only the result handling
		// differs.
		if(arg_uid==null||(arg_uid.length!=4&&arg_uid.length!=7)||arg_key==null||arg_key.length!=6){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x04;
		byte[] indata = new byte[2+arg_uid.length+arg_key.length];
		indata[0] = arg_keytype;
		int offset = appandFIXEDBuffer(indata, 1, arg_uid);
		indata[offset] = arg_secnr;
		appandFIXEDBuffer(indata, offset+1, arg_key);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 5000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			// Returns the card status unchanged, 0 on success. A failed terminal response gives
			// 0xff instead of an exception, but bad arguments still throw.
			return response.getData()[0];
		}else{
			return (byte)0xff;
		}
	}

	public byte[] readBlock(byte arg_block)throws SDKException,MifareDriverException{
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x05;
		// The payload is just the block number.
		byte[] indata = new byte[1];
		indata[0] = arg_block;
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			byte err_code = response.getData()[0];
			if(err_code!=0){
				throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{err_code}));
			}else{
				// Returns the 16 bytes that follow the status byte.
				return getFIXBuffer(response.getData(), 16, 1).data;
			}
		}else{
			throw new SDKException(response.getRespCode());
		}
	}

	/**
	 * The block data must be exactly 16 bytes. As in authenticate, a non-zero status byte throws
	 * MifareDriverException.
	 */
	public void writeBlock(byte arg_block,byte[] arg_data)throws SDKException,MifareDriverException{
		if(arg_data==null||arg_data.length!=16){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x06;
		// Block number plus 16 data bytes, 17 bytes in all.
		byte[] indata = new byte[1+arg_data.length];
		indata[0] = arg_block;
		appandFIXEDBuffer(indata, 1, arg_data);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			byte err_code = response.getData()[0];
			if(err_code!=0){
				throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{err_code}));
			}
		}else{
			throw new SDKException(response.getRespCode());
		}
	}

	//尝试写块
	public byte tryWriteBlock(byte arg_block,byte[] arg_data)throws SDKException,MifareDriverException{
		// Validation and payload match writeBlock.
		if(arg_data==null||arg_data.length!=16){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x06;
		byte[] indata = new byte[1+arg_data.length];
		indata[0] = arg_block;
		appandFIXEDBuffer(indata, 1, arg_data);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			// Returns the raw card status, with 0xff standing for a non-OK terminal response.
			return response.getData()[0];
		}else{
			return (byte)0xff;
		}
	}
	
	/**
	 * The value is exactly 4 bytes after the block number, 5 bytes in all. A non-zero status byte
	 * throws, as with writeBlock.
	 */
	public void increment(byte arg_block,byte[] arg_data)throws SDKException,MifareDriverException{
		if(arg_data==null||arg_data.length!=4){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x07;
		byte[] indata = new byte[1+arg_data.length];
		indata[0] = arg_block;
		appandFIXEDBuffer(indata, 1, arg_data);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			byte err_code = response.getData()[0];
			if(err_code!=0){
				throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{err_code}));
			}
		}else{
			throw new SDKException(response.getRespCode());
		}
	}

	//尝试部分增加值
	public byte tryIncrement(byte arg_block,byte[] arg_data)throws SDKException{
		// Same length check and 5-byte payload as increment. The status is returned instead of
		// thrown, and a non-OK terminal response gives 0xff.
		if(arg_data==null||arg_data.length!=4){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x07;
		byte[] indata = new byte[1+arg_data.length];
		indata[0] = arg_block;
		appandFIXEDBuffer(indata, 1, arg_data);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			return response.getData()[0];
		}else{
			return (byte)0xff;
		}
	}
	
	/**
	 * Mirrors increment with subcommand 0x08: a 4-byte value follows the block number, and a
	 * non-zero card status throws MifareDriverException.
	 */
	public void decrement(byte arg_block,byte[] arg_data)throws SDKException,MifareDriverException{
		if(arg_data==null||arg_data.length!=4){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x08;
		byte[] indata = new byte[1+arg_data.length];
		indata[0] = arg_block;
		appandFIXEDBuffer(indata, 1, arg_data);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			byte err_code = response.getData()[0];
			if(err_code!=0){
				throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{err_code}));
			}
		}else{
			throw new SDKException(response.getRespCode());
		}
	}
	
	//尝试部分递减
	public byte tryDecrement(byte arg_block,byte[] arg_data)throws SDKException{
		// Like tryIncrement but with subcommand 0x08; returns the card status, or 0xff when the
		// terminal response is not OK.
		if(arg_data==null||arg_data.length!=4){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x08;
		byte[] indata = new byte[1+arg_data.length];
		indata[0] = arg_block;
		appandFIXEDBuffer(indata, 1, arg_data);
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			return response.getData()[0];
		}else{
			return (byte)0xff;
		}
	}
	
	/**
	 * Sends the two bytes in argument order. Like the other void commands here, a non-zero status
	 * byte throws MifareDriverException.
	 */
	public void transferValue(byte arg_a,byte arg_b)throws SDKException,MifareDriverException{
		byte[] cmd = new byte[2];
		cmd[0] = (byte)0xE2;
		cmd[1] = 0x09;
		// Neither byte is validated; both are sent as given.
		byte[] indata = new byte[2];
		indata[0] = arg_a;
		indata[1] = arg_b;
		TransferResponse response = Transfer.getInstance().translate(cmd, indata, 2000, 0);
		if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
			byte err_code = response.getData()[0];
			if(err_code!=0){
				throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{err_code}));
			}
		}else{
			throw new SDKException(response.getRespCode());
		}
	}
	
}
