/*
 * Manages key pairs, certificates and small settings for the terminal's secure key store, behind
 * one lazily created singleton that wraps SafetyCertification, SSLApi and K21PrivateKeyContainer
 * calls. Each key operation (generate, delete, CSR, encrypt, decrypt, key load) first turns the
 * caller's key ID into a generated alias through getPrivateKeyName. That alias is recorded in a
 * text file under ROOT_FILE_PATH, so repeated calls with one ID reach the same hardware key.
 * Certificates live as .pem files in one folder per certificate type. The inject methods write
 * them, getCertificate reads them back as PEM or DER, and checkCertStorageFile creates and opens
 * the folder before each access. A separate properties file holds key/value settings.
 */
package evretec.middleware.ssl;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.safetycerti.SafetyCertification;
import com.evretec.smartposapi.serialnumber.SerialNumberOperation;
import com.evretec.smartposapi.terminal.OperationResult;
import com.evretec.smartposapi.terminal.PbpvKeyPair;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import evretec.middleware.ssldriver.K21PrivateKeyContainer;
import com.evretec.utils.shell.ShellUtil;

public class HSM {

    /**
     * Log tag, the class's simple name, shared by all logging here.
     */
    private static final String TAG = HSM.class.getSimpleName();

    /**
     * The single instance handed out by getInstance, created on its first call.
     */
    private static HSM instance = null;
    /**
     * Context stored on the first getInstance call; isTampered uses it to look up the
     * "SoSDKService" system service.
     */
    private static Context mContext = null;
    /**
     * Base folder for the key alias map (key_pair_name.txt) and the properties file
     * (HsmProperty.p).
     */
    private static final String ROOT_FILE_PATH = "/data/yunsocsi";
    private static final String FILE_PEM = "/CERT_PEM/";
    /**
     * Per-type certificate folders below the root; checkCertStorageFile picks one from the
     * CERT_TYPE_* value.
     */
    private static final String FILE_PULIC_KEY = "/CERT_PEM/PUBLIC_KEY/";
    private static final String FILE_TERMINAL_OWNER = "/CERT_PEM/TERMINAL_OWNER/";
    private static final String FILE_APP_ROOT = "/CERT_PEM/APP_ROOT/";
    private static final String FILE_COMM_ROOT = "/CERT_PEM/COMM_ROOT/";
    /**
     * Extension added to every stored certificate file and removed again when names are listed or
     * matched; DER input is stored under it too, because writeCertData wraps it in PEM armor.
     */
    private static final String FILE_ = ".pem";

    /**
     * Format codes for inject and get. PEM bytes are stored and returned as they are, while DER is
     * converted to and from Base64 PEM armor.
     */
    public static final int CERT_FORMAT_PEM = 0;
    public static final int CERT_FORMAT_DER = 1;

    /**
     * Certificate type codes, each selecting a storage folder; deleteCertificate accepts only 2 to
     * 4, so terminal-owner certificates cannot be removed through it.
     */
    public static final int CERT_TYPE_TERMINAL_OWNER = 1;
    public static final int CERT_TYPE_PUBLIC_KEY = 2;
    public static final int CERT_TYPE_APP_ROOT = 3;
    public static final int CERT_TYPE_COMM_ROOT = 4;

    /**
     * Creates the instance and stores the given context on the first call only; contexts passed on
     * later calls are ignored.
     */
    public static HSM getInstance(Context mContext) {
        if (instance == null) {
            HSM.mContext = mContext;
            instance = new HSM();
        }
        return instance;
    }

    /******************************************************************
     *
     * 获取终端篡改状态
     *
     *****************************************************************/
    public boolean isTampered() throws SDKException {
        // The answer comes from the SoSDKService system service; the GPIO value read below only
        // goes to the log.
        Log.d(TAG, "isTampered()");
        int ret = 0;
        int value = TerminalManager.getInstance().getSafeGpioValue();
        Log.d(TAG, "security=" + value);
        SoSDKManager mSoSDKManager = (SoSDKManager) mContext
                .getSystemService("SoSDKService");
        try {
            return mSoSDKManager.getK21SecurityStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            // A RemoteException sets ret to 1, so a failed service call makes the method return
            // true, reporting the terminal as tampered.
            ret = 1;
        }
        return ret == 0 ? false : true;
    }

    public byte[] generateRandom(int length) throws SDKException {
        // A container built without a key name is enough for drawing random bytes, as
        // getPrivateKeyName also does when it makes a new alias.
        K21PrivateKeyContainer container = new K21PrivateKeyContainer(null);
        return container.getRandom(length);
    }

    /******************************************************************
     *
     * 生成公私钥对
     *
     * @param keyStoreId:终端密钥文件名
     * @param key_len:待生成密钥长度
     *
     * @return:
     *         -1:生成失败
     *         -2:SDK API error
     *          0:成功
     *
     *****************************************************************/
    public int generateKeyPair(String keyStoreId, int key_len)
            throws SDKException {
        // Returns 0 on success, -1 when the hardware refuses to create the pair, and -2 when the
        // SDK throws or UTF-8 encoding fails; a null ID or a negative length throws instead.
        Log.d(TAG, "generateKeyPair=" + keyStoreId + ", " + key_len);
        long start = System.currentTimeMillis();
        if (keyStoreId == null || key_len < 0) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int ret = -1;
        try {
            // Resolving the alias creates and records a new one when the ID has none yet, so later
            // calls with this ID find the key generated here.
            String realKeyName = getPrivateKeyName(keyStoreId);
            Log.i(TAG, "real key name=" + realKeyName);
            // The length arrives in bits and is passed in bytes by integer division: key_len 2048
            // becomes 256.
            if (SafetyCertification.getInstance().createKeyPair(
                    (byte) 2, (key_len / 8),
                    realKeyName.getBytes("UTF-8"))) {
                ret = 0;
            } else {
                Log.e(TAG, "生成公私钥对失败");
                // Returning here skips the timing log, which is written only on success.
                return -1;
            }
            Log.i(TAG, "use time=" + (System.currentTimeMillis() - start));
        } catch (SDKException e1) {
            ret = -2;
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            ret = -2;
            e.printStackTrace();
        }
        return ret;
    }

    /**************************************************************************
     *
     * 注入服务器公钥证书
     *
     * @param caName :
     *            CA名称
     *
     * @param certInfo
     *            CA证书
     * @param format
     *            证书格式
     *            0:PEM
     *            1:DER
     *
     * @return true:注入成功 false:注入失败
     *
     *************************************************************************/
    public boolean injectPublicKeyCertificate(String caName, String keyName,
            byte[] certInfo, int format) throws SDKException {
        // Rejects a null name or data and any format other than 0 or 1, then stores the
        // certificate in the PUBLIC_KEY folder; the file name comes from caName alone.
        Log.d(TAG, "injectPublicKeyCertificate=" + caName + ", " + keyName
                + ", " + certInfo + ", " + format);
        if (caName == null || keyName == null || certInfo == null
                || ((format != 0) && (format != 1))) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        return writeCertData(CERT_TYPE_PUBLIC_KEY, caName, keyName, certInfo,
                format);
    }

    /**************************************************************************
     *
     * 注入根证书，包括用户CA证书，通信CA证书
     *
     * @param type
     *            证书类型
     *            1:TERMINAL_OWNER
     *            3:APP_ROOT
     *            4:COMM_ROOT
     *
     * @param caName
     *            CA名称
     *
     * @param certInfo
     *            CA证书
     *
     * @param format
     *            证书格式
     *            0:PEM
     *            1:DER
     *
     * @return true:注入成功 false:注入失败
     *
     *************************************************************************/
    public boolean injectRootCertificate(int type, String caName,
            byte[] certInfo, int format) throws SDKException {
        // Only types 1, 3 and 4 are accepted here; type 2 goes through injectPublicKeyCertificate.
        Log.d(TAG, "injectRootCertificate=" + type + ", " + caName + ", "
                + certInfo + ", " + format);
        // Since && binds tighter than ||, this reads as: type is none of the three, or caName is
        // null, or certInfo is null, or format is neither PEM nor DER.
        if ((type != CERT_TYPE_TERMINAL_OWNER)
                && (type != CERT_TYPE_APP_ROOT)
                && (type != CERT_TYPE_COMM_ROOT) || caName == null
                || certInfo == null
                || ((format != CERT_FORMAT_PEM) && (format != CERT_FORMAT_DER))) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        return writeCertData(type, caName, null, certInfo, format);
    }

    /**
     * Writes data into <type folder>/<caName>.pem, replacing earlier content, and returns whether
     * the file ended up at least as long as the input. A name escaping the folder or any I/O
     * failure, including on close, gives false.
     */
    private boolean writeCertData(int type, String caName, String keyName,
            byte[] data, int format) {
        String fullPath = checkCertStorageFile(type);
        if (fullPath == null) {
            return false;
        }
        Log.d(TAG, "file path=" + fullPath);
        File mFile = certFileIn(fullPath, caName);
        if (mFile == null) {
            return false;
        }
        int len = 0;
        int dataLength = 0;
        FileOutputStream outputStream = null;
        try {
            // A newly created file gets mode 644 through a shell chmod, making it readable by all
            // users.
            if (!mFile.exists()) {
                mFile.createNewFile();
                ShellUtil.CommandResult result = ShellUtil.execCommand("chmod 644 " + mFile.getAbsolutePath() + "\nexit\n", false);
                Log.d(TAG, "successMsg:" + result.successMsg);
                Log.d(TAG, "errorMsg:" + result.errorMsg);
            }
            outputStream = new FileOutputStream(mFile);
            if (format == CERT_FORMAT_PEM) {
                outputStream.write(data);
                // FileOutputStream writes straight to the file, so its length already counts the
                // bytes just written.
                len = (int) mFile.length();
            } else {
                // DER input is armored as PEM: header, Base64 body, footer; flag 0 is
                // Base64.DEFAULT, which wraps lines and ends with a newline.
                String certBegin = "-----BEGIN CERTIFICATE-----\n";
                String certEnd = "\n-----END CERTIFICATE-----";
                outputStream.write(certBegin.getBytes());
                String base64Info = Base64.encodeToString(data, 0);
                outputStream.write(base64Info.getBytes());
                outputStream.write(certEnd.getBytes());
                // len counts the Base64 body plus its line breaks. 900 DER bytes give 1200 Base64
                // characters and some newlines, which is above the 900 compared against at the
                // end.
                len = (int) mFile.length() - certBegin.getBytes().length
                        - certEnd.getBytes().length;
            }
            dataLength = data.length;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // For PEM the file length equals data.length once the whole buffer is written, so success
        // means all of it reached the file.
        return len >= dataLength;
    }

    private File certFileIn(String folder, String caName) {
        // The trailing separator added to base keeps a sibling folder with the same prefix from
        // passing the check below.
        File file = new File(folder + "/" + caName + FILE_);
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            // A caName such as "../x" resolves outside the folder, so null is returned and callers
            // report failure.
            if (!file.getCanonicalPath().startsWith(base)) {
                Log.e(TAG, "cert name out of folder: " + caName);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**************************************************************************
     *
     * 读取指定类型、指定证书名称的证书
     *
     * @param type
     *            证书类型
     *            1:TERMINAL_OWNER
     *            2:PUBLIC_KEY
     *            3:APP_ROOT
     *            4:COMM_ROOT
     *
     * @param caName
     *            证书名称
     *
     * @param format
     *            读取证书类型
     *            0:PEM
     *            1:DER
     *
     * @return: 证书
     *            不存在时返回null
     *
     *************************************************************************/
    public byte[] getCertificate(int type, String caName, int format)
            throws SDKException {
        // Looks in the type's folder for a file whose name without .pem equals caName. It returns
        // the bytes as stored for PEM, or with the armor removed and Base64 decoded for DER. Null
        // comes back when nothing matches or reading fails.
        Log.d(TAG, "getCertificate=" + type + ", " + caName + ", " + format);
        // Same grouping as injectRootCertificate: the four type tests are joined by &&, and that
        // group is ORed with the caName and format checks.
        if ((type != CERT_TYPE_TERMINAL_OWNER)
                && (type != CERT_TYPE_APP_ROOT)
                && (type != CERT_TYPE_COMM_ROOT)
                && (type != CERT_TYPE_PUBLIC_KEY) || caName == null
                || ((format != 0) && (format != 1))) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        File file = null;
        String fullPath = checkCertStorageFile(type);
        if (fullPath == null) {
            return null;
        }
        File p = new File(fullPath);
        Log.d(TAG, "file path = " + p.getAbsolutePath());
        for (File mFile : p.listFiles()) {
            Log.i(TAG, "file name=" + mFile.getName());
            // replace removes every ".pem" in the name, not only a trailing one; the first match
            // ends the search.
            if (mFile.getName().replace(FILE_, "").equals(caName)) {
                file = mFile;
                break;
            }
        }
        if (file == null) {
            return null;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int len = (int) file.length();
            byte[] data = new byte[len];
            // One read call fills the buffer sized from the file length.
            inputStream.read(data, 0, len);
            if (format == CERT_FORMAT_PEM) {
                Log.i(TAG, "get " + caName + FILE_ + "=\n"
                        + StringUtil.byteToStr(data));
                return data;
            } else {
                String str = StringUtil.byteToStr(data);
                String certBegin = "-----BEGIN CERTIFICATE-----\n";
                String certEnd = "\n-----END CERTIFICATE-----";
                // Removing the exact header and footer that writeCertData adds leaves the Base64
                // body, line breaks included, for Base64.decode.
                str = str.replace(certBegin, "");
                str = str.replace(certEnd, "");
                data = Base64.decode(str, 0);
                Log.i(TAG, "get " + caName + ".der=\n"
                        + StringUtil.byte2HexStr(data));
                return data;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Maps a type code to its folder under the root, creating it if missing, and returns the
     * absolute path. Any code other than 1, 2 or 3 falls to COMM_ROOT; callers validate the type
     * first.
     */
    private String checkCertStorageFile(int type) {
        File mFile = null;
        String rootPath = String.format("/data/yunsocsi/");
        Log.i(TAG, "file path=" + rootPath);
        if (type == CERT_TYPE_PUBLIC_KEY) {
            mFile = new File(rootPath + FILE_PULIC_KEY);
        } else if (type == CERT_TYPE_TERMINAL_OWNER) {
            mFile = new File(rootPath + FILE_TERMINAL_OWNER);
        } else if (type == CERT_TYPE_APP_ROOT) {
            mFile = new File(rootPath + FILE_APP_ROOT);
        } else {
            mFile = new File(rootPath + FILE_COMM_ROOT);
        }
        if (!mFile.exists()) {
            // mkdirs also creates the CERT_PEM parent on first use.
            mFile.mkdirs();
        }
        // The shared CERT_PEM folder and the type folder both get mode 755 on every call, so all
        // users can list and enter them.
        ShellUtil.CommandResult result = ShellUtil.execCommand("chmod 755 " + "/data/yunsocsi/CERT_PEM/" + "\nexit\n", false);
        Log.d(TAG, "successMsg:" + result.successMsg);
        Log.d(TAG, "errorMsg:" + result.errorMsg);
        result = ShellUtil.execCommand("chmod 755 " + mFile.getAbsolutePath() + "\nexit\n", false);
        return mFile.getAbsolutePath();
    }

    /**************************************************************************
     *
     * 删除指定类型、指定名称的证书
     *
     * @param type
     *            证书类型
     *            2:PUBLIC_KEY
     *            3:APP_ROOT
     *            4:COMM_ROOT
     *
     * @param caName
     *            证书名称
     *
     * @return:
     *            true:成功
     *            false:失败
     *
     *************************************************************************/
    public boolean deleteCertificate(int type, String caName)
            throws SDKException {
        // Deletes <type folder>/<caName>.pem and returns what File.delete reports. A missing file
        // or a name that escapes the folder gives false, and type 1 throws.
        Log.d(TAG, "deleteCertificate=" + type + ", " + caName);
        if ((type != CERT_TYPE_APP_ROOT) && (type != CERT_TYPE_COMM_ROOT)
                && (type != CERT_TYPE_PUBLIC_KEY) || caName == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        String fullPath = checkCertStorageFile(type);
        Log.d(TAG, "file path = " + fullPath + "/" + caName + FILE_);
        File file = certFileIn(fullPath, caName);
        if (file == null || !file.exists()) {
            return false;
        }
        return file.delete();
    }

    /**************************************************************************
     *
     * 查询指定类型的证书
     *
     * @param type
     *            证书类型
     *            1:TERMINAL_OWNER
     *            2:PUBLIC_KEY
     *            3:APP_ROOT
     *            4:COMM_ROOT
     *
     * @return certNames:所有证书名称列表
     *         空:证书不存在
     *
     *************************************************************************/
    public String[] queryCertificates(int type) throws SDKException {
        // Returns each file name in the type's folder with .pem removed; an empty folder gives an
        // empty array.
        Log.d(TAG, "queryCertificates=" + type);
        if ((type != CERT_TYPE_TERMINAL_OWNER)
                && (type != CERT_TYPE_APP_ROOT)
                && (type != CERT_TYPE_COMM_ROOT) && (type != CERT_TYPE_PUBLIC_KEY)) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        String fullpath = checkCertStorageFile(type);
        File p = new File(fullpath);
        // checkCertStorageFile has just created the folder if it was absent, so list reads an
        // existing directory.
        String[] certNames = p.list();
        for (int i = 0; i < certNames.length; i++) {
            certNames[i] = certNames[i].replace(FILE_, "");
            Log.i(TAG, "cert name = " + certNames[i]);
        }
        return certNames;
    }

    /**************************************************************************
     *
     * 删除指定密钥对
     *
     * @param keyStoreId
     *            密钥对ID
     *
     * @return:
     *            true:成功
     *            false:不存在或出错
     *
     *************************************************************************/
    public boolean deleteKeyPair(String keyStoreId) throws SDKException {
        // Returns the hardware's answer for deleting the key under the ID's alias; if UTF-8
        // encoding fails it throws TERMINAL_CMD_RSP_CODE_ERR_OTHER rather than returning.
        if (keyStoreId == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        try {
            // An ID with no recorded alias gets a new one here, so a line is added to the alias
            // file even when no key existed.
            String realKeyName = getPrivateKeyName(keyStoreId);
            Log.i(TAG, "real key name=" + realKeyName);
            return SafetyCertification.getInstance().deletePrivateKey(
                    realKeyName.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        throw new SDKException(
                SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
    }

    /**************************************************************************
     *
     * 使用密钥对中公钥和dn生成CSR请求
     *
     * @param keyStoreId: 密钥对ID
     *
     * @return: CSR请求数据
     *
     *************************************************************************/
    public byte[] generateCSR(String keyStoreId) throws SDKException {
        // Reads the public modulus and exponent of the ID's key pair from the hardware. It passes
        // them, a fixed subject DN and a container bound to the alias to SSLApi.createReq. Returns
        // the request bytes, or null when encoding fails or no request is produced.
        Log.d(TAG, "generateCSR=" + keyStoreId);
        if (keyStoreId == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        K21PrivateKeyContainer container = null;
        String INFO_SUBJECT_DN = null;
        String real_keyName = this.getPrivateKeyName(keyStoreId);
        Log.i(TAG, "real key name=" + real_keyName);
        PbpvKeyPair keyPair = null;
        try {
            keyPair = SafetyCertification.getInstance().getKeyPair((byte) 2, real_keyName.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        container = new K21PrivateKeyContainer(real_keyName);
        INFO_SUBJECT_DN = "CN=EVRETEC CA,O=EVRETEC,C=CN";
        X509RSACsrParam csrParam = new X509RSACsrParam(
                keyPair.getPublicKey(), keyPair.getPublicKeyExponent(),
                6, INFO_SUBJECT_DN, container);
        byte[] req = SSLApi.getInstance().createReq(csrParam);
        if (req != null) {
            Log.i(TAG, new String(req));
            return req;
        } else {
            Log.e(TAG, "create req null");
            return null;
        }
    }

    /**************************************************************************
     *
     * 使用keyStoreId所表示私钥对plain进行加密运算
     *
     * @param keyStoreId:
     *            密钥对ID
     *
     * @param plain:
     *            待加密数据
     *
     * @return: cipher:加密后数据
     *
     *************************************************************************/
    public byte[] encrypt(String keyStoreId, byte[] plain) throws SDKException {
        // Pads plain into a 256-byte block and runs a private-key operation on it under the ID's
        // alias, returning the hardware's output, or null when there is none.
        Log.d(TAG, "encrypt=" + keyStoreId + ", " + StringUtil.byte2HexStr(plain));
        if (keyStoreId == null || plain == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        K21PrivateKeyContainer container = null;
        byte[] cipher = null;
        String realKey_name = null;
        OperationResult result = null;
        realKey_name = this.getPrivateKeyName(keyStoreId);
        Log.i(TAG, "real key name=" + realKey_name);
        container = new K21PrivateKeyContainer(realKey_name);
        byte[] tmp = packetPKCS1Data(plain);
        try {
            result = SafetyCertification.getInstance().privateKeyOperation(
                    (byte) 2, (byte) 1, realKey_name.getBytes("GBK"),
                    tmp);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A null result, which also follows an encoding failure above, ends in null.
        if (result != null && result.getData() != null) {
            cipher = result.getData();
            Log.i(TAG, "cipher result=" + StringUtil.byte2HexStr(cipher));
            return cipher;
        } else {
            Log.e(TAG, "encrypt failed");
            return null;
        }
    }

    /**
     * Builds 00 01, then FF bytes, then 00, then plain, for 256 bytes, the size of a 2048-bit
     * modulus: 2 + (253 - n) + 1 + n = 256. A 36-byte plain gets 217 FF bytes. Plain must be at
     * most 253 bytes, since a longer one writes past index 255.
     */
    private byte[] packetPKCS1Data(byte[] plain) {
        Log.d(TAG, "packetPKCS1Data(" + StringUtil.byte2HexStr(plain) + ")");
        byte[] tmp = new byte[256];
        tmp[0] = 0x00;
        tmp[1] = 0x01;
        // 00 01 FF..FF 00 plain, 256 bytes in total
        int pos = 2;
        for (int k = 0; k < 253 - plain.length; k++) {
            tmp[pos++] = (byte) 0xFF;
        }
        tmp[pos++] = 0x00;
        for (int j = 0; j < plain.length; j++) {
            tmp[pos++] = plain[j];
        }
        Log.i(TAG, "packet data=" + StringUtil.byte2HexStr(tmp));
        return tmp;
    }

    /**************************************************************************
     *
     * 使用指定id对密钥对进行解密操作
     *
     * @param keyStoreId:
     *            密钥对ID
     *
     * @param cipher:
     *            密文
     * @return plain:
     *            明文
     *
     *************************************************************************/
    public byte[] decrypt(String keyStoreId, byte[] cipher)
            throws SDKException {
        // Hands the ciphertext to SSLApi.privateKeyDecrypt with a container bound to the ID's
        // alias and returns the plaintext, or null when that call yields none.
        Log.d(TAG, "decrypt=" + keyStoreId + ", " + StringUtil.byte2HexStr(cipher));
        if (keyStoreId == null || cipher == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        K21PrivateKeyContainer container = null;
        byte[] plain = null;
        String realKey_name = null;
        realKey_name = this.getPrivateKeyName(keyStoreId);
        Log.i(TAG, "real key name=" + realKey_name);
        container = new K21PrivateKeyContainer(realKey_name);
        plain = SSLApi.getInstance().privateKeyDecrypt(container, cipher);
        if (plain != null) {
            Log.i(TAG, "the plain=" + StringUtil.byte2HexStr(plain));
            return plain;
        } else {
            Log.e(TAG, "decrypt failed");
            return null;
        }
    }

    /**
     * Delegates to SerialNumberOperation.getEncryptedSn with both key indexes and the data,
     * returning its result and letting its exceptions through.
     */
    public byte[] getEncryptedUniqueCode(byte PIN_keyid, byte MAC_keyid,
            byte[] data) throws Exception {
        return SerialNumberOperation.getInstance().getEncryptedSn(PIN_keyid,
                MAC_keyid, data);
    }

    /**
     * Maps a caller key ID to a hardware alias through key_pair_name.txt, one "id-alias" line per
     * mapping, creating the file on first use. One matching line gives its alias. No match appends
     * and returns "K_" plus the hex of 3 random bytes, and two or more matches return "" as a
     * conflict.
     */
    public static String getPrivateKeyName(String key) {
        Log.d(TAG, "getPrivateKeyName=" + key);
        File f = new File(ROOT_FILE_PATH + "/" + "key_pair_name.txt");
        String otherName = "";
        if (!f.exists()) {
            try {
                Log.i(TAG, "create the new file");
                f.createNewFile();
                // chmod 644 makes the alias file readable by every user.
                ShellUtil.execCommand("chmod 644 " + f.getAbsolutePath() + " \nexit\n", false);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "rw");
            String temp = null;
            List<String> mList = new ArrayList<String>();
            while (true) {
                temp = raf.readLine();
                if (temp == null) {
                    break;
                }
                // The regex splits only at the last hyphen, so IDs may contain hyphens:
                // "pay-key-K_ABC" gives "pay-key" and "K_ABC". A line with no hyphen yields one
                // part and is skipped.
                String[] tempList = temp.split("-(?=[^-]*$)");
                if (tempList != null && tempList.length == 2 && key.equals(tempList[0])) {
                    Log.d(TAG, "add the right key=" + tempList[0] + ", "
                            + tempList[1]);
                    mList.add(tempList[1]);
                }
            }
            if (mList.size() == 0) {
                byte[] random = new K21PrivateKeyContainer(null).getRandom(3);
                otherName = "K_" + StringUtil.byte2HexStr(random);
                temp = key + "-" + otherName;
                try {
                    raf = new RandomAccessFile(f, "rw");
                    // Seeking to the end appends the new record after the last line instead of
                    // overwriting it.
                    raf.seek(raf.length());
                    raf.write((temp + "\n").getBytes());
                    raf.close();
                    raf = null;
                    Log.d(TAG, "create new key name");
                } catch (IOException e) {
                    e.printStackTrace();
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // A failed append returns "", the same value as an alias conflict.
                    return "";
                }
            } else if (mList.size() == 1) {
                Log.d(TAG, "get the key name=" + mList.get(0));
                otherName = mList.get(0);
            } else {
                Log.e(TAG, "公私钥别名冲突");
                raf.close();
                return "";
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An I/O error while reading leaves otherName as "", so callers get an empty alias.
        return otherName;
    }

    /**
     * Resolves the ID's alias and loads the given RSA CRT private key under it through
     * SafetyCertification, returning that call's status code.
     */
    public int loadRsaPrivateCrtKey(String keyStoreId,
            RSAPrivateCrtKeySpec mPrivateKeySpec) throws SDKException,
            UnsupportedEncodingException {
        String realKey_name = this.getPrivateKeyName(keyStoreId);
        return SafetyCertification.getInstance().loadRsaPrivateCrtKey(
                realKey_name.getBytes("GBK"), mPrivateKeySpec);
    }

    /**
     * Reads the whole property set, sets one key and rewrites the file; if the file is missing and
     * cannot be created, nothing is stored.
     */
    public static void setProperty(String key, String value) {
        File file = new File(ROOT_FILE_PATH + "/" + "HsmProperty.p");
        Properties mProperties = getProperties();
        FileOutputStream outputStream = null;
        try {
            if (!file.exists()) {
                if (file.createNewFile()) {
                    ShellUtil.CommandResult result = ShellUtil.execCommand("chmod 644 " + file.getAbsolutePath() + "\nexit\n", false);
                    Log.d(TAG, "successMsg:" + result.successMsg);
                    Log.d(TAG, "errorMsg:" + result.errorMsg);
                } else {
                    return;
                }
            }
            // append false truncates the file. That is why all existing properties were loaded
            // first and are written again along with the new value.
            outputStream = new FileOutputStream(file, false);
            mProperties.setProperty(key, value);
            mProperties.store(outputStream, "The New properties file");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads HsmProperty.p into a fresh Properties object, returning it empty when the file does
     * not exist; read errors are logged and keep whatever was loaded.
     */
    private static Properties getProperties() {
        File file = new File(ROOT_FILE_PATH + "/" + "HsmProperty.p");
        Properties mProperties = new Properties();
        if (!file.exists()) {
            return mProperties;
        }
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            mProperties.load(inputStream);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mProperties;
    }

    /**
     * Gives the stored value for key, or null when the key or the file is absent.
     */
    public static String getProperty(String key) {
        Properties mProperties = getProperties();
        return mProperties.getProperty(key);
    }

    /**
     * Reports a fixed 20 * 1024 = 20480, whatever the actual storage.
     */
    public long getFreeSpace() throws SDKException {
        return 20 * 1024;
    }

}
