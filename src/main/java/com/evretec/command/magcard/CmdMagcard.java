/*
 * Drives a card terminal by sending two-byte commands that start with 0xD1 through the shared
 * Transfer singleton and turning the replies into Java values. Each command method builds a
 * command and an optional payload, calls translate with a timeout, and throws an SDKException
 * carrying the response code when the code fails the check against TERMINAL_CMD_RSP_CODE_OK[0].
 * The search, stop, open and close methods control the reader. The status calls return raw flag
 * bytes or an RFSearchResult parsed from length-prefixed fields. The track readers unpack a reply
 * at fixed offsets into a CardInfo, and all callers share one CmdMagcard obtained through
 * getInstance.
 */
package com.evretec.command.magcard;

import android.os.Build;
import android.util.Log;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.CardTimerTask;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.utils.BinaryUtils;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

public class CmdMagcard extends BaseCommand
{

	/**
	 * Holds the single instance handed out by getInstance; it is null until the first call.
	 */
	private static CmdMagcard self;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * caller shares it.
	 */
	public static CmdMagcard getInstance()
	{
		if(self == null)
		{
			self = new CmdMagcard();
		}
		return self;
	}
	

	
	/**
	 * Sends a search request and blocks until the reply arrives, then returns the raw reply data.
	 * The six-byte payload holds the slot selector at index 0 and the wait time from index 1;
	 * bytes that are not written stay zero.
	 */
	public byte[] searchCard(byte cardSots, int slotWaitTime) throws SDKException
	{
		byte[] cmd = new byte[]
		{ (byte) 0xd1, (byte) 0x01 };

		byte[] timeBytes = StringUtil.intToBytes2(slotWaitTime);
		byte[] data = new byte[2 + 4];
		data[0] = cardSots;
		
		// P990 models take the wait time in seconds as a single byte
		final String pos = Build.MODEL;
		if ("P990-XD".equals(pos) || "P990".equals(pos)) 
		{
			// On P990 models the wait time is treated as milliseconds and divided down to seconds.
			// Integer division truncates, so 30000 sends 30 and 999 sends 0, and 256000 or more
			// wraps when cast to a byte.
			data[1] = (byte) (slotWaitTime / 1000);
		} 
		else 
		{
			// Other models get the bytes from StringUtil.intToBytes2, which appandFIXEDBuffer
			// places starting at index 1.
			appandFIXEDBuffer(data, 1, timeBytes);
		}
		
		// This runs after the payload is built, so the device still receives 0 while the local
		// timeout passed to translate becomes Integer.MAX_VALUE.
		if(slotWaitTime ==0)
		{
			slotWaitTime = Integer.MAX_VALUE;
		}
		
		TransferResponse response = Transfer.getInstance().translate(cmd, data, slotWaitTime, 0);
		// Any response code other than the OK code becomes an SDKException carrying that code.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRspCode()))
		{
			throw new SDKException(response.getRspCode());
		}
		
		return  response.getData();
	}

	/**
	 * Stops CardTimerTask before telling the device to stop searching. It returns true on success
	 * and throws otherwise, so it never returns false.
	 */
	public boolean stopSearch() throws SDKException
	{
		CardTimerTask.stop();
		byte[] cmd = new byte[]
		{ (byte) 0xd1, (byte) 0x02 };		
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 1000, 0);
		
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRspCode()))
		{
			throw new SDKException(response.getRspCode());
		}
		return true;
	}

	/**
	 * Sends the same command as colsedMagCardReader, but with 0x00 as its single payload byte
	 * instead of 0x01.
	 */
	public void openMagCardReader() throws SDKException
	{
		byte[] cmd = new byte[]
		{ (byte) 0xD1, (byte) 0x07 };
		byte[] data = new byte[1];
		data[0] = 0x00;
		TransferResponse response = Transfer.getInstance().translate(cmd, data, 1000, 0);
		if (!response.getRspCode().equals(SDKException.TERMINAL_CMD_RSP_CODE_OK[0]))
		{
			throw new SDKException(response.getRspCode());
		}

	}

	/**
	 * The payload byte 0x01 is the only difference from openMagCardReader.
	 */
	public void colsedMagCardReader() throws SDKException
	{
		byte[] cmd = new byte[]
		{ (byte) 0xD1, (byte) 0x07 };
		byte[] data = new byte[1];
		data[0] = 0x01;

		TransferResponse response = Transfer.getInstance().translate(cmd, data, 1000, 0);
		if (!response.getRspCode().equals(SDKException.TERMINAL_CMD_RSP_CODE_OK[0]))
		{
			throw new SDKException(response.getRspCode());
		}
	}

	/**
	 * Returns the first reply byte as the status. Java sign-extends the byte, so 0xFF comes back
	 * as -1.
	 */
	public int getSwipingCardStatus() throws SDKException
	{
		int isswip = 0;
		byte[] cmd = new byte[]
		{ (byte) 0xD1, (byte) 0x08 };

		TransferResponse response = Transfer.getInstance().translate(cmd, null, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRspCode()))
		{
			throw new SDKException(response.getRspCode());
		}

		isswip = response.getData()[0];

		return isswip;
	}

	/**
	 * Works the same way as getSwipingCardStatus but uses command byte 0x09; the first reply byte
	 * is returned sign-extended.
	 */
	public int getInsertCardStatus() throws SDKException
	{
		int isswip = 0;
		byte[] cmd = new byte[]
		{ (byte) 0xD1, (byte) 0x09 };

		TransferResponse response = Transfer.getInstance().translate(cmd, null, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRspCode()))
		{
			throw new SDKException(response.getRspCode());
		}

		isswip = response.getData()[0];

		return isswip;
	}
	
	/**
	 * Returns null unless the reply's first byte is 0x04. On a match, byte 1 is the card type, a
	 * length-prefixed SNR starts at offset 2, and an ATQA is read only if bytes remain after the
	 * SNR.
	 */
	public RFSearchResult getRFCardStatus() throws SDKException
	{
		RFSearchResult rfSearchResult = null;
		byte[] cmd = new byte[]
		{ (byte) 0xD1, (byte) 0x0A };
		
		TransferResponse response = Transfer.getInstance().translate(cmd, null, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRspCode()))
		{
			throw new SDKException(response.getRspCode());
		}
		
		byte[] result = response.getData();
		
		if(result!= null && result[0] == 0x04)
		{
			rfSearchResult = new RFSearchResult();
			rfSearchResult.setCaryType(result[1]);
			// getLLVARBuffer returns the slice together with its endIndex, and that endIndex is
			// where the next field is read from.
			BufferSlice buffer = getLLVARBuffer(result, 2);
			rfSearchResult.setSNR(buffer.data);
			
			// When the SNR slice reaches the end of the reply, the result is returned with its
			// ATQA left unset.
			if (buffer.endIndex >= result.length) 
			{
				return rfSearchResult;
			}
			
			rfSearchResult.setATQA(getLLVARBuffer(result, buffer.endIndex).data);
			return rfSearchResult;
		}
		return rfSearchResult;
	}

	
	
	
	
	/**
	 * Sends the same command bytes as getRFCardStatus, but with the four-byte payload 00 00 00 01.
	 * It parses the reply the same way and returns null when the first byte is not 0x04.
	 */
	public RFSearchResult getM1CardStatus() throws SDKException
	{
		byte[] cmd = new byte[]
		{ (byte) 0xD1, (byte) 0x0A };
		
		byte[] dataByte = new byte[4];
		dataByte[0] = 0x00;
		dataByte[1] = 0x00;
		dataByte[2] = 0x00;
		dataByte[3] = 0x01;

		TransferResponse response = Transfer.getInstance().translate(cmd, dataByte, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRspCode()))
		{
			throw new SDKException(response.getRspCode());
		}
		
		byte[] result = response.getData();
		if(result!= null && result[0] == 0x04)
		{
			RFSearchResult rfSearchResult = new RFSearchResult();
			rfSearchResult.setCaryType(result[1]);
			BufferSlice buffer = getLLVARBuffer(result, 2);
			rfSearchResult.setSNR(buffer.data);

			if (buffer.endIndex >= result.length) 
			{
				return rfSearchResult;
			}

			rfSearchResult.setATQA(getLLVARBuffer(result, buffer.endIndex).data);
			return rfSearchResult; 
		}
		return null;
	}

	/**
	 * Requests plain track data, with 0x07 as the first payload byte and the isMenu flag as the
	 * second. It decodes the reply at fixed offsets: the card number in bytes 1 to 10, the tracks
	 * from offset 32, then one validity flag byte.
	 */
	public CardInfo readTrackUnEncrypt(boolean isMenu) throws SDKException
	{
		byte[] cmd = new byte[]
		{ (byte) 0xD1, (byte) 0x04 };

		byte[] data = new byte[2];

		data[0] = 0x07;
		data[1] = (byte) (isMenu ? 0x01:0x00);

		TransferResponse response = Transfer.getInstance().translate(cmd, data, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].endsWith(response.getRspCode()))
		{
			throw new SDKException(response.getRspCode());
		}
		
		CardInfo cardInfo = new CardInfo();
		byte[] result = response.getData();
		
		byte[] cardNoBytes = new byte[10];
		System.arraycopy(result, 1, cardNoBytes, 0, 10);
		// Converts the bytes to hex text and removes every 'F', so padding disappears: hex
		// 6222020012345678FFFF becomes 6222020012345678.
		cardInfo.setCardNo(StringUtil.byte2HexStr(cardNoBytes).replace("F", ""));
		System.arraycopy(result, 11, new byte[20], 0, 20);
		
		// each track: two-byte length followed by the track data, starting at offset 32
		int index = 32;
		// Each track takes two length bytes even when it is empty. A zero length skips the setter
		// and leaves that track unset on the CardInfo.
		int trackLen = LengthUtil.llvar2Len(result[index], result[index + 1]);
		index += 2;
		if (trackLen > 0) 
		{
			byte[] track = new byte[trackLen];
			System.arraycopy(result, index, track, 0, trackLen);
			index += trackLen;
			cardInfo.setTk1(StringUtil.byteToStr(track));
		}
		
		trackLen = LengthUtil.llvar2Len(result[index], result[index + 1]);
		index += 2;
		if (trackLen > 0) 
		{
			byte[] track = new byte[trackLen];
			System.arraycopy(result, index, track, 0, trackLen);
			index += trackLen;
			cardInfo.setTk2(StringUtil.byteToStr(track));
		}

		trackLen = LengthUtil.llvar2Len(result[index], result[index + 1]);
		index += 2;
		if (trackLen > 0) 
		{
			byte[] track = new byte[trackLen];
			System.arraycopy(result, index, track, 0, trackLen);
			index += trackLen;
			cardInfo.setTk3(StringUtil.byteToStr(track));
		}
		
		// validity flags: 0xFF for all tracks, 0 none, otherwise one bit per track
		byte validFlag = result[index];
		// -1 is the signed value of 0xFF, so this case marks all three tracks with 2.
		if (validFlag == -1)
		{
			cardInfo.setTk1ValidResult(2);
			cardInfo.setTk2ValidResult(2);
			cardInfo.setTk3ValidResult(2);
		}
		else if (validFlag == 0)
		{
			cardInfo.setTk1ValidResult(0);
			cardInfo.setTk2ValidResult(0);
			cardInfo.setTk3ValidResult(0);
		}
		else
		{
			// Starts every track at 0, then sets 1 for each flagged bit: characters 7, 6 and 5 of
			// the binary string map to tracks 1, 2 and 3. If the string is eight characters with
			// the most significant bit first, 0x05 gives 00000101, which marks tracks 1 and 3.
			String bits = BinaryUtils.bytes2BinaryStr(new byte[] { validFlag });
			cardInfo.setTk1ValidResult(0);
			cardInfo.setTk2ValidResult(0);
			cardInfo.setTk3ValidResult(0);
			if (bits.charAt(7) == '1')
			{
				cardInfo.setTk1ValidResult(1);
			}
			if (bits.charAt(6) == '1')
			{
				cardInfo.setTk2ValidResult(1);
			}
			if (bits.charAt(5) == '1')
			{
				cardInfo.setTk3ValidResult(1);
			}
		}
		return cardInfo;
	}

	/**
	 * Sends the key and DES type, the card number, the track selectors, the KCVs and an optional
	 * index list. It decodes a reply laid out like the one readTrackUnEncrypt reads, and also
	 * extracts the valid date and service code. cardNo must be 10 bytes, ksnKCV 8 bytes and
	 * publickKCV 12 bytes, or SDK_CMD_ERROR_PARAM is thrown before anything is sent.
	 */
	public CardInfo readTrackDataWithEncrypted(byte KeyType, byte desType, byte[] cardNo, byte Track1,
			byte Track2, byte[] ksnKCV, byte[] publickKCV, byte Track3, byte[] calIndex, boolean isMenu)
			throws SDKException

	{
		byte[] cmd = new byte[]{ (byte) 0xD1, (byte) 0x05};
		if (cardNo == null || ksnKCV == null || publickKCV == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		if (cardNo.length != 10 || ksnKCV.length != 8
				|| publickKCV.length != 12) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		int calIndexLen = calIndex != null ? calIndex.length : 0;

		// The fixed 8 covers the five single bytes (KeyType, desType and the three track
		// selectors), the two-byte index length and the menu flag. With no calIndex the payload is
		// 10 + 8 + 8 + 12 = 38 bytes.
		byte[] data = new byte[cardNo.length + 8 + ksnKCV.length
				+ publickKCV.length + calIndexLen];
		int offset = 0;
		data[offset++] = KeyType;
		data[offset++] = desType;
		System.arraycopy(cardNo, 0, data, offset, cardNo.length);
		offset += cardNo.length;
		data[offset++] = Track1;
		data[offset++] = Track2;
		System.arraycopy(ksnKCV, 0, data, offset, ksnKCV.length);
		offset += ksnKCV.length;
		System.arraycopy(publickKCV, 0, data, offset, publickKCV.length);
		offset += publickKCV.length;
		data[offset++] = Track3;
		if (calIndex != null) {
			// The sizing above reserves two bytes for this length prefix, the same width as the
			// zeros written when calIndex is null.
			byte[] calIndexLenBytes = LengthUtil.len2LLVAR(calIndex.length);
			System.arraycopy(calIndexLenBytes, 0, data, offset, calIndexLenBytes.length);
			offset += calIndexLenBytes.length;
			System.arraycopy(calIndex, 0, data, offset, calIndex.length);
			offset += calIndex.length;
		} else {
			data[offset++] = 0x00;
			data[offset++] = 0x00;
		}
		// Writes the menu flag into the last byte of the buffer, since offset now equals
		// data.length - 1.
		data[offset] = (byte) (isMenu ? 0x01:0x00);

		TransferResponse response = Transfer.getInstance().translate(cmd,
				data, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0]
				.endsWith(response.getRspCode())) {
			throw new SDKException(response.getRspCode());
		}
		CardInfo cardInfo = new CardInfo();
		byte[] result = response.getData();
		Log.d("Command", "result length:" + (result != null ? result.length : 0));
		byte[] cardNoBytes = new byte[10];
		System.arraycopy(result, 1, cardNoBytes, 0, 10);
		cardInfo.setCardNo(StringUtil.byte2HexStr(cardNoBytes).replace("F", ""));

		System.arraycopy(result, 11, new byte[20], 0, 20);
		// each track: two-byte length followed by the track data, starting at offset 32
		int index = 32;
		// Parses the tracks exactly as readTrackUnEncrypt does, but stores them through the
		// encrypted setters.
		int trackLen = LengthUtil.llvar2Len(result[index], result[index + 1]);
		index += 2;
		Log.d("Command", "oneLen:" + trackLen);
		if (trackLen > 0) {
			byte[] track = new byte[trackLen];
			System.arraycopy(result, index, track, 0, trackLen);
			index += trackLen;
			cardInfo.setEncryptedTk1(StringUtil.byteToStr(track));
		}

		trackLen = LengthUtil.llvar2Len(result[index], result[index + 1]);
		index += 2;
		if (trackLen > 0) {
			byte[] track = new byte[trackLen];
			System.arraycopy(result, index, track, 0, trackLen);
			index += trackLen;
			cardInfo.setEncryptedTk2(StringUtil.byteToStr(track));
		}

		trackLen = LengthUtil.llvar2Len(result[index], result[index + 1]);
		index += 2;
		if (trackLen > 0) {
			byte[] track = new byte[trackLen];
			System.arraycopy(result, index, track, 0, trackLen);
			index += trackLen;
			cardInfo.setEncryptedTk3(StringUtil.byteToStr(track));
		}

		// 7 bytes: 4-byte valid date followed by 3-byte service code
		byte[] temp = new byte[7];
		System.arraycopy(result, index, temp, 0, 7);
		index += 7;

		byte[] validDate = new byte[4];
		System.arraycopy(temp, 0, validDate, 0, 4);
		// Converts both pieces with StringUtil.byteToStr, the same conversion used for the track
		// data.
		cardInfo.setValidDate(StringUtil.byteToStr(validDate));
		byte[] serviceCode = new byte[3];
		System.arraycopy(temp, 4, serviceCode, 0, 3);

		cardInfo.setServiceCode(StringUtil.byteToStr(serviceCode));
		System.arraycopy(result, index, new byte[10], 0, 10);
		index += 10;
		int extraLen = LengthUtil.llvar2Len(result[index], result[index + 1]);
		index += 2;
		if (extraLen > 0) {
			System.arraycopy(result, index, new byte[extraLen], 0, extraLen);
		}
		return cardInfo;
	}

	
	/**
	 * Sends a single flag byte, 0x01 for true and 0x00 for false, and throws on any response code
	 * other than the OK code.
	 */
	public void setCheckLrc(boolean istrue) throws SDKException
	{
		byte[] cmd = new byte[]
		{ (byte) 0xD1, (byte) 0x06 };

		byte[] data = new byte[1];
		data[0] = (byte) (istrue ? 0x01 : 0x00);

		TransferResponse response = Transfer.getInstance().translate(cmd, data, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRspCode()))
		{
			throw new SDKException(response.getRspCode());
		}
	}
	
}
