/*
 * Wraps a payment terminal's PIN-entry device behind one shared Ped object. Most key, MAC,
 * PIN-block, random-number and touch-screen methods decode hex arguments and forward them to the
 * CmdPed singleton. The key loaders check that indices are in range, convert hex to bytes and send
 * the command; when the caller gave a KCV, they compare that many leading bytes of the device's
 * reply with it. On-screen PIN entry works differently: startPinInput stores its arguments in
 * instance fields and binds the remote PIN service. Once that service connects,
 * doStartPinInputAfterConnected starts input and relays each callback to the caller's listener,
 * and the service may call back into this object to take over or release the touch screen and to
 * encrypt a PIN.
 */
package com.evretec.smartposapi.ped;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evretec.aidl.pinservice.DeviceServiceEngine;
import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.aidl.pinservice.PinPad;
import com.evretec.aidl.pinservice.PinPadInputListener;
import com.evretec.aidl.pinservice.PinServiceListener;
import com.evretec.command.ped.CmdPed;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.DESUtil;
import com.evretec.utils.EncryptUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

/**
 * <pre>
 *       说明：密码设备类，该类提供密码键盘的属性和操作密码键盘相关的方法，该类为单实例的（需要通过getInstance来获取对象）
 *      </pre>
 */
public class Ped {
    //========================工作密钥类型============================
    public static final byte WORK_KEY_TYPE_DATA_KEY = (byte)0x01; // 数据秘钥
    public static final byte WORK_KEY_TYPE_PIN_KEY = (byte) 0x02; // pin秘钥
    public static final byte WORK_KEY_TYPE_MAC_KEY = (byte) 0x03; // mac秘钥

    /**
     * The SM4 work-key codes are the DES codes plus 0x10, and the AES codes below are the DES
     * codes plus 0x20. The low nibble stays 1 for data, 2 for PIN and 3 for MAC, so the SM4 PIN
     * key is 0x02 + 0x10 = 0x12.
     */
    public static final byte WORK_KEY_TYPE_SM4_DATA_KEY = (byte) 0x11; // SM4国密数据秘钥
    public static final byte WORK_KEY_TYPE_SM4_PIN_KEY = (byte) 0x12; // SM4国密pin秘钥
    public static final byte WORK_KEY_TYPE_SM4_MAC_KEY = (byte) 0x13; // SM4国密mac秘钥

    public static final byte WORK_KEY_TYPE_AES_DATA_KEY = 0x21;//数据秘钥
    public static final byte WORK_KEY_TYPE_AES_PIN_KEY = 0x22;//pin秘钥
    public static final byte WORK_KEY_TYPE_AES_MAC_KEY = 0x23;//mac秘钥

    public static final byte KEY_TYPE_TRANSFER_KEY = 0x04;//传输秘钥
    //========================KEYS_FIXED常量定义============================
    public static final byte KEY_TYPE_MASTER_KEY = 0x05;//主秘钥
    public static final byte KEY_TYPE_SM4_MASTER_KEY = 0x15;//国密主秘钥
    //========================穿透秘钥类型(分为DUKPT和FIXED的)============================
    public static final byte KEY_TYPE_SM4_TRANSFER_KEY = 0x14;//SM4传输秘钥
    /**
     * Transfer and master keys follow the same offsets: 0x04 and 0x05 for the plain codes, 0x14
     * for SM4 transfer and 0x15 for SM4 master, then 0x24 and 0x25 for AES.
     */
    public static final byte KEY_TYPE_AES_TRANSFER_KEY = 0x24;//AES传输秘钥
    public static final byte KEY_TYPE_AES_MASTER_KEY = 0x25;//AES主秘钥


    //========================AES密钥类型============================
    public static final byte KEY_TYPE_AES_ENCTYPTED_KEY = 0x05;//AES加密秘钥
    /**
     * Several groups reuse the same byte values: 0x05 is both KEY_TYPE_MASTER_KEY and
     * KEY_TYPE_AES_ENCTYPTED_KEY, and 0x06 appears in three groups. A constant therefore only has
     * meaning for the parameter its own group is meant for.
     */
    public static final byte KEY_TYPE_AES_UNENCTYPTED_KEY = 0x06;//AES未加密秘钥
    //========================以下应对最高的通道(FIXED)生效： 密钥类型============================
    public static final byte KEY_TYPE_GM_ENCTYPTED_KEY = 0x03; // 国密加密秘钥
    public static final byte KEY_TYPE_GM_UNENCTYPTED_KEY = 0x04; // 国密未加密秘钥
    /**
     * loadPlainKEK passes this value as the key type when it writes a plaintext key through
     * CmdPed.loadMasterKey.
     */
    public static final byte KEY_TYPE_UNENCTYPTED_KEY = 0x02; // 未加密秘钥
    //========================解密密钥类型============================
    public static final byte DECODE_KEY_TYPE_DES_MASTER = 0x00; // DES主秘钥解密
    public static final byte DECODE_KEY_TYPE_TRANS = 0x01; // 本地传输秘钥解密
    public static final byte DECODE_KEY_TYPE_SM4_MASTER = 0x02;//SM4主秘钥解密
    public static final byte DECODE_KEY_TYPE_AES_MASTER = 0x03;//AES主秘钥解密
    //========================加解密密钥类型============================
    public static final byte KEY_TYPE_ENCTYPTED_KEY = 0x01; // 加密秘钥
    //========================获取KCV类型============================
    public static final byte KEYS_TYPE_MK_SK = 0x00; // MK/SK
    /**
     * Selects the key family, for example when reading a KCV or building a PIN block; encryptPIN
     * takes these values through its keysType argument.
     */
    public static final byte KEYS_TYPE_DUKPT = 0x01; // DUKPT
    public static final byte KEYS_TYPE_FIXED = 0x02; // FIXED
    public static final byte KEYS_TYPE_SM4 = 0x03; // SM4
    public static final byte KEYS_TYPE_AES = 0x06; //AES密钥

    //========================计算MAC 秘钥类型============================
    public static final byte MAC_KEY_TYPE_DES = 0x01;
    public static final byte MAC_KEY_TYPE_SM4 = 0x02;
    public static final byte MAC_KEY_TYPE_AES = 0x03;

    //========================删除秘钥类型============================
    public static final byte DELETE_KEY_TYPE_DES = 0x00;
    public static final byte DELETE_KEY_TYPE_SM4 = 0x01;
    public static final byte DELETE_KEY_TYPE_AES = 0x02;

    //========================DES算法模式============================
    public static final byte DES_ALGORITHM_MODE_ENCRYPT = (byte) 0x00;
    public static final byte DES_ALGORITHM_MODE_DECRYPT = (byte) 0x01;

    //========================DES密钥类型============================
    public static final byte DES_TYPE_DES = 0X00;
    public static final byte DES_TYPE_3DES = 0X01;
    public static final byte DES_TYPE_SM4 = 0X02;
    public static final byte DES_TYPE_AES = 0X03;

    //========================DES运算密钥类型============================
    public static final byte DES_COMPUTATATION_KEY_TYPE_DES = (byte) 0x00;
    public static final byte DES_COMPUTATATION_KEY_TYPE_TMS = (byte) 0x01;
    public static final byte DES_COMPUTATATION_KEY_TYPE_SM4_TMS = (byte) 0x02;
    public static final byte DES_COMPUTATATION_KEY_TYPE_AES_TMS = (byte) 0x03;

    /**
     * Shares the value 0x06 with KEY_TYPE_AES_UNENCTYPTED_KEY and KEYS_TYPE_AES, so the receiving
     * parameter decides what it means.
     */
    public static final byte KEY_TYPE_DES_KEY = 0x06; // DES未加密秘钥

    //========================MAC计算方式============================
    public static final byte MAC_CALCULATION_MODE_MAC_X919 = 0x01;
    public static final byte MAC_CALCULATION_MODE_MAC_X99 = 0x00;
    public static final byte MAC_CALCULATION_MODE_ECB = 0x02;
    public static final byte MAC_CALCULATION_MODE_MAC_9606 = 0x03;
    public static final byte MAC_CALCULATION_MODE_MAC_CBC = 0x04;
    public static final byte MAC_CALCULATION_MODE_MAC_CMAC = 0x06;
    public static final byte MAC_CALCULATION_MODE_CMAC_AES = 0x06;

    //========================密码键盘加密PIN的明文PIN计算方式============
    public static final byte PAN_FLAG_PAN = 0x00;
    public static final byte PAN_FLAG_PAN_HASH_VALUE = 0x01;
    /**
     * The explicit byte cast matches the other flags in this group; the value 0x09 fits in a byte
     * either way.
     */
    public static final byte PAN_FLAG_ENCRYPTED_PINBLOCK = (byte) 0x09;

    //========================PIN加密算法类型============================
    public static final byte ALGORITHMTYPE_PINBLOCK = 0x02;                      //PIN BLOCK
    public static final byte ALGORITHMTYPE_USE_PAN_SUPPLY_F = 0x03;
    public static final byte ALGORITHMTYPE_NONUSE_PAN_SUPPLY_RANDOM = 0x04;
    public static final byte ALGORITHMTYPE_NONUSE_PAN_SUPPLY_F = 0x05;
    public static final byte ALGORITHMTYPE_USE_PAN_SUPPLY_RANDOM = 0x06;
    public static final byte ALGORITHMTYPE_USE_SM4 = 0x07;                       //SM4密钥算法
    public static final byte ALGORITHMTYPE_DO_NOTHING = 0x08;                    // 不组包
    /**
     * Each CBC variant is the matching non-CBC algorithm type with the high bit 0x80 set: 0x03 |
     * 0x80 = 0x83, 0x06 becomes 0x86, 0x05 becomes 0x85 and 0x04 becomes 0x84. The cast is
     * required because int literals above 0x7F do not fit a byte without one, so 0x83 is stored as
     * -125.
     */
    public static final byte ALGORITHMTYPE_CBC_USE_PAN_SUPPLY_F = (byte) 0x83;
    public static final byte ALGORITHMTYPE_CBC_USE_PAN_SUPPLY_RANDOM =(byte) 0x86;
    public static final byte ALGORITHMTYPE_CBC_NOTUSE_PAN_SUPPLY_F = (byte) 0x85;
    public static final byte ALGORITHMTYPE_CBC_NOTUSE_PAN_SUPPLY_RANDOM = (byte) 0x84;

    //数据加密模式
    public static final byte ENCRYPT_MODE_CBC_ENCRYPT = (byte) 0x01;
    public static final byte ENCRYPT_MODE_ECB_ENCRYPT = (byte) 0x02;
    public static final byte ENCRYPT_MODE_CBC_DECRYPT = (byte) 0x03;
    public static final byte ENCRYPT_MODE_ECB_DECRYPT = (byte) 0x04;
    public static final byte ENCRYPT_MODE_DIRECT_ENCRYPT = (byte)0xF;
    public static final byte ENCRYPT_MODE__DIRECT_DECRYPT = (byte) 0xF0;

    //========================KEK类型========================
    public static final byte KEK_TYPE_UNENCTYPT_MASTER = -1;
    public static final byte KEK_TYPE_TRANS_ENCTYPT_MASTER = 1;
    public static final byte KEK_TYPE_MASTER_ENCTYPT_MASTER = 2;
    public static final byte KEK_TYPE_TRANS_ENCTYPT_TRANS = 3;
    public static final byte KEK_TYPE_TRANS_ISSUING_PRIVATE = 4;

    //========================密码键盘类型============================
    public static final byte INPUT_PIN_TYPE_SCREEN = (byte)0x04;//屏幕密码键盘
    public static final byte INPUT_PIN_TYPE_SM4_SCREEN = (byte)0x05;//SM4屏幕密码键盘
    public static final byte INPUT_PIN_TYPE_AES_SCREEN = (byte)0x07;//AES屏幕密码键盘

    /**
     * startPinInput uses this as the Intent action, together with an explicit service package,
     * when binding the remote PIN service.
     */
    public static final String ACTION = "com.evretec.aidlserver.PinService";
    /**
     * Lazily created in getInstance. It also holds the PIN-entry state fields declared further
     * down, so every caller shares one binding and one listener.
     */
    private static Ped self;

    /**
     * The private constructor forces all access through getInstance.
     */
    private Ped() {}

    /**
     * Creates the instance on first call and returns the same object afterwards; there is no
     * locking around the null check.
     */
    public static Ped getInstance() {
        if (self == null) {
            self = new Ped();
        }
        return self;
    }

    /**
     * 将SoPos TMK明文写入TMK 索引处
     *
     * @param keyindex
     * @param keyData
     * @param dukpt
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public boolean loadTMK(byte keyindex, boolean dukpt, String keyData, String kcv) throws SDKException, PINPADException {

        // Forwards with enctypted 1, decrypt key index 1, key type 2 and DUKPT false. The KCV
        // check in loadMKey runs only when kcv is non-empty.
        return loadMKey((byte) 1, keyindex, keyData, 1, 2, kcv, false);

    }

    /**
     * 计算密钥的KCV值（密钥的DES或SM4算法对{0000000000000000}的加密结果的前8个字符）
     *
     * @param keyType 密钥类型，1：对称密钥、2：未加密对称密钥、3：加密SM4密钥、4：未加密SM4密钥
     * @param keyIdx   密钥索引
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public byte[] calculateKeyKCV(byte keyIdx, byte keyType) throws SDKException, PINPADException{
        // A direct pass-through to CmdPed; calculateWKeyKCV below makes the same call.
        return CmdPed.getInstance().calculateWKeyKCV(keyIdx,keyType);
    }

    /**
     * 将SoPos主密钥从本地导入到硬件密码键盘
     *
     * @param keyindex 主密钥存放索引
     * @param keyData  主密钥的十六进制值
     * @throws SDKException
     * @throws PINPADException
     */
    public boolean loadMKey(byte keyindex, String keyData, boolean dukpt) throws SDKException, PINPADException {

        // Passes enctypted 2, decrypt index 1, key type 2 and a null KCV. After the index check,
        // the result is true whenever the device command returns without throwing.
        return loadMKey((byte) 2, keyindex, keyData, 1, 2, null, dukpt);

    }

    /**
     * 将SoPos主密钥加密导入硬件密码键盘
     *
     * @param keyindex
     * @param keyData
     * @return
     */
    public boolean loadEncryptMKey(byte enctypted, byte keyindex, String keyData, int decryptKeyIdx, String kcv, boolean dukpt) throws SDKException, PINPADException {
        // Differs from the plaintext overload in using key type 1 and the caller's decrypt index
        // and KCV.
        return loadMKey(enctypted, keyindex, keyData, decryptKeyIdx, 1, kcv, dukpt);
    }

    /**
     * 16进制master密钥
     *
     * @param enctypted      是否加密，如果不加密keyData传入主秘钥明文，如果加密传入的keyData为组件加密return的密文
     * @param keyindex            主密钥存放索引
     * @param keyData             主密钥的十六进制值
     * @param decryptKeyIdx       用于解密keyData的主密钥索引值
     * @param keyType             TMK的密钥类型，传1、2、3、4
     * @param kcv                 校验值的十六进制，可传null
     * @param is_dukpt               是否使用dukpt密钥分散，等于true使用dukpt密钥分散因子
     * @throws SDKException      调用docking接口错误
     * @throws PINPADException   调用硬件错误
     */
    public boolean loadMKey(byte enctypted,byte keyindex, String keyData, int decryptKeyIdx,int keyType, String kcv, boolean is_dukpt) throws SDKException, PINPADException {
        // Both indices must lie in 1..100. If either is outside, the method returns false before
        // anything is sent to the device, so decryptKeyIdx must be valid even for a plaintext
        // load.
        if (keyindex < 1 || keyindex > 100 || decryptKeyIdx < 1 || decryptKeyIdx > 100) {
            return false;
        }
        byte[] kcv_b = null;//检查码
        // An empty or null KCV leaves kcv_b null, so the device receives no check value, and the
        // comparison below is skipped.
        if(!TextUtils.isEmpty(kcv)){
            kcv_b = StringUtil.hexStr2Bytes(kcv);
        }
        byte[] source_key = StringUtil.hexStr2Bytes(keyData);//密钥

        // The key is sent to the device before the comparison, so a false result is reported after
        // the load command has already run.
        byte[] mkey_kcv = CmdPed.getInstance().loadMasterKey(enctypted, keyindex, (byte) decryptKeyIdx, is_dukpt, keyType, source_key, kcv_b);
        if(TextUtils.isEmpty(kcv)){
            return true;
        }
        // The length of the caller's KCV sets how many leading bytes of the device reply are
        // compared. For example, "A1B2C3D4" gives kcvLen 4, so only bytes 0..3 of mkey_kcv are
        // checked. System.arraycopy needs the reply to hold at least that many bytes.
        int kcvLen = kcv.length() / 2;
        byte[] dest_kcv = new byte[kcvLen];
        System.arraycopy(mkey_kcv, 0, dest_kcv, 0, kcvLen);
        //检查主密钥反馈的kcv数据与要下载的主密钥的kcv数据是否一致
        if (Arrays.equals(dest_kcv, StringUtil.hexStr2Bytes(kcv))) {
            return true;
        }
        return false;
    }

    /**
     * 16进制master密钥
     *
     * @param keyParams     主密钥的参数信息
     * @throws SDKException      调用docking接口错误
     * @throws PINPADException   调用硬件错误
     */
    public boolean loadMasterKey(KeyParams keyParams) throws SDKException, PINPADException {
        // Same 1..100 rule as loadMKey, applied to the key index and the decryption key index in
        // the KeyParams.
        if (keyParams.getKeyIndex() < 1 || keyParams.getKeyIndex() > 100 || keyParams.getDecryptionKeyIndex() < 1 || keyParams.getDecryptionKeyIndex() > 100) {
            return false;
        }
        byte[] kcv_b = null;
        if(!TextUtils.isEmpty(keyParams.getKcv())){
            kcv_b = StringUtil.hexStr2Bytes(keyParams.getKcv());
        }

        byte[] source_key = StringUtil.hexStr2Bytes(keyParams.getKeyData());//密钥
        // The KEK type goes in the enctypted position and the TMS flag in the DUKPT position. The
        // CBC initial value is decoded from hex on every call, so getCbcInitialValue is converted
        // even when no CBC mode is used.
        byte[] mkey_kcv = CmdPed.getInstance().loadMasterKey(keyParams.getKekType(), keyParams.getKeyIndex(), (byte) keyParams.getDecryptionKeyIndex(), keyParams.isTmsKey(), keyParams.getKeyType(), source_key, kcv_b, StringUtil.hexStr2Bytes(keyParams.getCbcInitialValue()));
        if(TextUtils.isEmpty(keyParams.getKcv())){
            return true;
        }
        // The prefix comparison is the same as in loadMKey: half the KCV string length gives the
        // number of reply bytes compared.
        int kcvLen = keyParams.getKcv().length() / 2;
        byte[] dest_kcv = new byte[kcvLen];
        System.arraycopy(mkey_kcv, 0, dest_kcv, 0, kcvLen);
        //检查主密钥反馈的kcv数据与要下载的主密钥的kcv数据是否一致
        if (Arrays.equals(dest_kcv, StringUtil.hexStr2Bytes(keyParams.getKcv()))) {
            return true;
        }
        return false;
    }

    /**
     * 计算密钥校验值
     *
     * @param key （密钥十六进制，长度16位或32位）
     * @return
     */
    public byte[] calculateKeyCheckValue(String key) {

        // Computes the check value locally, without the device; updateMasterKey uses it to compare
        // keys it holds in memory with the KCV the device reports.
        byte[] key_cal = new byte[8];
        // A null key yields null instead of an exception; callers such as updateMasterKey treat a
        // null KCV as a mismatch.
        if (key == null) {
            return null;
        }
        // 16 hex characters decode to an 8-byte single-length key. Eight zero bytes and that key
        // go to DESUtil.encrypt.
        if (key.length() == 16) {

            key_cal = DESUtil.encrypt(StringUtil.hexStr2Bytes("0000000000000000"), StringUtil.hexStr2Bytes(key));
            System.arraycopy(key_cal, 0, key_cal, 0, 8);
            return key_cal;
        }
        // 32 hex characters decode to a 16-byte double-length key, which is handled by
        // EncryptUtil.TDES_DOUBLE instead. Any other length falls through to null.
        if (key.length() == 32) {
            key_cal = EncryptUtil.TDES_DOUBLE(StringUtil.hexStr2Bytes("0000000000000000"), StringUtil.hexStr2Bytes(key));
            System.arraycopy(key_cal, 0, key_cal, 0, 8);
            return key_cal;
        }

        return null;
    }

    // 默认主密钥，此处为占位值
    private final byte[] DEFAULT_MASTER_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * 更新主密钥
     *
     * @param masterkeyIdx  主密钥索引
     * @param oldMasterKey  旧主密钥值
     * @param newMasterKey  新主密钥值
     * @return
     */
    public boolean updateMasterKey(int masterkeyIdx, byte[] oldMasterKey, byte[] newMasterKey) {
        // Either key missing ends the update at once with false.
        if (oldMasterKey == null || newMasterKey == null) {
            return false;
        }

        // The index is narrowed to a byte, so values above 127 wrap; for example, 257 becomes 1.
        byte keyIdx = (byte) masterkeyIdx;

        byte[] kcv_hard = null;
        // The device's KCV for the stored master key is the reference the old key must match. An
        // SDKException leaves kcv_hard null, so the update then returns false.
        try {
            // 从硬件获取KCV
            kcv_hard = this.calculateWKeyKCV(keyIdx, KEY_TYPE_MASTER_KEY);
        } catch (PINPADException e) {
            e.printStackTrace();
            // 如果原来没有主密钥，那么取默认的KCV与传入的明文进行计算的KCV去比较
            if (PINPADException.PINPAD_CODE_ERR_ORIGIN_KEY_EXIST[0].equals(e.getErrCode())) {
                byte[] kcv_default_master = calculateKeyCheckValue(StringUtil.byte2HexStr(DEFAULT_MASTER_KEY));
                kcv_hard = kcv_default_master;
            }

        } catch (SDKException e) {
            e.printStackTrace();
        }

        // 计算传入旧密钥的KCV
        byte[] kcv_in = calculateKeyCheckValue(StringUtil.byte2HexStr(oldMasterKey));

        // Both KCVs must be present and equal byte for byte. An old key whose length is neither 8
        // nor 16 bytes yields a null kcv_in and fails here.
        if (kcv_hard != null && kcv_in != null && Arrays.equals(kcv_hard, kcv_in)) {
            try {
                // Loads the new key through loadMKey with enctypted 1, decrypt index 1 and key
                // type 2. The new key's locally computed KCV is passed so that loadMKey also
                // confirms what the device stored; exceptions are printed and the method returns
                // false.
                return loadMKey((byte)1,keyIdx, StringUtil.byte2HexStr(newMasterKey), 1, 2,
                        StringUtil.byte2HexStr(calculateKeyCheckValue(StringUtil.byte2HexStr(newMasterKey))),
                        false);
            } catch (SDKException e) {
                e.printStackTrace();
            } catch (PINPADException e) {
                e.printStackTrace();
            }
        }

        return false;

    }

    /**
     * 使用工作秘钥加解密
     *
     * @param desType    DES_TYPE_DES,DES_TYPE_3DES,DES_TYPE_SM4,DES_TYPE_AES
     * @param mode       1解密，0加密
     * @param keyType    密钥类型，1：对称密钥、2：未加密对称密钥、3：加密SM4密钥、4：未加密SM4密钥
     * @param keyIdx
     * @param iv_data
     * @param data
     * @throws SDKException
     * @throws PINPADException
     */
    public byte[] desEncByWKey(byte desType, byte mode, byte keyType, byte keyIdx, byte[] iv_data, byte[] data) throws SDKException, PINPADException {
        // Delegates with a null computation area.
        return desEncByWKey(desType,mode,keyType,keyIdx,iv_data,data,null);
    }

    /**
     * 使用工作秘钥加解密
     * @param desType       DES_TYPE_DES,DES_TYPE_3DES,DES_TYPE_SM4,DES_TYPE_AES
     * @param mode          1解密，0加密
     * @param keyType       密钥类型，1：对称密钥、2：未加密对称密钥、3：加密SM4密钥、4：未加密SM4密钥
     * @param keyIdx         密钥索引
     * @param iv_data       默认F^8
     * @param data          运算数据
     * @param computation_data 计算区域
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public byte[] desEncByWKey(byte desType, byte mode, byte keyType, byte keyIdx, byte[] iv_data, byte[] data, byte[] computation_data)throws SDKException, PINPADException{
        // Every argument is forwarded unchanged; algorithm and direction checks happen in CmdPed
        // or on the device.
        return CmdPed.getInstance().desEncByWKey(desType,mode,keyType,keyIdx,iv_data,data, computation_data);
    }

    /**
     * MAC验证 (使用DES密钥)
     * @param hexKey  存放mac的明文数据
     * @param macData mac计算原文
     * @param padMode 补齐方式 0补{0},1补充{0x80 0x00}
     * @param keyIdx  MAK索引值
     */
    public MACResult calculateMAC(byte keyIdx,byte mode,String hexKey,byte[] macData, byte padMode,byte[] initValue) throws SDKException, PINPADException {
       // Fixes the algorithm key type to MAC_KEY_TYPE_DES.
       return calculateMAC(keyIdx,mode,hexKey,macData,padMode,initValue,MAC_KEY_TYPE_DES);
    }

    /**
     * MAC验证 (使用SM4密钥和AES)
     * @param hexKey  存放mac的明文数据
     * @param macData mac计算原文
     * @param padMode 补齐方式 0补{0},1补充{0x80 0x00}
     * @param keyIdx  MAK索引值
     * @param algoKeyType    密钥类型，MAC_KEY_TYPE_DES（DES密钥），MAC_KEY_TYPE_SM4（SM4密钥）,MAC_KEY_TYPE_AES（AES密钥）
     */
    public MACResult calculateMAC(byte keyIdx,byte mode,String hexKey,byte[] macData, byte padMode,byte[] initValue,byte algoKeyType) throws SDKException, PINPADException {
        // The hex key string is decoded here. The two fixed bytes 0 and 3 are passed in the second
        // and fourth positions regardless of the caller's arguments.
        return CmdPed.getInstance().calculateMAC(keyIdx, (byte) 0, mode, (byte) 3, StringUtil.hexStr2Bytes(hexKey),macData,padMode,initValue,algoKeyType);
    }

    public MACResult calculateMAC(byte keyIdx,byte mode,String hexKey,byte[] macData, byte padMode) throws SDKException, PINPADException {
        // Delegates with a null initial value and, through the next overload, the DES key type.
        return calculateMAC(keyIdx,mode,hexKey,macData,padMode,null);
    }

    /**
     * PIN加密，根据加密的算法模式算法密钥索引panFlag，得到PIN Block
     * @param keyIndex  工作密钥的索引值
     * @param keysType  加密方式 KEYS_TYPE_DUKPT、KEYS_TYPE_FIXED
     * @param type      密码算法模式  PAN_FLAG_PAN、PAN_FLAG_PAN_HASH_VALUE、PAN_FLAG_ENCRYPTED_PINBLOCK
     * @param panData   pan卡号的数据缓存
     * @param pinData   输入中需要加密显示的数据
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public String encryptPIN(int keyIndex, int keysType, int type, byte[] panData, String pinData) throws SDKException, PINPADException {
        // The int arguments are narrowed to bytes, and the IV is null.
        return encryptPIN((byte) keyIndex,(byte) keysType,(byte) type,panData,pinData,null);
    }
    /**
     * PIN加密，根据加密的算法模式算法密钥索引panFlag，得到PIN Block
     * @param keyIndex     工作密钥的索引值
     * @param keysType     加密方式 KEYS_TYPE_DUKPT、KEYS_TYPE_FIXED
     * @param type      密码算法模式  PAN_FLAG_PAN、PAN_FLAG_PAN_HASH_VALUE、PAN_FLAG_ENCRYPTED_PINBLOCK
     * @param panData  pan卡号的数据缓存
     * @param iv_data  默认F^8
     * @param pinData   输入中需要加密显示的数据
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public String encryptPIN(int keyIndex, int keysType, int type, byte[] panData, String pinData, byte[] iv_data) throws SDKException, PINPADException {
          // Supplies encryption type 1 to the overload that does the work.
          return encryptPIN((byte) keyIndex,(byte) keysType,(byte) type,panData,pinData,iv_data,(byte)1);
    }
    public String encryptPIN(int keyIndex, int keysType, int type, byte[] panData, String pinData, byte[] iv_data,byte encryptType) throws SDKException, PINPADException {
        // The log line records the index and mode values only; the PIN string and PAN are not
        // included.
        Log.d("TAG", "mKeyIdx:" + keyIndex + "  keysType:" + keysType + "  panFlag:" + type + "   desType:" + encryptType);
        String[] splitData = CmdPed.getInstance().encryptPIN((byte) keyIndex, (byte) keysType, (byte) type, panData, pinData, iv_data, encryptType);
         // CmdPed returns several strings, and only the first is handed back; encryptPin below
         // returns the whole array.
         return splitData[0];
    }

    /**
     * PIN加密，根据加密的算法模式算法密钥索引panFlag，得到PIN Block
     * @param keyIndex     工作密钥的索引值
     * @param keysType     加密方式 KEYS_TYPE_DUKPT、KEYS_TYPE_FIXED
     * @param type      密码算法模式  PAN_FLAG_PAN、PAN_FLAG_PAN_HASH_VALUE、PAN_FLAG_ENCRYPTED_PINBLOCK
     * @param panData  pan卡号的数据缓存
     * @param iv_data  默认F^8
     * @param pinData   输入中需要加密显示的数据
     * @param encryptType  算法类型：DES,TDES,SM4,AESS
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public String[] encryptPin(int keyIndex, int keysType, int type, byte[] panData, String pinData, byte[] iv_data,byte encryptType) throws SDKException, PINPADException {
        Log.d("TAG", "mKeyIdx:" + keyIndex + "  keysType:" + keysType + "  panFlag:" + type + "   desType:" + encryptType);
        // Same call as encryptPIN, but the full result array is returned to the caller.
        String[] splitData = CmdPed.getInstance().encryptPIN((byte) keyIndex, (byte) keysType, (byte) type, panData, pinData, iv_data, encryptType);
        return splitData;
    }

    /**
     * 下载加密工作密钥（DUKPT中，用IPEK来解密pdata为加密的密钥
     * 在FIXED中，用解密密钥来解密pdata为加密的密钥）
     * @param bDecryIndex  解密用的密钥索引
     * @param keyType      密钥类型 DUKPT：KEY_TYPE_AES_ENCTYPTED_KEY FIXED:KEY_TYPE_GM_ENCTYPTED_KEY
     * @param hexKeyData    密钥数据，数据类型为HexString
     * @param hexKcv         密钥校验值，数据类型必须为HexString
     * @throws SDKException
     * @throws PINPADException
     */
    public boolean loadWorkKey(byte bDecryIndex, byte keyType, String hexKeyData, String hexKcv) throws SDKException, PINPADException {

        byte[] convert_pdata = null;        //密钥
        byte[] convert_pdata_kcv = null;    //检查码
        byte[] mkey_kcv;
        boolean loadRes;
        // A null KCV sends no check value to the device and makes the method return true after the
        // load.
        if(hexKcv != null){
            convert_pdata_kcv = StringUtil.hexStr2Bytes(hexKcv);
        }
        convert_pdata = StringUtil.hexStr2Bytes(hexKeyData);
        loadRes = false;
        // bDecryIndex is passed both as the storage index and as the decrypt index, with
        // decrypt-key type 0. The key therefore lands at the same index as the key that decrypts
        // it; use loadWorkKeyByIdx to store it elsewhere.
        mkey_kcv = CmdPed.getInstance().loadWorkKey(keyType, bDecryIndex, bDecryIndex, (byte) 0, convert_pdata, convert_pdata_kcv);
        // Unlike the other loaders, this test is for null only, not for an empty string.
        if(hexKcv == null){
            return true;
        }
        //操作返回校验值
        int kcvLen = hexKcv.length() / 2;

        byte[] kcv = new byte[kcvLen];
        System.arraycopy(mkey_kcv, 0 ,kcv, 0, kcvLen);
        //判断kcv是否一致
        if(Arrays.equals(kcv, StringUtil.hexStr2Bytes(hexKcv))){
            loadRes = true;
        }
        return loadRes;
    }

    /**
     *
     * @param saveKeyIndex 下载密钥索引
     * @param keyType      密钥类型 DUKPT：KEY_TYPE_AES_ENCTYPTED_KEY FIXED:KEY_TYPE_GM_ENCTYPTED_KEY
     * @param decKeyIdx    解密密钥索引
     * @param hexKeyData   下载秘钥
     * @param hexKcv       密钥校验值
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public boolean loadWorkKeyByIdx(byte saveKeyIndex, byte keyType, byte decKeyIdx, String hexKeyData, String hexKcv) throws SDKException, PINPADException {

        // Defaults the decrypt-key type to 0.
        return loadWorkKeyByIdx(saveKeyIndex,keyType,decKeyIdx,(byte) 0,hexKeyData,hexKcv);
    }

    /**
     *
     * @param saveKeyIndex 下载密钥索引
     * @param keyType      密钥类型 DUKPT：KEY_TYPE_AES_ENCTYPTED_KEY FIXED:KEY_TYPE_GM_ENCTYPTED_KEY
     * @param decKeyIdx    解密密钥索引
     * @param decKeyType (1:解密密钥的解密密钥，0:解密密钥的加密密钥)
     * @param hexKeyData   下载秘钥
     * @param hexKcv       密钥校验值
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public boolean loadWorkKeyByIdx(byte saveKeyIndex, byte keyType, byte decKeyIdx, byte decKeyType,String hexKeyData, String hexKcv) throws SDKException, PINPADException {
        byte[] convert_pdata = null;        //密钥
        byte[] convert_pdata_kcv = null;    //检查码
        byte[] mkey_kcv;
        boolean loadRes;
        if(hexKcv != null){
            convert_pdata_kcv = StringUtil.hexStr2Bytes(hexKcv);
        }
        convert_pdata = StringUtil.hexStr2Bytes(hexKeyData);
        loadRes = false;
        // The arguments go to CmdPed in the order storage index, then decrypt index, then
        // decrypt-key type.
        mkey_kcv = CmdPed.getInstance().loadWorkKey(keyType, saveKeyIndex, decKeyIdx, decKeyType, convert_pdata, convert_pdata_kcv);
        // A null or empty KCV skips the comparison and reports success.
        if(TextUtils.isEmpty(hexKcv)){
            return true;
        }
        //操作返回校验值
        int kcvLen = hexKcv.length() / 2;

        byte[] kcv = new byte[kcvLen];
        System.arraycopy(mkey_kcv, 0 ,kcv, 0, kcvLen);
        //判断kcv是否一致
        if(Arrays.equals(kcv, StringUtil.hexStr2Bytes(hexKcv))){
            loadRes = true;
        }
        return loadRes;
    }
    /**
     * 下载加密工作密钥
     * @param keyParam
     * @return
     * @throws
     */
    public boolean loadWorkKey(KeyParams keyParam) throws SDKException, PINPADException {

        byte[] convert_pdata = null;        //密钥
        byte[] convert_pdata_kcv = null;    //检查码
        byte[] mkey_kcv;
        boolean loadRes;
        if( keyParam.getKcv() != null){
            convert_pdata_kcv = StringUtil.hexStr2Bytes( keyParam.getKcv());
        }
        convert_pdata = StringUtil.hexStr2Bytes( keyParam.getKeyData());
        loadRes = false;
        // The decryption key index is placed in the second argument and the key index in the
        // third, and the CBC initial value is decoded from hex.
        mkey_kcv = CmdPed.getInstance().loadWorkKey( keyParam.getKeyType(), keyParam.getDecryptionKeyIndex(), keyParam.getKeyIndex(), keyParam.getDecryptionKeyType(), convert_pdata, convert_pdata_kcv, StringUtil.hexStr2Bytes(keyParam.getCbcInitialValue()));
        if(TextUtils.isEmpty(keyParam.getKcv())){
            return true;
        }
        //操作返回校验值
        int kcvLen = keyParam.getKcv().length() / 2;
        byte[] kcv = new byte[kcvLen];
        System.arraycopy(mkey_kcv, 0 ,kcv, 0, kcvLen);
        //判断kcv是否一致
        if(Arrays.equals(kcv, StringUtil.hexStr2Bytes( keyParam.getKcv()))){
            loadRes = true;
        }
        return loadRes;
    }


    /**
     * 下载TWK
     * @param twkKeyIndex
     * @param keyType
     * @param tmkIndex
     * @param pdata
     * @param hexKcv
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public boolean loadTWK(byte twkKeyIndex, byte keyType, byte tmkIndex, String pdata, String hexKcv) throws SDKException, PINPADException {
        byte[] convert_pdata = null;        //密钥
        byte[] convert_pdata_kcv = null;    //检查码
        byte[] mkey_kcv;
        boolean loadRes;
        if(hexKcv != null){
            convert_pdata_kcv = StringUtil.hexStr2Bytes(hexKcv);
        }
        convert_pdata = StringUtil.hexStr2Bytes(pdata);
        loadRes = false;
        // Uses decrypt-key type 1 with tmkIndex as the decrypting key; otherwise this is the same
        // as loadWorkKeyByIdx.
        mkey_kcv = CmdPed.getInstance().loadWorkKey(keyType, twkKeyIndex, tmkIndex, (byte) 1, convert_pdata, convert_pdata_kcv);
        if(TextUtils.isEmpty(hexKcv)){
            return true;
        }
        //操作返回校验值
        int kcvLen = hexKcv.length() / 2;

        byte[] kcv = new byte[kcvLen];
        System.arraycopy(mkey_kcv, 0 ,kcv, 0, kcvLen);
        //判断kcv是否一致
        if(Arrays.equals(kcv, StringUtil.hexStr2Bytes(hexKcv))){
            loadRes = true;
        }
        return loadRes;
    }




    /**
     * 加载des明文秘钥
     * @param kIdx 存放的索引
     * @param keyByte 明文秘钥
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public boolean loadPlainDesKey(byte kIdx,String keyByte) throws SDKException, PINPADException {
        // The hex key string is decoded here; validation of length and index is left to CmdPed.
        return CmdPed.getInstance().loadPlainDesKey(kIdx,StringUtil.hexStr2Bytes(keyByte));
    }

    /**
     * 计算工作密钥的KVC
     * @param keyIdx    密钥索引
     * @param keyType   密钥类型，1：对称密钥、2：未加密对称密钥、3：加密SM4密钥、4：未加密SM4密钥
     * @return
     * @throws SDKException
     * @throws PINPADException
     */
    public byte[] calculateWKeyKCV(byte keyIdx,byte keyType) throws SDKException, PINPADException{
        // Also serves isKeyExist and updateMasterKey, which read a thrown exception or a null
        // result as a missing key.
        return CmdPed.getInstance().calculateWKeyKCV(keyIdx,keyType);
    }

    /**
     *  硬件密码键盘的底层算法计算（可以DES/3DES/AES/SM4等
     * @param encyptIdx    密钥索引
     * @param keyType       密钥类型，1：对称密钥、2：未加密对称密钥、3：加密SM4密钥、4：未加密SM4密钥
     * @param desType       模式：DES_TYPE_DES（DES算法）、DES_TYPE_SM4（SM4算法）
     * @param decryptIndex  0或索引（DUKPT为0，SM4或DES为索引）
     * @param data          运算数据
     * @return
     * @throws PINPADException
     * @throws SDKException
     */
    public byte[] DESComputation(byte encyptIdx,byte keyType,byte desType,byte decryptIndex,byte[] data)throws PINPADException, SDKException {
        // Forwards unchanged. Per the parameter notes, decryptIndex is 0 for DUKPT and an index
        // for DES or SM4.
        return CmdPed.getInstance().DESComputation(encyptIdx, keyType,desType,decryptIndex,data);
    }

    /**
     * 删除TMK的主密钥文件
     * @return
     */
    public boolean deleteMasterKey(byte keyIndex) throws PINPADException, SDKException {
        // Defaults to the DES key family.
        return deleteMasterKey(keyIndex,DELETE_KEY_TYPE_DES);
    }

    /**
     * 删除主秘钥
     * @param keyIndex
     * @param keyType DELETE_KEY_TYPE_DES,DELETE_KEY_TYPE_SM4,DELETE_KEY_TYPE_AES
     * @return
     * @throws PINPADException
     * @throws SDKException
     */
    public boolean deleteMasterKey(byte keyIndex,byte keyType) throws PINPADException, SDKException {
        return CmdPed.getInstance().deleteMasterKey(keyIndex,keyType);
    }

    /**
     * 格式化密钥
     * @return
     * @throws PINPADException
     * @throws SDKException
     */
    public boolean formatKeyArea() throws PINPADException, SDKException {
        // Forwards the format request to CmdPed.
        return CmdPed.getInstance().formatKeyArea();
    }

    /**
     *  获取随机数
     * @param len
     * @return
     */
    public byte[] getRandom(byte len) throws SDKException{
        // The length is forwarded as given.
        return CmdPed.getInstance().getRandom(len);
    }
    public byte[] getRandom(int len) throws SDKException{
        // The int is narrowed to a byte, so 200 arrives as -56.
        return CmdPed.getInstance().getRandom((byte)len);
    }

    /**
     *  从终端密钥加密本地密钥导入到硬件密码键盘
     * @param KekIdx    KEK密钥索引
     * @param keyData   密钥数值
     * @param KekKeyType  KEK模式
     * @return
     * @throws
     */
    public boolean loadKEK(byte KekIdx,byte KekKeyType,byte[] keyData, byte[] kcv) throws PINPADException, SDKException{
        // Forwarded without local checks on index, type or KCV length.
        return CmdPed.getInstance().loadKEK(KekIdx,KekKeyType,keyData,kcv);
    }

    /**
     * 明文装载密钥到指定索引
     * @param keyIndex  密钥存储区索引值
     * @param keyData   密钥数据
     * @param kcv       密钥校验值（至少4字节） 可传null
     * @return
     */
    public boolean loadPlainKEK(byte keyIndex,byte[] keyData,byte[] kcv) throws SDKException, PINPADException {
        // Empty or missing key data is rejected with SDK_CMD_ERROR_PARAM before anything reaches
        // the device.
        if(keyData == null || keyData.length <= 0){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // Writes the key with DES_TYPE_AES in the first position, decrypt index 1, DUKPT off and
        // KEY_TYPE_UNENCTYPTED_KEY. The key is stored before the KCV arguments are checked.
        byte[] result = CmdPed.getInstance().loadMasterKey((byte) DES_TYPE_AES, keyIndex,(byte) 1,false, KEY_TYPE_UNENCTYPTED_KEY,keyData,kcv);

        if(kcv == null){
            return true;
        }
        // A KCV shorter than 4 bytes throws, even though the key has already been loaded by this
        // point.
        if(kcv.length < 4){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // Only the first 4 bytes are compared. An 8-byte KCV matches as long as its first 4 bytes
        // equal the first 4 bytes of the device reply.
        byte[] kcv_b = new byte[4];
        System.arraycopy(kcv,0,kcv_b,0,4);

        byte[] main_kcv = new byte[4];
        System.arraycopy(result,0,main_kcv,0,4);
        //检查主密钥反馈的kcv数据与要下载的主密钥的kcv数据是否一致
        if (Arrays.equals(main_kcv, kcv_b)) {
            return true;
        }
        return false;
    }

    /**
     *  密钥是否存在
     * @param keyType
     * @param keyidx
     * @return
     */
    public boolean isKeyExist(int keyType, int keyidx)  {
        // Any non-null KCV counts as present. An SDK or pin-pad exception is printed and reported
        // as absent, so device errors look the same as a missing key.
        try {
            byte[] kcv = calculateWKeyKCV((byte) keyidx, (byte) keyType);
            if(kcv != null){
                return true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        } catch (PINPADException e) {
            e.printStackTrace();
        }
        return false;
    }

    public byte[] touchScreenPinpad(byte mKeyIdx,int keysType,byte[] pinpad) throws SDKException, PINPADException {
       // keysType is narrowed to a byte before forwarding.
       return CmdPed.getInstance().touchScreenPinpad(mKeyIdx,(byte) keysType,pinpad);
    }

    /**
     * 接管触摸屏
     * @param pinpad
     * @param mode
     * @param onlyPINBlockFunc
     * @return
     * @throws SDKException
     */
    public boolean takeoverTouchScreen(byte[] pinpad, int mode, byte onlyPINBlockFunc) throws SDKException {
        // The leading 0 selects takeover; releaseTouchScreen sends 1 in the same position.
        return CmdPed.getInstance().switchTouchScreen((byte) 0, pinpad, (byte) mode, onlyPINBlockFunc);
    }

    /**
     * 释放触摸屏
     * @return
     * @throws SDKException
     */
    public boolean releaseTouchScreen() throws SDKException {
        // Releasing needs no layout, so it sends a null pinpad, mode 0 and -1 for
        // onlyPINBlockFunc.
        return CmdPed.getInstance().switchTouchScreen((byte) 1, null, (byte) 0, (byte) -1);
    }

    /**
     * 切换触摸屏中断
     * @param mode
     * @return
     * @throws SDKException
     */
    public boolean switchInterruptTouchScreen(int mode) throws SDKException {
        // The int mode is narrowed to a byte.
        return CmdPed.getInstance().switchInterruptTouchScreen((byte) mode);
    }

    /**
     * 获取触摸屏状态
     * @return
     * @throws SDKException
     */
    public byte[] getTouchScreenState() throws SDKException {
        // Forwards to CmdPed; the remote PIN service reads this through the callback stub below.
        return CmdPed.getInstance().getTouchScreenState();
    }

    /**
     * 绑定密码键盘服务并开始输PIN
     * @param mContext  上下文
     * @param mKeyIdx   PIN密钥索引
     * @param param     输PIN参数
     * @param callback  输PIN回调
     * @throws SDKException
     */
    public void startPinInput(Context mContext,int mKeyIdx,Bundle param,OperationPinListener callback) throws SDKException {

        // A null Bundle is rejected, because the defaults below are written into it.
        if (param == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        if (param != null) {
            // The caller's Bundle is changed in place. "encrypted" copies "isOnline" when that key
            // is present and is true otherwise, and "pinAlgMode" and "keysType" default to 0 only
            // when absent.
            if (param.containsKey("isOnline")) {
                param.putBoolean("encrypted", param.getBoolean("isOnline"));
            }else{
                param.putBoolean("encrypted",true);
            }
            if (!param.containsKey("pinAlgMode"))
                param.putInt("pinAlgMode", 0);
            if (!param.containsKey("keysType"))
                param.putInt("keysType", 0);
        }
        // These fields are read later on the service connection callback. A second call before the
        // service connects overwrites them, so the pending entry uses the newer values.
        this.context = mContext;
        this.mPinKeyIndex = mKeyIdx;
        this.param = param;
        this.listener = callback;

        // The explicit package restricts the bind to that one service app. BIND_AUTO_CREATE starts
        // the service if it is not running.
        Intent mIntent = new Intent(ACTION);
        mIntent.setPackage("com.evretec.pinservice");
        boolean bindRes = context.bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The bind result is only logged; the caller hears about the outcome only through the
        // listener once the service connects.
        Log.d("bindRes-----:"+bindRes);


    }

    /**
     * 取消输PIN操作
     * @throws RemoteException
     */
    public boolean cancelPinRequest() throws RemoteException {
        // Without a connected pin pad, for example before binding completes or after unBind, the
        // method returns false without a remote call.
        if(mPadinPad != null) {
            return mPadinPad.cancelPinRequest();
        }
        return false;
    }

    /**
     *
     * 判断当前版本是否支持新安全密码键盘
     * @return true-支持；false-不支持
     */
    @Deprecated
    public boolean isSupportSafePinPad(){
        String mpos_info = null;
        try {
            // Takes the text between the first "V" and the first " (" of the firmware version and
            // compares it as a number. For example, "V1.2 (b)" yields "1.2", and 1.2 >= 0.1 gives
            // true.
            String fwVersionStr = TerminalManager.getInstance().getDeviceInfo().getFirmwareVersion();
            int startIndex = fwVersionStr.indexOf("V");
            int endIndex = fwVersionStr.indexOf(" (");
            mpos_info = fwVersionStr.substring(startIndex + 1, endIndex);
            return Float.valueOf(mpos_info) >= 0.1;
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Set by startPinInput and used by doStartPinInputAfterConnected.
     */
    private int mPinKeyIndex;
    private Context context;
    private Bundle param;
    /**
     * Receives every callback of the current PIN entry, including the 0xff error raised when no
     * pin pad is available.
     */
    private OperationPinListener listener;

    /**
     * Non-null only between a successful onServiceConnected and the next unBind or disconnect;
     * cancelPinRequest depends on this.
     */
    private PinPad mPadinPad = null;

    /**
     * Guards unBind, so repeated calls unbind only once; unbindService would throw
     * IllegalArgumentException on a connection that is not bound.
     */
    private boolean isBinded = false;
    private DeviceServiceEngine engine;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears local state. The binding itself stays registered with the system, so
            // unBind still unbinds it later.
            isBinded = false;
            mPadinPad = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            engine = DeviceServiceEngine.Stub.asInterface(service);
            Log.e("TAG", "engine:" + engine);
            try {

                // A RemoteException here is logged and leaves mPadinPad null; without a pin pad the
                // listener gets an error.
                mPadinPad = engine.getPinPad();
            } catch (RemoteException e) {
                e.printStackTrace();
                mPadinPad = null;
            }
            Log.e("TAG", "mPadinPad:" + mPadinPad);
            // Set before the null check so that unBind in the failure branch really unbinds the
            // connection.
            isBinded = true;
            if (mPadinPad == null) {
                unBind();
                // 0xff is the code given to the listener when the service offered no pin pad.
                listener.onError(0xff);
                return;
            }
            doStartPinInputAfterConnected();
        }
    };

    /**
     * 服务建立成功后，开始输pin
     */
    private void doStartPinInputAfterConnected(){
        try {
            // The key index is narrowed to a byte. The first stub relays input events to the
            // caller's listener; the second lets the service drive the touch screen and PIN
            // encryption through this singleton.
            mPadinPad.inputOnlinePin((byte) mPinKeyIndex, param, new PinPadInputListener.Stub() {
                /**
                 * 当按键时回调该方法
                 * @param index			pin输入的位置或者个数
                 * @param data 			原始数据，数据头
                 * @throws RemoteException
                 */
                @Override
                public void onInput(int index, int data) throws RemoteException {
                    // Key presses are relayed without unbinding, because entry is still in
                    // progress.
                    listener.onInput(index, data);
                }

                /**
                 * 输pin出错
                 * @param errorCode		错误码
                 * @throws RemoteException
                 */
                @Override
                public void onError(int errorCode) throws RemoteException {
                    // Each terminal callback unbinds before notifying, so the listener may start a
                    // new entry at once.
                    unBind();
                    listener.onError(errorCode);
                }

                /**
                 * 密码键盘确认回调
                 * @param pinblock 		相应的pinblock密钥
                 * @param flag    是否加密
                 * @throws RemoteException
                 */
                @Override
                public void onConfirm(byte[] pinblock, boolean flag) throws RemoteException {
                    unBind();
                    listener.onConfirm(pinblock, flag);
                }

                /**
                 * 取消按键回调
                 * @throws RemoteException
                 */
                @Override
                public void onCancel() throws RemoteException {
                    unBind();
                    listener.onCancel();
                }

            }, new PinServiceListener.Stub() {

                /**
                 * 建立业务层接管触摸
                 * @param pinpad
                 * @param mode
                 * @param onlyPINBlockFunc
                 * @throws RemoteException
                 */
                @Override
                public boolean takeoverTouchScreen(byte[] pinpad, int mode, byte onlyPINBlockFunc) throws RemoteException {
                    try {
                        // SDK errors are printed and reported to the service as false.
                        return Ped.getInstance().takeoverTouchScreen(pinpad,mode,onlyPINBlockFunc);
                    } catch (SDKException e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                /**
                 * 释放业务层接管触摸
                 * @throws RemoteException
                 */
                @Override
                public boolean releaseTouchScreen() throws RemoteException {
                    try {
                        return Ped.getInstance().releaseTouchScreen();
                    } catch (SDKException e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public byte[] getTouchScreenState() throws RemoteException {
                    try {
                        return  Ped.getInstance().getTouchScreenState();
                    } catch (SDKException e) {
                        e.printStackTrace();
                    }
                    // On an SDK error the service receives null instead of an exception.
                    return null;
                }

                /**
                 * 返回加密的PIN Block
                 * @param keyIndex
                 * @param keysType
                 * @param panFlag
                 * @param pan
                 * @param pinInput
                 * @throws RemoteException
                 */
                @Override
                public String encryptPIN(int keyIndex, int keysType, int panFlag, byte[] pan, String pinInput) throws RemoteException {
                    String result =  null;
                    try {
                        // Uses the five-argument overload, which supplies a null IV and encryption
                        // type 1. Any SDK or pin-pad error returns null to the service.
                        result =  Ped.getInstance().encryptPIN(keyIndex, keysType, panFlag,pan, pinInput);
                    } catch (SDKException e) {
                        e.printStackTrace();
                    } catch (PINPADException e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            });
        } catch (RemoteException e) {
            // A failed start is only printed: the service stays bound and the listener gets no
            // callback.
            e.printStackTrace();
        }
    }

    /**
     * 解绑服务
     */
    public void unBind(){
        // A no-op unless a connection is bound. It clears mPadinPad so later cancel requests
        // return false.
        if(isBinded) {
            Log.e("tag","unBind-----");
            context.unbindService(serviceConnection);
            mPadinPad = null;
            isBinded = false;
        }
    }

}
