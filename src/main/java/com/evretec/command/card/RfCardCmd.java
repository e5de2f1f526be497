/*
 * Drives the terminal's contactless reader: switching the RF function and polling on or off,
 * searching for a card, querying card status, and exchanging card commands and APDUs. The
 * low-level methods send 0x2E-group command codes through Transfer and throw SDKException when the
 * transport response code is not OK. nfcCommand sends a command code plus length-prefixed data.
 * The block, key, authentication and raw helpers each build an opcode-led frame and pass it
 * through nfcCommand with command code 0x01, returning card data on code 0 and null or false
 * otherwise. transceive, queryCardStatus and readApdu instead use the inherited translate and
 * fetch helpers, and the last two unpack TLV fields from the reply.
 */
package com.evretec.command.card;

import android.text.TextUtils;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.card.rf.NfcCommInfo;
import com.evretec.smartposapi.card.rf.RFSearchResultInfo;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 非接触式IC卡命令
 */

public class RfCardCmd extends BaseCommand {

    private static RfCardCmd instance;

    private RfCardCmd() {

    }


    public static RfCardCmd getInstance() {
        // Creates the instance on first use; the second null check inside the lock stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (RfCardCmd.class) {
                if (instance == null) {
                    instance = new RfCardCmd();
                }
            }
        }
        return instance;
    }


    /**
     * 启动IC卡
     */
    public boolean setRfEnabled(byte code) throws SDKException {

        byte[] reqCmd = {0x2E, 0x01};
        byte[] message = {code};

        Transfer transfer = Transfer.getInstance();
        TransferResponse rep = transfer.translate(reqCmd, message, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rep.getRespCode())) {
            throw new SDKException(rep.getRespCode());
        }

        // True only when the reply has a payload whose first byte is 0x00; a null or empty payload
        // gives false rather than an exception.
        return (rep.getData() != null && rep.getData().length > 0) && rep.getData()[0] == 0x00;
    }

    /**
     * 寻卡
     *
     * @return null-失败  否则，为返回结果
     */
    public RFSearchResult searchCard(byte timeout) throws SDKException {

        byte[] reqCmd = {0x2E, 0x04};
        Transfer transfer = Transfer.getInstance();
        TransferResponse rep = transfer.translate(reqCmd, null, 1000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rep.getRespCode())) {
            throw new SDKException(rep.getRespCode());
        }

        byte[] repData = rep.getData();
        if (repData != null) {
            // A result is built only when the first reply byte is 0x04; any other value returns
            // null. The card type is at index 1, and the serial number is a length-prefixed field
            // starting at index 2.
            if (repData[0] == 0x04) {

                RFSearchResult searchResult = new RFSearchResult();
                searchResult.setCaryType(repData[1]);

                BufferSlice serialNumberBuffer = this.getLLVARBuffer(repData, 2);
                searchResult.setSNR(serialNumberBuffer.data);

                int index = serialNumberBuffer.endIndex;
                // ATQA and info are optional: the method returns as soon as the previous field's
                // end reaches the payload length, leaving later fields unset. For example, a
                // payload that ends right after the serial number yields a result with only type
                // and SNR.
                if (index >= repData.length) {
                    return searchResult;
                }

                BufferSlice bufferAtqa = this.getLLVARBuffer(repData, index);
                searchResult.setATQA(bufferAtqa.data);
                index = bufferAtqa.endIndex;
                if (index >= repData.length) {
                    return searchResult;
                }

                BufferSlice bufferInfo = this.getLLVARBuffer(repData, index);
                searchResult.setInfo(bufferInfo.data);

                return searchResult;
            }
        }

        return null;
    }

    /**
     * 非接触式IC卡指令
     *
     * @param commandCode 指令类型
     * @param data        非接卡指令数据域
     */
    public NfcCommInfo nfcCommand(byte commandCode, byte[] data) throws SDKException {

        byte[] reqCmd = {0x2E, 0x02};
        // One command byte plus two bytes ahead of the data; a null data adds nothing, giving a
        // 3-byte message.
        int length = 1 + 2;
        if (data != null) {
            length += data.length;
        }

        byte[] message = new byte[length];
        message[0] = commandCode;
        appendLLVARBuffer(message, 1, data);

        Transfer transfer = Transfer.getInstance();
        TransferResponse cmdCardRsp = transfer.translate(reqCmd, message, 5000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cmdCardRsp.getRespCode())) {
            throw new SDKException(cmdCardRsp.getRespCode());
        }

        NfcCommInfo info = new NfcCommInfo();
        // With a null or empty payload, nothing is set on the NfcCommInfo. Data is parsed as one
        // length-prefixed field only when the code is 0.
        if (cmdCardRsp.getData() != null && cmdCardRsp.getData().length > 0) {
            info.setCode(cmdCardRsp.getData()[0]);
            if (info.getCode() == 0) {
                BufferSlice bufferSlice = this.getLLVARBuffer(cmdCardRsp.getData(), 1);
                info.setData(bufferSlice.data);
            }
        }
        return info;
    }

    /**
     * 启动/关闭非接POLL循环检测
     */
    public boolean setPollingEnabled(byte code) throws SDKException {

        byte[] reqCmd = {0x2E, 0x03};
        byte[] message = new byte[1];
        message[0] = code;

        Transfer transfer = Transfer.getInstance();
        TransferResponse rep = transfer.translate(reqCmd, message, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rep.getRespCode())) {
            throw new SDKException(rep.getRespCode());
        }

        // Same success rule as setRfEnabled: a first payload byte of 0x00.
        return (rep.getData() != null && rep.getData().length > 0) && rep.getData()[0] == 0x00;
    }

    /**
     * 结束非接卡操作
     */
    public boolean setCardSleep(byte mode) throws SDKException {

        byte[] reqCmd = {0x2E, 0x05};
        byte[] rfMessage = new byte[1];
        rfMessage[0] = mode;

        Transfer transfer = Transfer.getInstance();
        TransferResponse res = transfer.translate(reqCmd, rfMessage, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(res.getRespCode())) {
            throw new SDKException(res.getRespCode());
        }

        return (res.getData() != null && res.getData().length > 0) && res.getData()[0] == 0x00;
    }

    /**
     * 读数据块
     */
    public byte[] readBlockData(byte blockNo) throws SDKException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Frame is opcode 0x30 followed by the block number; a nonzero code returns null.
        b.write(0x30);
        b.write(blockNo);
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return info.getData();
        }
        return null;
    }

    /**
     * 读块范围内的数据
     */
    public byte[] readBlockRange(byte startBlock, byte endBlock) throws SDKException {
        // Compares signed bytes, so block numbers above 0x7F count as negative. For example, start
        // 0x10 with end 0x80 (-128) is rejected.
        if (endBlock < startBlock) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x3a);
        b.write(startBlock);
        b.write(endBlock);
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return info.getData();
        }
        return null;
    }

    /**
     * 写块加/减数据
     */
    public boolean setValueBlock(byte blockNo, byte[] data) throws SDKException {
        // Exactly four data bytes are required; anything else throws before any command is sent.
        if (data == null || (data.length != 4)) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xa2);
        b.write(blockNo);
        // ByteArrayOutputStream.write(byte[]) is declared with IOException through OutputStream,
        // so this catch exists to satisfy the compiler.
        try {
            b.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 装载M1卡密码到KEYBUFF中
     *
     * @param keyType key类型
     * @param key     密码
     */
    public boolean loadKey(byte keyType, byte[] key) throws SDKException {
        // The key must be exactly 16 bytes; the frame is opcode 0xa0, key type, then the key, 18
        // bytes in all.
        if (key == null || key.length != 16) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xa0);
        b.write(keyType);
        try {
            b.write(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 读加/减数据
     */
    public byte[] readValueBlock(byte blockNo) throws SDKException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x39);
        b.write(blockNo);
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return info.getData();
        }
        return null;
    }

    /**
     * 读厂商自定数据块
     */
    public byte[] readUserBlock(byte blockNo) throws SDKException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xa5);
        b.write(blockNo);
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return info.getData();
        }
        return null;
    }

    /**
     * 发送裸数据
     */
    public boolean writeRaw(byte[] data) throws SDKException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // There is no length check: the frame is opcode 0x1b followed by data exactly as given.
        b.write(0x1b);
        try {
            b.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 读块密码和控制块
     */
    public byte[] readSectorTrailer(byte blockNo) throws SDKException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x3c);
        b.write(blockNo);
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return info.getData();
        }
        return null;
    }

    /**
     * 读密钥块
     */
    public byte[] readKeyBlock(byte blockNo) throws SDKException {
        // Only block numbers 0, 1 and 2 are accepted; bytes above 0x7F are negative and are
        // rejected too.
        if (blockNo > 0x2 || blockNo < 0x0) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x3e);
        b.write(blockNo);
        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return info.getData();
        }
        return null;
    }

    /**
     * 认证
     */
    public byte[] authenticate(byte[] key, byte[] uid) throws SDKException {
        // Frame is opcode 0x4b, the 16 key bytes, then the 4 uid bytes, 21 bytes in all.
        if (key == null || key.length != 16
                || uid == null || uid.length != 4) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x4b);
        try {
            b.write(key);
            b.write(uid);
        } catch (IOException e) {
            e.printStackTrace();
        }

        NfcCommInfo info = this.nfcCommand((byte) 0x01, b.toByteArray());
        if (info.getCode() == 0) {
            return info.getData();
        }
        return null;
    }

    /**
     * 发送非接接触式接口指令
     */
    public byte[] transceive(byte commandCode, byte[] data) throws SDKException {
        // Unlike nfcCommand, the frame is built in a stream and sent through the inherited
        // translate with CMD_COMMUNICATE. A failed response code throws instead of being returned
        // as a code.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(commandCode);
        appendLLVARBuffer(buffer, data);

        ResponseBuffer responseBuffer = translate(CMD_COMMUNICATE, buffer.toByteArray());
        throwErrIfRespCodeNotSuccess(responseBuffer);
        return fetchAsByteArray(responseBuffer, -1024);
    }

    /**
     * 查询非接触式卡状态
     */
    public RFSearchResultInfo queryCardStatus(byte CardOper, byte CardMode, boolean IsIdentifyCD) throws SDKException {

        // IsIdentifyCD maps to 0x00 when true and 0xFF when false; the fourth message byte is
        // always 0x00.
        byte boolCode = (byte) 0xFF;

        if (IsIdentifyCD) {
            boolCode = (byte) 0x00;
        }

        byte[] message = new byte[4];
        message[0] = CardOper;
        message[1] = CardMode;
        message[2] = boolCode;
        message[3] = 0x00;

        ResponseBuffer responseBuffer = translate(CMD_GET_RF_CARD_STATUS, message);
        // Each fetch takes the next field from the same response buffer, so the calls must follow
        // the reply order: status, type, serial number, ATQA, info.
        byte status = fetchAsByte(responseBuffer);
        RFSearchResultInfo info = new RFSearchResultInfo();
        info.setCardStatus(status);
        info.setCardType(fetchAsByte(responseBuffer));
        info.setSerialNumber(fetchAsByteArray(responseBuffer, -16));    //卡唯一标识符
        info.setATQA(fetchAsByteArray(responseBuffer, -1024));
        info.setInfo(fetchAsByteArray(responseBuffer, -1024));
        Log.i("CardReader:" + info.getCardType());

        // For operation 0 and these four card types, info holds TLV data. All four types have bit
        // 3 clear, so the later DF1C rewrite does not also run for them.
        if(CardOper == 0 && (info.getCardType() == 0x14 || info.getCardType()==0x24 || info.getCardType() == 0x44 || info.getCardType() == (byte) 0x84 ))
        {
                Map<String,String> infoTlvMap = TlvUtil.tlvToMap(info.getInfo());
                String cardType = infoTlvMap.get("DF01");
                String cardMode = infoTlvMap.get("DF02");
                String uid = infoTlvMap.get("DF03");
                String random = infoTlvMap.get("DF04");
                String inUid = infoTlvMap.get("DF05");
                String cardInfo = infoTlvMap.get("DF06");


                Log.d("CardReader", "cardType=" + cardType);
                Log.d("CardReader",  "cardInfo=" + StringUtil.byte2HexStr(info.getInfo()));
                if (!TextUtils.isEmpty(cardType)) {
                    byte[] cardTypes = BytesUtil.str2Bcd(cardType);
                    Log.d("CardReader",  StringUtil.byte2HexStr(cardTypes));
                    // DF01 is converted to bytes and read as a little-endian int, so it must yield
                    // at least four bytes.
                    info.setCardTypeDetail(bytesToInt(cardTypes));
                }

            // Mode, uid and the DF06 info are set unconditionally; Map.get returns null for a
            // missing tag, and that null is passed on.
            info.setCardMode(cardMode);
            info.setUid(uid);
            info.setInfo(StringUtil.hexStr2Bytes(cardInfo));
        }

        // When bit 3 of the card type is set, the info field is a TLV map and the DF1C value
        // replaces info.
        if ((info.getCardType() & 0x08) != 0) {
            Map<String, String> infoTlvMap = TlvUtil.tlvToMap(info.getInfo());
            String cardType = infoTlvMap.get("DF13");
            String cardInfo = infoTlvMap.get("DF1B");
            info.setInfo(StringUtil.hexStr2Bytes(infoTlvMap.get("DF1C")));
        }

        return info;

    }

    public byte[] readApdu() throws SDKException {
        final byte[] cmd = {(byte) 0x9F, 0x02};
        // The reply is TLV data. DF35 holds the status and is checked, with a throw on failure,
        // before DF08 is looked at.
        ResponseBuffer res = translate(cmd, null);

        throwErrIfRespCodeNotSuccess(res);

        byte[] cmdRspData = this.fetchAsByteArray(res, 0xFFFFE000);


        Log.i("data:" + StringUtil.byte2HexStr(cmdRspData));

        Map<String, String> resultMap = TlvUtil.tlvToMap(cmdRspData);
        String sw = resultMap.get("DF35");
        Log.i("cdoe:" + sw);
        throwErrIfTLVRespCodeNotSuccess(sw);
        String apdu = resultMap.get("DF08");

        // DF08 is a hex string converted to bytes; a missing or empty tag returns null.
        if (!TextUtils.isEmpty(apdu)) {
            Log.i("apdu:" + apdu);
            return StringUtil.hexStringToByte(apdu);
        }
        return null;

    }

    // little-endian: bytes[0] is the lowest byte
    private static int bytesToInt(byte[] bytes) {
        // Needs at least four bytes, and any beyond the fourth are ignored. The & 0xFF stops sign
        // extension, so byte 0x80 contributes 128, not -128. Example: {0x01, 0x02, 0x00, 0x00}
        // gives 0x0201 = 513.
        return bytes[0] & 0xFF |
                (bytes[1] & 0xFF) << 8 |
                (bytes[2] & 0xFF) << 16 |
                (bytes[3] & 0xFF) << 24;
    }
}
