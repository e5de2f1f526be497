/*
 * Sends Mifare Plus card commands to the terminal through the shared Transfer channel and turns
 * each reply into a status byte or a MifarePlusCommInfo. Each command method builds a two-byte
 * command code in the 0x5F group. Where there are arguments, it packs them into a message with the
 * inherited fixed-length and length-prefixed buffer helpers, then calls Transfer.translate. A
 * transport response code other than the OK code becomes an SDKException. Otherwise the first
 * payload byte is the card-level status: 0x00 means success and unlocks parsing of the remaining
 * fields, and a null or empty payload yields -1.
 */
package com.evretec.command.card;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.rf.MifarePlusCommInfo;

public class MifarePlusCmd extends BaseCommand {

    private final String driverName = "CmdMifarePlusDriver";
    private static MifarePlusCmd instance;

    /**
     * The constructor is private, so callers obtain the object only through getInstance.
     */
    private MifarePlusCmd(){

    }

    public static MifarePlusCmd getInstance() {
        // Creates the instance on first use; the second null check inside the lock stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (MifarePlusCmd.class) {
                if (instance == null) {
                    instance = new MifarePlusCmd();
                }
            }
        }
        return instance;
    }

    /**
     * 获取Mifare Plus操作状态
     *
     * @return -1-失败  否则，为执行状态
     */
    public byte queryStatus() throws SDKException {


        // Takes no message body. The returned byte is the card's own status, so callers must keep
        // -1 (no payload) apart from real status values.
        byte[] reqCmd = {0x5F, 0x01};
        Transfer transfer = Transfer.getInstance();
        TransferResponse cmdCardRsp = transfer.translate(reqCmd, null, 2000, 0);

        // Transport and card failures are reported differently: a bad transport response code
        // throws here, while a card-level error comes back as the first payload byte.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cmdCardRsp.getRespCode())) {
            throw new SDKException(cmdCardRsp.getRespCode());
        }

        byte[] cmdCardRspData = cmdCardRsp.getData();

        if (this.isValidResponse(cmdCardRspData)) {

            return cmdCardRspData[0];
        } else {
            return -1;
        }
    }

    /**
     * Mifare Plus寻卡
     */
    public MifarePlusCommInfo getCardInfo() throws SDKException {

        // Card search takes no arguments; a successful reply carries the status byte, then SNR,
        // ATQA and SAK.
        byte[] reqCmd = {0x5F, 0x02};

        MifarePlusCommInfo mifarePlusCommInfo = new MifarePlusCommInfo();
        Transfer transfer = Transfer.getInstance();
        TransferResponse cmdCardRsp = transfer.translate(reqCmd, null, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cmdCardRsp.getRespCode())) {
            throw new SDKException(cmdCardRsp.getRespCode());
        }

        byte[] cmdCardRspData = cmdCardRsp.getData();

        if (this.isValidResponse(cmdCardRspData)) {

            if (cmdCardRspData[0] == 0x00) {
                // The three fields are length-prefixed and follow one another from index 1, so
                // each read starts at the previous slice's endIndex; reading them out of order
                // would misplace every field. On a nonzero status they stay unset and only the
                // status is reported.
                BufferSlice bufferSlice = getLLVARBuffer(cmdCardRspData, 1);
                mifarePlusCommInfo.setSnr(bufferSlice.data);
                BufferSlice bufferAtqa = getLLVARBuffer(cmdCardRspData, bufferSlice.endIndex);
                mifarePlusCommInfo.setAtqa(bufferAtqa.data);
                BufferSlice bufferSak = getLLVARBuffer(cmdCardRspData,bufferAtqa.endIndex);
                mifarePlusCommInfo.setSak(bufferSak.data);

            }
        }

        // A null or empty payload is reported as -1, like the methods that return a bare status.
        mifarePlusCommInfo.setRespCode(this.isValidResponse(cmdCardRspData) ? cmdCardRspData[0] : (byte) -1);

        return mifarePlusCommInfo;
    }

    /**
     * 获取ATS
     */
    public MifarePlusCommInfo getAts() throws SDKException {

        byte[] reqCmd = {0x5F, 0x03};

        MifarePlusCommInfo mifarePlusCommInfo = new MifarePlusCommInfo();
        Transfer transfer = Transfer.getInstance();
        TransferResponse atsRsp = transfer.translate(reqCmd, null, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(atsRsp.getRespCode())) {
            throw new SDKException(atsRsp.getRespCode());
        }

        byte[] atsRspData = atsRsp.getData();

        if (this.isValidResponse(atsRspData)) {

            if (atsRspData[0] == 0x00) {
                // ATS is the single length-prefixed field after the status byte.
                mifarePlusCommInfo.setAts(getLLVARBuffer(atsRspData, 1).data);
            }
        }

        mifarePlusCommInfo.setRespCode(this.isValidResponse(atsRspData) ? atsRspData[0] : (byte) -1);

        return mifarePlusCommInfo;
    }

    /**
     * 获取PCD能力信息和KMF
     */
    public MifarePlusCommInfo getCapsAndKmf(byte addRndB, byte natMode, byte rsvMode, byte[] pcdCaps1, byte[] pcdCaps2, byte[] kaRND, byte[] tmpKmfCS) throws SDKException {

        byte[] reqCmd = {0x5F, 0x04};

        // Null optional arrays count as zero length in the size computation below.
        int pcdCaps2Len = pcdCaps2 == null ? 0 : pcdCaps2.length;
        int kaRNDLen = kaRND == null ? 0 : kaRND.length;
        int tmpKmfCSLen = tmpKmfCS == null ? 0 : tmpKmfCS.length;
        // The three leading mode bytes plus two extra bytes for each of the three variable fields
        // make 9, leaving 2 of the fixed 11 for pcdCaps1, so the layout assumes pcdCaps1 is two
        // bytes. Example: pcdCaps2 of 3 bytes, kaRND of 8 and tmpKmfCS of 4 give 11 + 15 = 26
        // bytes.
        byte[] message = new byte[11 + pcdCaps2Len + kaRNDLen + tmpKmfCSLen];
        message[0] = addRndB;
        message[1] = natMode;
        message[2] = rsvMode;
        // Each append helper returns the index just past what it wrote, which chains the fields
        // back to back in this order.
        int index = appandFIXEDBuffer(message, 3, pcdCaps1);
        index = appendLLVARBuffer(message, index, pcdCaps2);
        index = appendLLVARBuffer(message, index, kaRND);
        appendLLVARBuffer(message, index, tmpKmfCS);

        MifarePlusCommInfo mifarePlusCommInfo = new MifarePlusCommInfo();
        Transfer transfer = Transfer.getInstance();
        TransferResponse capsAndKmfRsp = transfer.translate(reqCmd, message, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(capsAndKmfRsp.getRespCode())) {
            throw new SDKException(capsAndKmfRsp.getRespCode());
        }

        byte[] authCapsAndKmfRspData = capsAndKmfRsp.getData();

        if (this.isValidResponse(authCapsAndKmfRspData)) {

            if (authCapsAndKmfRspData[0] == 0x00) {
                // On success the reply holds pcdCaps1, pcdCaps2 and KMF as length-prefixed fields,
                // each read from where the previous one ended.
                BufferSlice bufferSlice1 = getLLVARBuffer(authCapsAndKmfRspData, 1);
                mifarePlusCommInfo.setPcdCaps1(bufferSlice1.data);
                BufferSlice bufferSlice2 = getLLVARBuffer(authCapsAndKmfRspData, bufferSlice1.endIndex);
                mifarePlusCommInfo.setPcdCaps2(bufferSlice2.data);
                mifarePlusCommInfo.setKmf(getLLVARBuffer(authCapsAndKmfRspData, bufferSlice2.endIndex).data);
            }
        }

        mifarePlusCommInfo.setRespCode(this.isValidResponse(authCapsAndKmfRspData) ? authCapsAndKmfRspData[0] : (byte) -1);

        return mifarePlusCommInfo;
    }

    /**
     * Write value block
     */
    public byte writeValue(byte blockNo, byte[]key,byte[] value) throws SDKException {

        byte[] reqCmd = {0x5F, 0x05};

        // Layout is block number, a fixed key field, then value with two extra bytes ahead of it.
        // The sizing assumes a two-byte key, and value must not be null since its length is read
        // here.
        byte[] message = new byte[1 + 2 + value.length + 2];

        message[0] = blockNo;
        int index = appandFIXEDBuffer(message, 1, key);
        appendLLVARBuffer(message, index, value);

        Transfer transfer = Transfer.getInstance();
        TransferResponse cmdMifareRsp = transfer.translate(reqCmd, message, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cmdMifareRsp.getRespCode())) {
            throw new SDKException(cmdMifareRsp.getRespCode());
        }

        byte[] cmdMifareRspData = cmdMifareRsp.getData();

        if (this.isValidResponse(cmdMifareRspData)) {

            return cmdMifareRspData[0];
        } else {
            return -1;
        }
    }

    /**
     * 设置mifare plus读卡模式
     */
    public byte setMode(byte mode) throws SDKException {

        byte[] reqCmd = {0x5F, 0x06};

        // The mode is the only message byte, and the reply status is returned unchanged.
        byte[] message = {mode};

        Transfer transfer = Transfer.getInstance();
        TransferResponse cmdMifareRsp = transfer.translate(reqCmd, message, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cmdMifareRsp.getRespCode())) {
            throw new SDKException(cmdMifareRsp.getRespCode());
        }

        byte[] cmdMifareRspData = cmdMifareRsp.getData();

        if (this.isValidResponse(cmdMifareRspData)) {

            return cmdMifareRspData[0];
        } else {
            return -1;
        }
    }

    /**
     * 读Mifare Plus卡内数据
     */
    public MifarePlusCommInfo readBlock(byte mode, byte blkType, byte sectorNo, byte blockNo, byte[] key, byte blocks, byte[] aData) throws SDKException {

        //Mifare_Read指令
        byte[] reqCmd = {0x5F, 0x07};
        MifarePlusCommInfo mifarePlusCommInfo = new MifarePlusCommInfo();

        // Layout is mode, block type, sector, block, two key bytes, block count, then aData with
        // two extra bytes ahead of it. key needs at least two elements and aData must not be null.
        byte[] message = new byte[1 + 1 + 1 + 1 + 2 + 1 + aData.length + 2];
        message[0] = mode;
        message[1] = blkType;
        message[2] = sectorNo;
        message[3] = blockNo;
        message[4] = key[0];
        message[5] = key[1];
        message[6] = blocks;
        appendLLVARBuffer(message, 7, aData);

        Transfer transfer = Transfer.getInstance();
        TransferResponse cmdMifareRsp = transfer.translate(reqCmd, message, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cmdMifareRsp.getRespCode())) {
            throw new SDKException(cmdMifareRsp.getRespCode());
        }

        byte[] cmdMifareRspData = cmdMifareRsp.getData();

        if (this.isValidResponse(cmdMifareRspData)) {

            // Data is extracted only when mode is 0x00 and the card reported success. The whole
            // payload after the status byte is taken, not a length-prefixed field; for example,
            // reply {00, 11, 22, 33} gives readData {11, 22, 33}. For other modes only the status
            // is returned.
            if (mode == (byte) 0x00 && cmdMifareRspData[0] == (byte) 0x00) {

                byte[] dataBlock = new byte[cmdMifareRspData.length - 1];
                System.arraycopy(cmdMifareRspData, 1, dataBlock, 0, dataBlock.length);
                mifarePlusCommInfo.setReadData(dataBlock);
            }
        }

        mifarePlusCommInfo.setRespCode(this.isValidResponse(cmdMifareRspData) ? cmdMifareRspData[0] : (byte) -1);

        return mifarePlusCommInfo;
    }

    /**
     * 写Mifare Plus卡内数据
     */
    public byte writeBlock(byte blkType, byte blockNo, byte[] key, byte[] writeData) throws SDKException {

        byte[] reqCmd = {0x5F, 0x08};

        // Layout is block type, block number, two key bytes, then writeData with two extra bytes
        // ahead of it. key needs at least two elements and writeData must not be null.
        byte[] message = new byte[1 + 1 + 2 + writeData.length + 2];
        message[0] = blkType;
        message[1] = blockNo;
        message[2] = key[0];
        message[3] = key[1];
        appendLLVARBuffer(message, 4, writeData);

        Transfer transfer = Transfer.getInstance();
        TransferResponse cmdMifareRsp = transfer.translate(reqCmd, message, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cmdMifareRsp.getRespCode())) {
            throw new SDKException(cmdMifareRsp.getRespCode());
        }

        byte[] cmdMifareRspData = cmdMifareRsp.getData();

        if (this.isValidResponse(cmdMifareRspData)) {

            return cmdMifareRspData[0];
        } else {
            return -1;
        }

    }

    /**
     * 获取Mifare Plus卡类型和级别
     */
    public MifarePlusCommInfo getCardTypeInfo() throws SDKException {

        byte[] reqCmd = {0x5F, 0x09};

        MifarePlusCommInfo mifarePlusCommInfo = new MifarePlusCommInfo();
        Transfer transfer = Transfer.getInstance();
        TransferResponse authCapsAndKmfRsp = transfer.translate(reqCmd, null, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(authCapsAndKmfRsp.getRespCode())) {
            throw new SDKException(authCapsAndKmfRsp.getRespCode());
        }

        byte[] authCapsAndKmfRspData = authCapsAndKmfRsp.getData();

        if (this.isValidResponse(authCapsAndKmfRspData)) {

            if (authCapsAndKmfRspData[0] == 0x00) {
                // Card type and card level are single fixed-size bytes following the status byte.
                // The level read starts at the endIndex of the type slice.
                BufferSlice bufferSlice = getFIXBuffer(authCapsAndKmfRspData, 1, 1);
                mifarePlusCommInfo.setCardType(bufferSlice.data[0]);
                BufferSlice bufferSlice1 = getFIXBuffer(authCapsAndKmfRspData, 1, bufferSlice.endIndex);
                mifarePlusCommInfo.setCardLevel(bufferSlice1.data[0]);
            }
        }

        mifarePlusCommInfo.setRespCode(this.isValidResponse(authCapsAndKmfRspData) ? authCapsAndKmfRspData[0] : (byte) -1);

        return mifarePlusCommInfo;
    }

    /**
     * 获取mifare plus卡操作结果
     */
    public byte getResult() throws SDKException {

        byte[] reqCmd = {0x5F, 0x0A};

        Transfer transfer = Transfer.getInstance();
        // Same reply handling as queryStatus, under its own command code.
        TransferResponse mifareGetRsp = transfer.translate(reqCmd, null, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(mifareGetRsp.getRespCode())) {
            throw new SDKException(mifareGetRsp.getRespCode());
        }

        byte[] cmdMifareRspData = mifareGetRsp.getData();

        if (this.isValidResponse(cmdMifareRspData)) {

            return cmdMifareRspData[0];
        } else {
            return -1;
        }
    }


    private boolean isValidResponse(byte[] responseData) {
        // Guards every read of index 0: true only for a non-null payload with at least one byte.
        return (responseData != null && responseData.length > 0);
    }

}
