/*
 * Wraps a terminal's cryptographic commands as blocking request/response calls: SM1, SM2, SM3 and
 * SM4 operations, RSA key generation, RSA public and private key computations, random numbers, the
 * version/SN query and initialisation. Each command method builds a two-byte command code and an
 * optional payload, then passes both to Transfer.getInstance().translate. Most payloads are LLVAR
 * fields written one after another with appendLLVARBuffer; a few fields are fixed-width and go
 * through appandFIXEDBuffer. Every reply is first checked against SDKException's OK response code,
 * and a mismatch throws. Most methods then read a leading status byte and, when it is zero, a
 * result that usually has a two-byte length prefix. The only state the class keeps is its lazily
 * created single instance.
 */
package com.evretec.command.gmalgorithm;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.gmalgorithm.GMInfo;
import com.evretec.smartposapi.gmalgorithm.RSAKeyPair;
import com.evretec.smartposapi.gmalgorithm.SM2KeyPair;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

/**
 * 国密算法命令集
 *
 */
public class CmdStateSecret extends BaseCommand {
    /**
     * Private so that code outside the class can get an instance only through getInstance.
     */
    private CmdStateSecret() {
    }

    /**
     * Holds the shared instance; it stays null until the first getInstance call creates it.
     */
    private static CmdStateSecret self;

    /**
     * 获取实例
     */
    public static CmdStateSecret getInstance() {
        // Lazy creation: the first call builds the instance with the private constructor, and
        // later calls return the stored object instead of making a new one.
        if (self == null) {
            self = new CmdStateSecret();
        }
        return self;
    }

    /**
     * 获取国密算法版本号和SN号
     * @return GMInfo(版本号和SN号)
     * @throws SDKException
     */
    public GMInfo getGMVersion() throws SDKException {
        // Command 1D 1A takes no payload. Its reply data is a status byte, a two-byte version
        // length, the version bytes, a two-byte SN length and the SN bytes, laid out back to back.
        byte[] CMD_STATE_SECRET_GET_GM_VERSION = new byte[]{0x1D,0x1A};

        byte[] commandCode = CMD_STATE_SECRET_GET_GM_VERSION;

        // Sends a null payload with 2000 as the third translate argument, the same value init
        // passes, while most other commands here pass 10000.
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                null,2000,
                0);



        // A transport response code other than the first OK code is rethrown as SDKException
        // carrying that code, so the reply data below is only read after a successful exchange.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }

        GMInfo gmInfo = new GMInfo();

        byte[] tlvData = transferResponse.getRspData();

        // Unlike most commands in this class, a non-zero status byte here throws an SDKException
        // instead of returning null.
        if (tlvData[0] != 0x00){
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
        }

        //1、国密算法版本号
        int index = 1;
        byte[] tmp = new byte[2];
        tmp[0] = tlvData[index++];
        tmp[1] = tlvData[index++];
        // The two length bytes are turned into a hex string, and Integer.valueOf parses that
        // string in base 10, so the hex digits count as decimal digits. This length is not decoded
        // through LengthUtil.llvar2Len as the other commands' lengths are.
        int verLen = Integer.valueOf(StringUtil.byte2HexStr(tmp));
        // A zero version length copies nothing and leaves index where it is, so the SN length is
        // read from the two bytes directly after the version length.
        if (verLen > 0) {
            byte[] byteGMVersion = new byte[verLen];
            System.arraycopy(tlvData, index, byteGMVersion, 0, byteGMVersion.length);
            index += byteGMVersion.length;
            // The version bytes are decoded as text, while the SN below is returned as a hex
            // string of its raw bytes.
            String getMessage = StringUtil.byteToStr(byteGMVersion);
            gmInfo.setGmVersion(getMessage);
        }
        //2、SN号
        tmp = new byte[2];
        tmp[0] = tlvData[index++];
        tmp[1] = tlvData[index++];
        int snLen = Integer.valueOf(StringUtil.byte2HexStr(tmp));
        // A zero SN length skips the setter, so gmSN keeps whatever default GMInfo gives it. The
        // version field behaves the same way when verLen is zero.
        if (snLen > 0) {
            byte[] byteSn = new byte[snLen];
            System.arraycopy(tlvData, index, byteSn, 0, byteSn.length);
            String getMessage = StringUtil.bytesToHexString(byteSn);
            gmInfo.setGmSN(getMessage);
        }

        // The result may have neither field set if both lengths were zero; no exception marks that
        // case.
        return gmInfo;



    }

    /**
     * 国密算法初始化
     * @return true 成功
     * @throws SDKException
     */
    public boolean init() throws SDKException{
        // Command 2A 01 with no payload. Success is judged only by the transport response code and
        // the reply data is never read, so the method either returns true or throws.
        byte[] CMD_STATE_SECRET_INIT = new byte[]{0x2A,0x01};
        byte[] commandCode = CMD_STATE_SECRET_INIT;
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                null,2000,
                0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        return true;
    }
    /**
     * SM1对称加密算法
     * @param encdecFlag 加解密标识
     * @param encdecMode 加解密模式
     * @param key 密钥
     * @param data 需要加解密的数据
     * @return 返回加解密后的结果
     * @throws SDKException
     */
    public byte[] SM1(byte encdecFlag, byte encdecMode,byte[] key,byte[] data) throws SDKException {
        // Request layout: encdecFlag byte, encdecMode byte, then the key and the data, each as an
        // LLVAR field in that order.
        byte[] CMD_STATE_SECRET_SM1 = new byte[]{0x2A,0x02};

        byte[] commandCode = CMD_STATE_SECRET_SM1;

        // A null key or data is rejected with a parameter error before any bytes are sent to the
        // terminal.
        if (key == null || data == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // Sized as the two single bytes plus two bytes of length prefix for each of the two LLVAR
        // fields. For example, a 16-byte key and 32 bytes of data give 2 + 4 + 16 + 32 = 54 bytes.
        byte[] sendData = new byte[2 + 4 + key.length + data.length];
        // The write cursor lives in a one-element array. Each append returns the position after
        // what it wrote, and that value is stored back before the next append, so the field order
        // in the request follows the call order.
        int[] outIndex = new int[1];
        outIndex[0] = 0;

        sendData[outIndex[0]++] = encdecFlag;
        sendData[outIndex[0]++] = encdecMode;
        /**
         * 以LL-VAR-BUFFER格式追加写密钥
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], key);
        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], data);
        // 10000 is the value most commands in this class pass as the third translate argument.
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        // The same cursor is reset and reused as the read position in the reply data.
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            // A non-zero status byte returns null rather than throwing, unlike getGMVersion,
            // SM2CreateKeyPair and getRandom.
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            // The reply needs at least three bytes, the status byte and the two-byte length,
            // before the length can be read; a shorter reply returns null.
            if(tlvData.length <= 2){
                return null;
            }

            int messageLen = 2;

            byte[] tmp = new byte[messageLen];

            tmp[0] = tlvData[outIndex[0]++];
            tmp[1] = tlvData[outIndex[0]++];
            /**
             * 两字节LLVAR长度
             */
            int getPrivateKeyLen = LengthUtil.llvar2Len(tmp[0],tmp[1]);
            // The decoded length plus the three header bytes must fit inside the reply. For
            // example, a length of 32 needs at least 35 bytes; any bytes beyond that are ignored.
            if(tlvData.length < getPrivateKeyLen + 3){
                return null;
            }
            // The cursor is now 3, so the copy starts right after the status and length bytes.
            byte[] byteWk = new byte[getPrivateKeyLen];
            /**按当前下标获取结果数据*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        // A null or empty reply also yields null, so the return value alone does not tell a
        // missing result from a non-zero status.
        return null;
    }

    /**
     * SM2生成密钥对（公钥、私钥）
     * @return 返回SM2（公钥、私钥）64字节公钥 + 32字节私钥
     * @throws SDKException
     */
    public SM2KeyPair SM2CreateKeyPair()throws SDKException{
        // Command 2A 03 takes no payload. Its reply is a status byte, 64 public key bytes and 32
        // private key bytes at fixed offsets, with no length prefixes.
        byte[] CMD_STATE_SECRET_SM2_CREATE_KEY = new byte[]{0x2A,0x03};

        byte[] commandCode = CMD_STATE_SECRET_SM2_CREATE_KEY;

        // 5000 sits between the 2000 used by getGMVersion and init and the 10000 used by most
        // commands.
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                null,5000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }

        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length > 0){
            // A non-zero status throws here, whereas the other SM2 methods return null or false
            // for it.
            if( tlvData[0] != 0x00 ){
                throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
            }
            // A reply shorter than 97 bytes (1 + 64 + 32) returns null; bytes after index 96 are
            // ignored.
            if(tlvData.length < 1 + 64 + 32){
                return null;
            }
            /**获取64字节的公钥*/
            int iIndex = 1;
            byte[] PublicKey = new byte[64];
            // The public key comes from indices 1 to 64 and the private key from indices 65 to 96.
            System.arraycopy(tlvData,iIndex,PublicKey,0,PublicKey.length);
            iIndex += PublicKey.length;

            /**获取32字节的私钥*/
            byte[] PrivateKey = new byte[32];
            System.arraycopy(tlvData,iIndex,PrivateKey,0,PrivateKey.length);

            SM2KeyPair sm2KeyPair = new SM2KeyPair();
            sm2KeyPair.setPrivateKey(PrivateKey);
            sm2KeyPair.setPublicKey(PublicKey);

            return sm2KeyPair;
        }

        return null;
    }
    /**
     * SM2加解密算法
     * @param encdecFlag 加解密标识
     * @param encdecMode 加解密模式
     * @param key 密钥
     * @param data 需要加解密的数据
     * @return 返回加解密后的结果
     * @throws SDKException
     */
    public byte[] SM2(byte encdecFlag, byte encdecMode,byte[] key,byte[] data) throws SDKException {
        // Same request and reply layout as SM1 (flag, mode, key LLVAR, data LLVAR in; status,
        // length, result out); only the command code 2A 04 differs.
        byte[] CMD_STATE_SECRET_SM2 = new byte[]{0x2A,0x04};

        byte[] commandCode = CMD_STATE_SECRET_SM2;

        if (key == null || data == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // Two single bytes plus two two-byte prefixes, sized exactly as in SM1.
        byte[] sendData = new byte[2 + 4 + key.length + data.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;

        sendData[outIndex[0]++] = encdecFlag;
        sendData[outIndex[0]++] = encdecMode;
        /**
         * 以LL-VAR-BUFFER格式追加写密钥
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], key);
        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], data);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
                // The reply is parsed exactly as in SM1: status byte, two-byte LLVAR length, then
                // the result from index 3.
                if(null != tlvData && tlvData.length>0){
                    if(tlvData[outIndex[0]++] != 0x00 ){
                        return null;
                    }

                    if(tlvData.length <= 2){
                        return null;
                    }

                    int messageLen = 2;

                    byte[] tmp = new byte[messageLen];

                    tmp[0] = tlvData[outIndex[0]++];
                    tmp[1] = tlvData[outIndex[0]++];
                    /**
                     * 两字节LLVAR长度
                     */
                    int getPrivateKeyLen = LengthUtil.llvar2Len(tmp[0],tmp[1]);
                    // The declared length plus three must not exceed the reply length; for
                    // example, a 96-byte result needs a reply of at least 99 bytes.
                    if(tlvData.length < getPrivateKeyLen + 3){
                        return null;
                    }
                    byte[] byteWk = new byte[getPrivateKeyLen];
                    /**按当前下标获取结果数据*/
                    System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

                    return byteWk;
                }
        return null;
    }

    /**
     * SM2签名算法
     * @param UserId 用户ID
     * @param ECC_A SM2 算法中的系数a
     * @param ECC_B SM2 算法中的系数b
     * @param SM3_out SM3 算法生成的摘要
     * @return 返回签名的结果
     * @throws SDKException
     */
    public byte[] SM2Sign(byte[] UserId,byte[] ECC_A,byte[] ECC_B,byte[] SM3_out ) throws SDKException {
        // Sends four LLVAR fields in the order UserId, ECC_A, ECC_B, SM3_out. The reply is a
        // status byte followed by a fixed 64-byte signature with no length prefix.
        byte[] CMD_STATE_SECRET_SM2_SIGN = new byte[]{0x2A,0x05};

        byte[] commandCode = CMD_STATE_SECRET_SM2_SIGN;

        // All four inputs are required; any null one is rejected before sending.
        if (UserId == null || SM3_out == null || ECC_A == null ||ECC_B == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // 8 covers the four two-byte prefixes. For example, a 16-byte user ID, two 32-byte
        // coefficients and a 32-byte digest need 8 + 16 + 32 + 32 + 32 = 120 bytes.
        byte[] sendData = new byte[8 + SM3_out.length + UserId.length + ECC_A.length+ECC_B.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;
/**
 * 以LL-VAR-BUFFER格式追加写数据
 */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], UserId);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], ECC_A);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], ECC_B);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], SM3_out);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            // At least 65 bytes are required, the status byte plus 64; anything after index 64 is
            // dropped.
            if(tlvData.length <= 64){
                return null;
            }

            int messageLen = 64;

            // The cursor is at 1 after reading the status, so the signature is copied from indices
            // 1 to 64.
            byte[] byteWk = new byte[messageLen];
            /**按当前下标获取64字节签名结果*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        return null;
    }

    /**
     * SM2预签名算法
     * @param SM2_in 待签名消息
     * @param private_Key 私钥
     * @return SM2预签名结果，64byte R S
     * @throws SDKException
     */
    public byte[] SM2SignPre(byte[] SM2_in,byte[] private_Key)throws SDKException{
        // Sends SM2_in and then private_Key as LLVAR fields, and reads the same fixed 64-byte
        // reply shape as SM2Sign.
        byte[] CMD_STATE_SECRET_SECRET_SM2_SIGN_PER = new byte[]{0x2A,0x06};

        byte[] commandCode = CMD_STATE_SECRET_SECRET_SM2_SIGN_PER;
        if (private_Key == null || SM2_in == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // 2 + 2 covers the two length prefixes. For example, a 32-byte input and a 32-byte key
        // give 68 bytes.
        byte[] sendData = new byte[2 + 2 + SM2_in.length + private_Key.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;

        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], SM2_in);
        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], private_Key);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            // Replies of 64 bytes or fewer return null, because 65 bytes are needed for the status
            // plus the 64-byte result.
            if(tlvData.length <= 64){
                return null;
            }

            int messageLen = 64;

            byte[] byteWk = new byte[messageLen];
            /**按当前下标获取64字节签名结果*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        return null;
    }

    /**
     * SM2验签算法
     * @param UserId ：用户ID
     * @param ECC_A ：SM2 算法中的系数a
     * @param ECC_B ：SM2 算法中的系数b
     * @param SM3_out ：SM3 算法生成的摘要
     * @param public_Key：待验签的公钥
     * @return true 验签成功
     * @throws SDKException
     */
    public boolean SM2CheckSign(byte[] UserId,byte[] ECC_A,byte[] ECC_B,byte[] SM3_out,byte[] public_Key) throws SDKException {
        // Sends five LLVAR fields in the order UserId, ECC_A, ECC_B, SM3_out, public_Key; the
        // reply carries only a status byte that matters.
        byte[] CMD_STATE_SECRET_SM2_CHECK_SIGN = new byte[]{0x2A,0x07};

        byte[] commandCode = CMD_STATE_SECRET_SM2_CHECK_SIGN;

        if (UserId == null || public_Key == null || ECC_A == null || ECC_B == null || SM3_out == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // 10 is the five two-byte prefixes added to the summed field lengths.
        byte[] sendData = new byte[10 + SM3_out.length + UserId.length + ECC_A.length + ECC_B.length + public_Key.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;
/**
 * 以LL-VAR-BUFFER格式追加写数据
 */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], UserId);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], ECC_A);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], ECC_B);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], SM3_out);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], public_Key);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        // Only the first reply byte decides the result: 0x00 gives true and any other value gives
        // false. A null or empty reply is also false, while a transport failure throws.
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * SM2预验签算法
     * @param public_Key：待验签消息
     * @param SM2_in：签名结果 ：64byte R S
     * @param private_Key：待验签的公钥
     * @return true 验签成功
     * @throws SDKException
     */
    public boolean SM2CheckSignPre(byte[] public_Key,byte[] SM2_in,byte[] private_Key)throws SDKException{
        // The request carries public_Key, SM2_in and private_Key as LLVAR fields in that order,
        // which is also the parameter order of the method.
        byte[] CMD_STATE_SECRET_SM2_CHECK_SIGN_PRE = new byte[]{0x2A,0x08};

        byte[] commandCode = CMD_STATE_SECRET_SM2_CHECK_SIGN_PRE;
        if (SM2_in == null || public_Key == null || private_Key == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // 2 + 2 + 2 covers the three length prefixes.
        byte[] sendData = new byte[2 + 2+2+SM2_in.length+ public_Key.length + private_Key.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;

        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], public_Key);
        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], SM2_in);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], private_Key);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        // As in SM2CheckSign, a status byte of 0x00 gives true, and any other status or an empty
        // reply gives false.
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * SM2获取签名摘要算法
     * @param UserId：用户ID
     * @param ECC_A：SM2 算法中的系数a
     * @param ECC_B：SM2 算法中的系数b
     * @return SM3 ：算法生成的摘要
     * @throws SDKException
     */
    public byte[] SM2GetSignAbstract(byte[] UserId,byte[] ECC_A,byte[] ECC_B)throws SDKException{
        // Sends UserId, ECC_A and ECC_B as LLVAR fields. The reply is parsed like SM1's: a status
        // byte, then one length-prefixed result.
        byte[] CMD_STATE_SECRET_SM2_GET_SIGN_ABSTRACT = new byte[]{0x2A,0x09};

        byte[] commandCode = CMD_STATE_SECRET_SM2_GET_SIGN_ABSTRACT;
        if (ECC_B == null || ECC_A == null || UserId == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // The three prefixes add 6 bytes. For example, a 16-byte ID and two 32-byte coefficients
        // give 6 + 80 = 86 bytes.
        byte[] sendData = new byte[2+2+2+ UserId.length + ECC_A.length + ECC_B.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;

        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], UserId);
        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], ECC_A);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], ECC_B);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            if(tlvData.length <= 2){
                return null;
            }

            int messageLen = 2;

            byte[] tmp = new byte[messageLen];

            tmp[0] = tlvData[outIndex[0]++];
            tmp[1] = tlvData[outIndex[0]++];
            /**
             * 两字节LLVAR长度
             */
            int getPrivateKeyLen = LengthUtil.llvar2Len(tmp[0],tmp[1]);
            // The declared result length must fit after the three header bytes, otherwise null is
            // returned.
            if(tlvData.length < getPrivateKeyLen + 3){
                return null;
            }
            byte[] byteWk = new byte[getPrivateKeyLen];
            /**按当前下标获取结果数据*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        return null;
    }

    /**
     * SM3摘要算法
     * @param SM3_in ：需要生成摘要的数据
     * @return SM3 ：算法生成的摘要
     * @throws SDKException
     */
    public byte[] SM3GetAbstract(byte[] SM3_in)throws SDKException{
        // A single LLVAR field, so the request is the input plus its two-byte prefix; for example,
        // 100 input bytes send 102.
        byte[] CMD_STATE_SECRET_SM3_GET_ABSTRACT = new byte[]{0x2A,0x0A};

        byte[] commandCode = CMD_STATE_SECRET_SM3_GET_ABSTRACT;
        // Only null is rejected; an empty array is still sent as a zero-content field.
        if (SM3_in == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        byte[] sendData = new byte[2+ SM3_in.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;
/**
 * 以LL-VAR-BUFFER格式追加写数据
 */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], SM3_in);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            if(tlvData.length <= 2){
                return null;
            }

            int messageLen = 2;

            byte[] tmp = new byte[messageLen];

            tmp[0] = tlvData[outIndex[0]++];
            tmp[1] = tlvData[outIndex[0]++];
            /**
             * 两字节LLVAR长度
             */
            int getPrivateKeyLen = LengthUtil.llvar2Len(tmp[0],tmp[1]);
            // A reply too short for its declared length returns null instead of a truncated
            // digest.
            if(tlvData.length < getPrivateKeyLen + 3){
                return null;
            }
            byte[] byteWk = new byte[getPrivateKeyLen];
            /**按当前下标获取结果数据*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        return null;
    }
    /**
     * SM4对称加解密算法
     * @param encdecFlag ：加解密标识
     * @param encdecMode ：加解密模式

     */    public byte[] SM4(byte encdecFlag, byte encdecMode,byte[] data,byte[] key,byte[] IV) throws SDKException {
        // Wire order is flag, mode, then data, key and IV as LLVAR fields. The data goes before
        // the key here, the reverse of SM1 and SM2, and matches this method's parameter order.
        byte[] CMD_STATE_SECRET_SM4 = new byte[]{0x2A,0x0B};

        byte[] commandCode = CMD_STATE_SECRET_SM4;

        // Key, data and IV are all required; no length or block alignment is checked before
        // sending.
        if (key == null || data == null || IV == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // Two single bytes plus three two-byte prefixes. For example, 32 data, 16 key and 16 IV
        // bytes give 8 + 64 = 72 bytes.
        byte[] sendData = new byte[2 + 2*3 + data.length + key.length+ IV.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;
        sendData[outIndex[0]++] = encdecFlag;
        sendData[outIndex[0]++] = encdecMode;
        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], data);
        /**
         * 以LL-VAR-BUFFER格式追加写密钥
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], key);

        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], IV);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            if(tlvData.length <= 2){
                return null;
            }

            int messageLen = 2;

            byte[] tmp = new byte[messageLen];

            tmp[0] = tlvData[outIndex[0]++];
            tmp[1] = tlvData[outIndex[0]++];
            /**
             * 两字节LLVAR长度
             */
            int getPrivateKeyLen = LengthUtil.llvar2Len(tmp[0],tmp[1]);
            // The result is copied only when the reply holds all the bytes its length prefix
            // declares.
            if(tlvData.length < getPrivateKeyLen + 3){
                return null;
            }
            byte[] byteWk = new byte[getPrivateKeyLen];
            /**按当前下标获取结果数据*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        return null;
    }

    /**
     * SM4获取消息验证码算法
     * @param SM4_in ：需要计算MAC的数据
     * @param key_value：SM4算法中的密钥数据
     * @param IV ：SM4算法中的初始化向量
     * @return SM4运算的结果
     * @throws SDKException
     */
    public byte[] SM4CalculateMAC(byte[] SM4_in,byte[] key_value,byte[] IV)throws SDKException{
        // Sends SM4_in, key_value and IV as LLVAR fields in that order; the reply is parsed like
        // SM1's.
        byte[] CMD_STATE_SECRET_SM4_CALCULATE_MAC = new byte[]{0x2A,0x0C};

        byte[] commandCode = CMD_STATE_SECRET_SM4_CALCULATE_MAC;
        if (key_value == null || SM4_in == null || IV == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // 2+2+2 covers the three prefixes; for example, 64 input, 16 key and 16 IV bytes give 102.
        byte[] sendData = new byte[2+2+2+ IV.length + key_value.length + SM4_in.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], SM4_in);
        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], key_value);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], IV);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            if(tlvData.length <= 2){
                return null;
            }

            int messageLen = 2;

            byte[] tmp = new byte[messageLen];

            tmp[0] = tlvData[outIndex[0]++];
            tmp[1] = tlvData[outIndex[0]++];
            /**
             * 两字节LLVAR长度
             */
            int getPrivateKeyLen = LengthUtil.llvar2Len(tmp[0],tmp[1]);
            // The declared MAC length plus three must fit in the reply, otherwise null is
            // returned.
            if(tlvData.length < getPrivateKeyLen + 3){
                return null;
            }
            byte[] byteWk = new byte[getPrivateKeyLen];
            /**按当前下标获取结果数据*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        return null;
    }

    /**
     * RSA算法中的密钥生成算法
     * @param capp ：RSA密钥生成参数
     * @return RSA密钥对
     * @throws SDKException
     */
    public RSAKeyPair SMCreateRSAKeyPair(byte[] capp)throws SDKException{
        // The capp bytes are sent unchanged as the whole payload, with no length prefix added.
        byte[] CMD_STATE_SECRET_CREATE_RSA_KEY_PAIR = new byte[]{0x2A,0x0D};

        byte[] commandCode = CMD_STATE_SECRET_CREATE_RSA_KEY_PAIR;

        if (capp == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // 120000 is the largest value passed to translate in this class, compared with 10000 for
        // most commands.
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                capp,120000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }

        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            // A non-zero status returns null here, whereas SM2CreateKeyPair throws in the same
            // case.
            if( tlvData[0] != 0x00 ){
                return null;
            }
            if(tlvData.length <= 3 ){
                return null;
            }

            /**获取RSA公钥指数*/
            int iIndex = 1;
            // The public exponent is a fixed 3 bytes at indices 1 to 3, with no length prefix.
            byte[] e = new byte[3];
            System.arraycopy(tlvData,iIndex,e,0,e.length);
            iIndex += e.length;

            // At least six bytes are required at this point, the status, the three exponent bytes
            // and the first two-byte length prefix.
            if(tlvData.length <= 5){
                return null;
            }

            // Seven LLVAR fields follow back to back. Each getLLVARBuffer call starts at the
            // previous slice's endIndex, so the read order here must match the reply order
            // exactly.
            BufferSlice RSANBuffer = getLLVARBuffer(tlvData,iIndex);
            iIndex = RSANBuffer.endIndex;

            BufferSlice PRIVATEKEYBuffer = getLLVARBuffer(tlvData,iIndex);
            iIndex = PRIVATEKEYBuffer.endIndex;

            BufferSlice PRIVATEKEYP1Buffer = getLLVARBuffer(tlvData,iIndex);
            iIndex = PRIVATEKEYP1Buffer.endIndex;

            BufferSlice PRIVATEKEYP2Buffer = getLLVARBuffer(tlvData,iIndex);
            iIndex = PRIVATEKEYP2Buffer.endIndex;

            BufferSlice PRIVATEKEYE1Buffer = getLLVARBuffer(tlvData,iIndex);
            iIndex = PRIVATEKEYE1Buffer.endIndex;

            BufferSlice PRIVATEKEYE2Buffer = getLLVARBuffer(tlvData,iIndex);
            iIndex = PRIVATEKEYE2Buffer.endIndex;

            /**获取coe*/
            BufferSlice coefficientBuffer = getLLVARBuffer(tlvData,iIndex);
            iIndex = coefficientBuffer.endIndex;


            // Mapping from reply order to setters: the first slice goes to setPublicKey, then
            // setPrivateKey, the two factors, the two exponents, and the last slice goes to
            // setCRTCoefficient. The fixed 3-byte e goes to setPublicKeyExponent.
            RSAKeyPair rsaKeyPair = new RSAKeyPair();
            rsaKeyPair.setCRTCoefficient(coefficientBuffer.data);
            rsaKeyPair.setPublicKeyExponent(e);
            rsaKeyPair.setPublicKey(RSANBuffer.data);
            rsaKeyPair.setPrivateKey(PRIVATEKEYBuffer.data);
            rsaKeyPair.setPrivateKeyFactor1(PRIVATEKEYP1Buffer.data);
            rsaKeyPair.setPrivateKeyFactor2(PRIVATEKEYP2Buffer.data);
            rsaKeyPair.setPrivateKeyExponent1(PRIVATEKEYE1Buffer.data);
            rsaKeyPair.setPrivateKeyExponent2(PRIVATEKEYE2Buffer.data);

            return rsaKeyPair;
        }
        return null;
    }

    /**
     *RSA算法中的公钥计算算法
     * @param e ：固定长度3字节
     * @param modulus：固定长度4字节
     * @param n：以LLVAR格式插入
     * @param message ：被加解密的消息
     * @return 使用公钥对消息做加密算法后的结果
     * @throws SDKException
     */
    public byte[] SMRSAPublicKeyComputation(byte[] e,byte[] modulus,byte[] n,byte[] message)throws SDKException{
        // e and modulus are written as fixed fields with no prefix, then n and message as LLVAR
        // fields.
        byte[] CMD_STATE_SECRET_SMRSA_PUBLIC_KEY_COMPUTATION = new byte[]{0x2A,0x0E};

        byte[] commandCode = CMD_STATE_SECRET_SMRSA_PUBLIC_KEY_COMPUTATION;
        // The request is refused unless e is exactly 3 bytes, modulus is exactly 4 bytes and every
        // argument is non-null.
        if (message == null || e == null || n == null || e.length != 3 ||modulus == null || modulus.length != 4) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // 2 * 2 is the prefixes of the two LLVAR fields only. For example, a 3-byte e, a 4-byte
        // modulus, a 128-byte n and a 128-byte message give 4 + 3 + 4 + 128 + 128 = 267 bytes.
        byte[] sendData = new byte[2 * 2 + e.length + n.length + message.length +modulus.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;

        outIndex[0] = appandFIXEDBuffer(sendData, outIndex[0], e);
        outIndex[0] = appandFIXEDBuffer(sendData, outIndex[0], modulus);
        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], n);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], message);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            if(tlvData.length <= 2){
                return null;
            }

            int messageLen = 2;

            byte[] tmp = new byte[messageLen];

            tmp[0] = tlvData[outIndex[0]++];
            tmp[1] = tlvData[outIndex[0]++];
            /**
             * 两字节LLVAR长度
             */
            int getPrivateKeyLen = LengthUtil.llvar2Len(tmp[0],tmp[1]);
            // The copy starts at index 3 and needs the full declared length to be present in the
            // reply.
            if(tlvData.length < getPrivateKeyLen + 3){
                return null;
            }
            byte[] byteWk = new byte[getPrivateKeyLen];
            /**按当前下标获取结果数据*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        return null;
    }


    /**
     *RSA算法中私钥计算算法
     * @param from：算法选择标志
     * @param modulus ：固定长度3字节
     * @param hFactor：固定长度4字节
     * @param mFactor：以LLVAR格式插入
     * @param r：以LLVAR格式插入，可为null
     * @param s：以LLVAR格式插入，可为null
     * @param dmp：以LLVAR格式插入，可为null
     * @param dmq：以LLVAR格式插入，可为null
     * @param nLen：以LLVAR格式插入，可为null
     * @param Message：以LLVAR格式插入
     * @param expresss：以LLVAR格式插入
     * @return 使用私钥做计算的结果
     * @throws SDKException
     */
    public byte[] SMRSAPrivateKeyComputation(byte from,byte[] modulus, byte[]  hFactor,byte[] mFactor,byte[] r,byte[] s, byte[] dmp, byte[] dmq,byte[] nLen,byte[] Message,byte[] expresss)throws SDKException{
        // Request: the from byte, modulus (exactly 3 bytes) and hFactor (exactly 4 bytes) as fixed
        // fields, then eight LLVAR fields in the order mFactor, r, s, dmp, dmq, nLen, Message,
        // expresss.
        byte[] CMD_STATE_SECRET_SMRSA_PRIVATE_KEY_COMPUTATION = new byte[]{0x2A,0x0F};

        byte[] commandCode = CMD_STATE_SECRET_SMRSA_PRIVATE_KEY_COMPUTATION;
        // Only mFactor, expresss, modulus, Message and hFactor are checked; r, s, dmp, dmq and
        // nLen may be null.
        if ( mFactor == null || expresss == null  || modulus == null || Message == null || modulus.length != 3 ||  hFactor == null  || hFactor.length != 4) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        
        // 1 is the from byte and 16 is the eight two-byte prefixes. A null optional field adds no
        // content bytes but its prefix stays counted in the 16. For example, all five optional
        // fields null with a 128-byte mFactor, a 128-byte Message and a 3-byte expresss give 1 +
        // 16 + 3 + 4 + 128 + 128 + 3 = 283 bytes.
        byte[] sendData = new byte[1 + 16 + (r == null ? 0:r.length) + (s == null ? 0:s.length) + (dmp == null ? 0:dmp.length) + (dmq == null ? 0:dmq.length) + (nLen == null ? 0:nLen.length) + expresss.length + Message.length + hFactor.length + mFactor.length + modulus.length];
        int[] outIndex = new int[1];
        outIndex[0] = 0;

        sendData[outIndex[0]++] = from;
        outIndex[0] = appandFIXEDBuffer(sendData, outIndex[0], modulus);
        outIndex[0] = appandFIXEDBuffer(sendData, outIndex[0], hFactor);

        /**
         * 以LL-VAR-BUFFER格式追加写数据
         */
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], mFactor);
        // The optional fields are appended even when null, keeping their fixed slot order between
        // mFactor and Message.
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], r);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], s);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], dmp);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], dmq);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], nLen);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], Message);
        outIndex[0] = appendLLVARBuffer(sendData, outIndex[0], expresss);
        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendData,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }
        outIndex[0]=0;
        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            if(tlvData[outIndex[0]++] != 0x00 ){
                return null;
            }

            if(tlvData.length <= 2){
                return null;
            }

            int messageLen = 2;

            byte[] tmp = new byte[messageLen];

            tmp[0] = tlvData[outIndex[0]++];
            tmp[1] = tlvData[outIndex[0]++];
            /**
             * 两字节LLVAR长度
             */
            int getPrivateKeyLen = LengthUtil.llvar2Len(tmp[0],tmp[1]);
            // The result is returned only if the reply contains the status byte, the two length
            // bytes and the full declared length.
            if(tlvData.length < getPrivateKeyLen + 3){
                return null;
            }
            byte[] byteWk = new byte[getPrivateKeyLen];
            /**按当前下标获取结果数据*/
            System.arraycopy(tlvData,outIndex[0],byteWk,0,byteWk.length);

            return byteWk;
        }
        return null;
    }

    /**
     * 获取随机数
     * @param length ： 随机数长度
     * @return 随机数
     * @throws SDKException
     */
    public byte[] getRandom(byte length)throws SDKException{
        // The requested length goes out as one raw byte. The reply is a status byte followed by an
        // LLVAR field holding the random bytes.
        byte[] CMD_STATE_SECRET_GET_RANDOM = new byte[]{0x2A,0x10};

        byte[] commandCode = CMD_STATE_SECRET_GET_RANDOM;

        byte[] sendMessage = new byte[1];
        // Java bytes are signed, so a length above 127 is passed as its negative byte value; for
        // example, (byte) 200 is -56, and the bit pattern sent is the same.
        sendMessage[0] = length;


        TransferResponse transferResponse = Transfer.getInstance().translate(
                commandCode,
                sendMessage,10000,
                0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResponse.getRspCode())){
            throw new SDKException(transferResponse.getRspCode());
        }

        byte[] tlvData = transferResponse.getRspData();
        if(null != tlvData && tlvData.length>0){
            // As in getGMVersion, a non-zero status throws instead of returning null.
            if ( tlvData[0] != 0x00 ){
                throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
            }

            // Replies of two bytes or fewer skip parsing and fall through to return null.
            if(tlvData.length > 2){
                int iIndex = 1;
                int length_message = 2;
                byte[] byteLength = new byte[length_message];

                byteLength[0] = tlvData[iIndex++];
                byteLength[1] = tlvData[iIndex++];
                int length_multiplicand = LengthUtil.llvar2Len(byteLength[0],byteLength[1]);
                // The declared length plus the three header bytes must fit in the reply; for
                // example, 16 random bytes need at least 19.
                if(tlvData.length < length_multiplicand + 3){
                    return null;
                }
                byte[] getRsaByte = new byte[length_multiplicand];
                // The literal 3 equals iIndex after the status byte and the two length bytes have
                // been read.
                System.arraycopy(tlvData,3,getRsaByte,0,getRsaByte.length);
                return getRsaByte;
            }
        }
        return null;
    }
}
