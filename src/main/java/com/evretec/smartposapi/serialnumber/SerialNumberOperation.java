package com.evretec.smartposapi.serialnumber;

import com.evretec.command.BaseCommand;
import com.evretec.command.serialnumber.SerialNumberOperation2;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

/**
 * 序列号管理模块
 */
public class SerialNumberOperation extends BaseCommand {
    private static SerialNumberOperation self = null;
    public static final byte ALGORITHM_IDENTIFIES_DES = 0x00;    //DES算法
    public static final byte ALGORITHM_IDENTIFIES_SM4 = 0x01;    //SM4算法

    /**
     * I80, I50 and M60 share 0x02, so this value alone cannot tell those models apart.
     */
    public static final byte TERMINAL_MODEL_I80 = 0x02;
    public static final byte TERMINAL_MODEL_I50 = 0x02;
    public static final byte TERMINAL_MODEL_P990 = 0x04;
    public static final byte TERMINAL_MODEL_M60 = 0x02;
    public static final byte TERMINAL_MODEL_X990 = 0x01;    //X990设备
    public static final byte TERMINAL_MODEL_HI96 = 0x03;    //HI96设备

    private SerialNumberOperation() {
    }

    public static SerialNumberOperation getInstance() {
        if (self == null) {
            synchronized (SerialNumberOperation.class) {
                if (self == null) {
                    self = new SerialNumberOperation();
                }
            }
        }
        return self;
    }

    /**
     * Read terminal serial number
     * <p>
     * Before reading the serial number, make sure the appropriate key has been loaded
     * </p>
     *
     * @param algorithmIdentifies Identifies algorithm choose
     * @param keyIdentifies       Identifies the serial numberKey identification
     * @return {@link com.evretec.smartposapi.serialnumber.TerminalSerialNumberInfo}
     * @throws SDKException If error occurs
     */
    public TerminalSerialNumberInfo queryTerminalSn(byte algorithmIdentifies, byte keyIdentifies) throws SDKException {
        // The response holds ret in byte 0, followed by three length-prefixed fields: SN, terminal
        // model and random. Each field is parsed from the previous field's endIndex, so their
        // order is fixed.
        byte[] bytes = SerialNumberOperation2.getInstance().readSerial(algorithmIdentifies, keyIdentifies);
        TerminalSerialNumberInfo info = new TerminalSerialNumberInfo();

        // A null or empty response returns an info object with no fields set, rather than
        // throwing.
        if (bytes != null && bytes.length > 0) {
            info.setRet(bytes[0]);
            BufferSlice responseSN = getLLVARBuffer(bytes, 1);   //  从ret到之后长度范围内截取返回的SN信息
            BufferSlice responseTerminalModel = getLLVARBuffer(bytes, responseSN.endIndex);
            BufferSlice responseRandom = getLLVARBuffer(bytes, responseTerminalModel.endIndex);

            // SN and model are decoded as GBK text. The random value is kept as raw bytes.
            info.setSN(StringUtil.byteToGBK(responseSN.data));
            info.setTerminalModel(StringUtil.byteToGBK(responseTerminalModel.data));
            info.setRandom(responseRandom.data);
        }
        return info;
    }

    /**
     * Apply for external attestation
     *
     * @param algorithmIdentifies Identifies algorithm choose
     * @param keyIdentifies       Identifies the key identification
     * @param plainIn             Return 8Byte random number A
     * @return Boolean,return {@code true} means if external certification was successful
     * @throws SDKException If error occurs
     */
    public boolean externalCertification(byte algorithmIdentifies, byte keyIdentifies, byte[] plainIn) throws SDKException {
        // This maps to writeKey in the command layer.
        return SerialNumberOperation2.getInstance().writeKey(algorithmIdentifies, keyIdentifies, plainIn);
    }

    /**
     * Load encrypted serial number key
     *
     * @param algorithmIdentifies Identifies algorithm choose
     * @param keyIdentifies       Identifies the serial numberKey identification
     * @param Vn                  Return 8Byte random number D
     * @param encryptData         Return to the serial number key component a generated (encrypted using random number D)
     * @param encryptCheckData    Return to the serial number key component a generated (encrypted using random number D)
     * @return Boolean,return {@code true} means success
     * @throws SDKException If error occurs
     */
    public boolean loadEnctyptSnKey(byte algorithmIdentifies, byte keyIdentifies, byte[] Vn, byte[] encryptData, byte[] encryptCheckData) throws SDKException {
        // This maps to writeKeyWithCheck. Vn, the encrypted component and its check data are
        // passed through unchanged.
        return SerialNumberOperation2.getInstance().writeKeyWithCheck(algorithmIdentifies, keyIdentifies, Vn, encryptData, encryptCheckData);
    }

    /**
     * Load random number and terminal information
     *
     * @param algorithmIdentifies Identifies algorithm choose
     * @param random              Received 8Byte random number D
     * @param EncryptTerminalInfo Received and encrypted terminal information；Terminal model + Terminal serial number
     * @return Boolean,return {@code true} means success
     * @throws SDKException If error occurs
     */
    public boolean loadVnAndTerminalType(byte algorithmIdentifies, byte[] random, byte[] EncryptTerminalInfo) throws SDKException {
        // This maps to verifyKeyPair. No key identifier is sent for this step.
        return SerialNumberOperation2.getInstance().verifyKeyPair(algorithmIdentifies, random, EncryptTerminalInfo);
    }

    /**
     * Read the encrypted serial number
     * <p>
     * Before reading the serial number, make sure the appropriate key has been loaded
     * </p>
     *
     * @param algorithmIdentifies Identifies algorithm choose
     * @param keyIdentifies       Identifies the key identification
     * @param Vn                  8Byte random number E
     * @return Returns the serial number after encryption
     * @throws SDKException If error occurs
     */
    public byte[] getEncryptedSn(byte algorithmIdentifies, byte keyIdentifies, byte[] Vn) throws SDKException {
        // This maps to readKey. The result is returned exactly as the command layer gives it.
        return SerialNumberOperation2.getInstance().readKey(algorithmIdentifies, keyIdentifies, Vn);
    }

    /**
     * Check encryption key
     *
     * @return Check if the terminal has an encryption key
     * @throws SDKException If error occurs
     */
    public boolean isEncryptKeyExist() throws SDKException {
        return SerialNumberOperation2.getInstance().hasEncryptKey();
    }

}
