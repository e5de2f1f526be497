/*
 * Verifies signed license files for four feature types and starts the barcode decoder for QR-code
 * licenses. findLicensePath chooses a file by looking under /oem, then the app's data directory,
 * then external storage. verifyLicenseData checks the file's signature against a built-in
 * certificate, then compares the type code, ROM string, model number and IMEI stored in it with
 * the device, and checks the current time against its start and end dates. A passing check caches
 * the period in shared preferences under a per-type key, and isAuthorized then trusts that cached
 * period instead of reading the file again. saveLicenseFile writes a Base64 license using the same
 * directory order.
 */
package com.evretec.smartposapi.license;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.evretec.smartposapi.barcode.DecoderFactory;
import com.evretec.smartposapi.device.TerminalMessage;
import com.evretec.utils.DateUtil;
import com.evretec.utils.FileUtils;
import com.evretec.utils.HexDump;
import com.evretec.utils.Log;
import com.evretec.utils.SPUtiils;
import com.verifylicenselib.VerifyLicenseApi;

import java.io.ByteArrayInputStream;
import java.io.File;

public class LicenseManager {
    /**
     * Created on the first getInstance call and kept for the life of the process; every other
     * field is static final, so the instance itself holds no state.
     */
    private static LicenseManager instance;

    public static LicenseManager getInstance() {
        if (instance == null)
            instance = new LicenseManager();
        return instance;
    }

    public static final String QRCODE_FILE_NAME = "QRCode_1.sgn";

    /**
     * Shared-preference keys, one per LicenseType as chosen by getPrefKey, under which a verified
     * license's "start,end" period is cached.
     */
    public static final String QRCODE_KEY = "KEY_LICENS_ACTIVITE_QRCODE";
    public static final String IDCARD_KEY = "KEY_LICENS_ACTIVITE_IDCARD";
    public static final String FACE_KEY = "KEY_LICENS_ACTIVITE_FACE";
    public static final String PLATE_KEY = "KEY_LICENS_ACTIVITE_PLATE";

    /**
     * A certificate as a hex string; each verifyLicenseData call converts it to bytes and passes
     * it to the signature check.
     */
    private static final String CERTIFICATE_HEX = "308202DC308201C4A0030201020202584F300D06092A864886F70D01010B05003027310B3009060355040313024341310B3009060355040A13024341310B300906035504061302434E301E170D3138303631343137343530375A170D3139303431343137343530375A3027310B3009060355040313024341310B3009060355040A13024341310B300906035504061302434E30820122300D06092A864886F70D01010105000382010F003082010A02820101008F37BF8E9F5845168202B785D9B62A16F610FFED4965C9367BB296CD944F379A9F25D999550CC8A36B12813776CD4C90F9726F6B86A0B4179C7DCADF1B9F52684575827056EBAE1775CEF458CB47F62C13952B116DFBDDC28A5D96C43A1C6E77851A491AA57D76920F55F8AE21648548EF02F24E62B2C75E815415810845DBB876A2352ACDBD7A86767513AE6A197C8F00E0161E97456C740ACA8C4A3AD184FD5EDD2D56B148835E9257BEA3D497DAE945202AB90A2C4C5D58443BB4C0AAA9AFB202860BB9AB47CD7FCCC1B52227F0B295518CAD956E103AAB6230ED57EBDA48A9AC797EDD9832FEA01069B051D04DD0A44F4E00373B0BE081B8F361E4393B370203010001A3123010300E0603551D0F0101FF040403020104300D06092A864886F70D01010B050003820101006FAD9C0574335B42D31D66D662C8CDA92862A1857ACE5B950520BE438C11F05386C0DFE0BDBA5F4E9A4C1692CE0AE79829124375FE51D1DA51E23D6A6C73DC737118A404A83ACC68B33D31AD798050EE33C7EF2A744941B1930594594FA60844E747E431BEC234F7CA68E4F653C67E548540AFC891D96203201AF24BC38511EB8B98E7E0F22358C9885D6D4BE76F18E914C929C18A31FD02EEE767D2D962557B71A57382C4D9D2A2D442E4C8AFACEF5070ADA0C13361BF2A0D96C8BAFF8A2C46DFC8E40D620A7C8B8AFBF73630AD8E65690967BEFD5B14322FF70ECE85CD6A0D112D909DA3048D8CBA34748A7B3916B3A8B7A0926EFE7A10CF0A99643CDA5484";
    private static final String TAG = "AuthorizationManager";
    /**
     * These are evaluated once, when the class loads, and equal what buildLicensePath yields with
     * the external-storage prefix.
     */
    public static final String QRCODE_SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"VerifoneSgn"+File.separator+"QRCode.sgn";
    public static final String IDCARD_SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"VerifoneSgn"+File.separator+"IdCard.sgn";
    public static final String FACE_SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"VerifoneSgn"+File.separator+"Face.sgn";
    public static final String PLATE_SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"VerifoneSgn"+File.separator+"Plate.sgn";

    /**
     * These use the same file names under /oem and match buildLicensePath with the prefix
     * File.separator + "oem".
     */
    public static final String QRCODE_OEM_PATH = File.separator+"oem"+File.separator+"VerifoneSgn"+File.separator+"QRCode.sgn";
    public static final String IDCARD_OEM_PATH = File.separator+"oem"+File.separator+"VerifoneSgn"+File.separator+"IdCard.sgn";
    public static final String FACE_OEM_PATH = File.separator+"oem"+File.separator+"VerifoneSgn"+File.separator+"Face.sgn";
    public static final String PLATE_OEM_PATH = File.separator+"oem"+File.separator+"VerifoneSgn"+File.separator+"Plate.sgn";

    public void startBarcode(Context ctx,LicenseType licenseType,BarcodeCallback callback) {
        // Only QRCODE touches the decoder: it is initialised and given the callback as its
        // listener, and results arrive later through it. The other types get onResult(0, "") at
        // once, on the calling thread.
        if (licenseType == LicenseType.QRCODE) {
            DecoderFactory.getInstance().init(ctx);
            DecoderFactory.getInstance().setListener(callback);
        } else if(licenseType ==LicenseType.ID_CARD){
            callback.onResult(0,"");
        }else{
            callback.onResult(0,"");
        }
    }

    /**
     * 检查license文件并启动
     */
    public void verifyAndStart(Context ctx, LicenseType licenseType, LicenseResultCallback resultCallback) {
        // A new api object is made on each call; the chosen path is used both for verification and
        // for the element reads below.
        VerifyLicenseApi api = new VerifyLicenseApi();
        String fileName = findLicensePath(ctx,licenseType);
        if (verifyLicenseData(ctx,licenseType, fileName, api)) {
            if (licenseType == LicenseType.QRCODE) {
                // Elements are read only after verification has passed; value goes to the decoder
                // as it is and may be null.
                byte[] value = api.getAuthorizationTlvFileElement(fileName, 0xff900f);
                byte[] type = api.getAuthorizationTlvFileElement(fileName, 0xff902c);
                // Defaults to 1 when the type element is absent or not a decimal integer. For
                // example, bytes "2" give 2, while "x" throws NumberFormatException, which is
                // caught and leaves 1.
                int qrcodeType = 1;
                if (type != null) {
                    try {
                        qrcodeType = Integer.valueOf(new String(type));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                DecoderFactory.getInstance().init(ctx);
                // For QR licenses, resultCallback is invoked by the decoder, not by this method.
                DecoderFactory.getInstance().decodeWithType(qrcodeType, fileName, value, resultCallback);
            } else if (licenseType == LicenseType.ID_CARD) {
                resultCallback.onResult(0);
            } else {
                resultCallback.onResult(0);
            }
        } else {
            // -9 covers both a bad signature and missing or mismatched fields, because
            // verifyLicenseData returns only one boolean.
            resultCallback.onResult(-9);//license 文件校验失败
        }
    }


    public boolean isAuthorized(Context ctx, LicenseType licenseType) {
        // start is used only for the elapsed-time log at the end.
        long start = System.currentTimeMillis();
        String fileName;
        String key;

        VerifyLicenseApi api = new VerifyLicenseApi();
        fileName = findLicensePath(ctx,licenseType);

        //二维码单独判断
        if(licenseType==LicenseType.QRCODE){
            // The QR type is read from the file before any verification. If the decoder does not
            // support that type, the method returns false without looking at the cache or checking
            // the file.
            byte[] type = api.getAuthorizationTlvFileElement(fileName, 0xff902c);
            int qrcodeType = 1;
            if (type != null) {
                try {
                    qrcodeType = Integer.valueOf(new String(type));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DecoderFactory.getInstance().init(ctx);
            if(!DecoderFactory.getInstance().isSupported(qrcodeType)){
                return false;
            }
        }

        key = getPrefKey(licenseType);

        // The cached value has the form "start,end", as written by verifyLicenseData. When it is
        // present, only the period is checked: type, device and signature are not rechecked and
        // the file is not opened.
        String param = (String) SPUtiils.getParam(ctx, key, "");
        if(!TextUtils.isEmpty(param)){
            String[] strs = param.split(",");
            return isWithinPeriod(strs[0],strs[1]);
        }
        //将 路径下的license文件进行第一次校验
        boolean license = verifyLicenseData(ctx,licenseType, fileName, api);
        Log.d("e", "time = " + (System.currentTimeMillis() - start));
        return license;
    }

    private String getPrefKey(LicenseType licenseType){
        String key="";
        // Each of the four constants has its own case.
        switch (licenseType){
            case FACE:
                key=FACE_KEY;
                break;
            case PLATE:
                key= PLATE_KEY;
                break;
            case QRCODE:
                key=QRCODE_KEY;
                break;
            case ID_CARD:
                key=IDCARD_KEY;
                break;
        }
        return key;
    }

    private boolean verifyLicenseData(Context ctx,LicenseType licenseType, String fileName, VerifyLicenseApi api) {
        // 如果文件校验失败
        int result = api.VerifyInterfaceAuthorizationDataEx(fileName,
                HexDump.hexStringToByteArray(CERTIFICATE_HEX));
        // A nonzero result from the signature check means failure, and no fields are read.
        if (result != 0) {
            return false;
        }

        byte[] b_type = api.getAuthorizationTlvFileElement(fileName, 0xff9020);
        byte[] b_rom = api.getAuthorizationTlvFileElement(fileName, 0xff9021);
        byte[] b_sn = api.getAuthorizationTlvFileElement(fileName, 0xff9002);
        byte[] b_imei = api.getAuthorizationTlvFileElement(fileName, 0xff9008);
        byte[] b_start = api.getAuthorizationTlvFileElement(fileName, 0xff9024);
        byte[] b_end = api.getAuthorizationTlvFileElement(fileName, 0xff9025);
        // If any one of the six elements is absent, the check fails.
        if (b_type == null || b_rom == null || b_sn == null || b_imei == null || b_start == null || b_end == null) {
            Log.i(TAG, "License file params has empty");
            return false;
        }

        TerminalMessage info = new TerminalMessage();
        String imei = info.getImei(ctx);
        // Build.DISPLAY must contain the license's ROM string somewhere. For example, a license
        // value "A1" matches the display "X_A1_01" but not "X_A2_01".
        String rom = Build.DISPLAY;
        String sn = info.getModel_num();

        String start = new String(b_start);
        String end = new String(b_end);

        // All five conditions must hold. The type is compared through the LicenseType code, e.g.
        // the file must hold "1" for QRCODE.
        if (licenseType.getCode().equals(new String(b_type))
                && rom.indexOf(new String(b_rom)) >= 0
                && sn.equals(new String(b_sn))
                && imei.equals(new String(b_imei))
                && isWithinPeriod(start, end)) {
            // The cache is written only on success; a failed check leaves any earlier cached
            // period in place, and isAuthorized keeps using it.
            SPUtiils.setParam(ctx,getPrefKey(licenseType),start+","+end);
            Log.i(TAG, "License file params verify Success");
            return true;
        } else {
            // The log shows the expected and actual value of every field, which shows which
            // comparison failed.
            Log.i(TAG, "License file params verify Failed type:" + licenseType.getCode() + "/" + new String(b_type)
                    + " romId:" + new String(b_rom) + "/" + rom
                    + " sn:" + new String(b_sn) + "/" + sn
                    + " imei:" + new String(b_imei) + "/" + imei
                    + " startTime:" + start
                    + " endTime:" + end
                    + " nowTime" + DateUtil.now()
                    + " exprite:" + isWithinPeriod(start, end));
        }
        return false;
    }


    /**
     * 判断当前时间是否在时间内
     * @param start 起始时间
     * @param end 结束时间
     */
    private boolean isWithinPeriod(String start, String end) {
        // Both strings are parsed by DateUtil, which decides the date format and whether the ends
        // count as inside the period.
        return DateUtil.between(DateUtil.str2Date(start), DateUtil.str2Date(end), DateUtil.now());
    }

    /**
     * This is the same path as the app-directory candidate that findLicensePath builds for QRCODE.
     */
    public String getQrCodePath(Context ctx){
        return "/data/data/" + ctx.getPackageName()+File.separator+"VerifoneSgn"+File.separator+"QRCode.sgn";
    }

    /**
     * 保存请求下来的base64 license数据
     */
    public boolean saveLicenseFile(Context ctx,LicenseType type, String file) {
        // The write is tried under /oem, then the app data directory, then external storage,
        // stopping at the first one that reports success. The Base64 text is decoded again for
        // each attempt, and the method returns false only if all three writes fail.
        String path = buildLicensePath(type,File.separator+"oem");
        boolean loadSuccess = FileUtils.writeFileFromIS
                (new File(path),
                        new ByteArrayInputStream(Base64.decode(file, Base64.DEFAULT)), false);
        Log.d("e", "loadSuccess  oem ="+loadSuccess);
        if (!loadSuccess) {
            path =buildLicensePath(type,"/data/data/" + ctx.getPackageName());
            loadSuccess = FileUtils.writeFileFromIS
                    (new File(path),
                            new ByteArrayInputStream(Base64.decode(file, Base64.DEFAULT)), false);
            Log.d("e", "loadSuccess  packageName ="+loadSuccess);
        }
        if (!loadSuccess) {
            path = buildLicensePath(type,Environment.getExternalStorageDirectory().getAbsolutePath());
            loadSuccess = FileUtils.writeFileFromIS
                    (new File(path),
                            new ByteArrayInputStream(Base64.decode(file, Base64.DEFAULT)), false);
            Log.d("e", "loadSuccess  sdcard="+loadSuccess);
        }

        return loadSuccess;
    }

    /**
     * Returns "" when licenseType matches none of the four constants, for example when it is null.
     */
    private String buildLicensePath(LicenseType licenseType,String prefix){
        String path = "";
        if (licenseType == LicenseType.QRCODE) {
            path = prefix+File.separator+"VerifoneSgn"+File.separator+"QRCode.sgn";
        } else if (licenseType == LicenseType.ID_CARD) {
            path =prefix+File.separator+"VerifoneSgn"+File.separator+"IdCard.sgn";
        } else if (licenseType == LicenseType.FACE) {
            path =prefix+File.separator+"VerifoneSgn"+File.separator+"Face.sgn";
        } else if (licenseType == LicenseType.PLATE) {
            path =prefix+File.separator+"VerifoneSgn"+File.separator+"Plate.sgn";
        }
        return path;
    }

    public String findLicensePath(Context ctx, LicenseType licenseType) {
        String path = "";
        String packageName = "/data/data/" + ctx.getPackageName();
        // External storage is the fallback and is returned even if no file exists there. /oem wins
        // over the app directory when both hold a file.
        path = buildLicensePath(licenseType,Environment.getExternalStorageDirectory().getAbsolutePath());
        if(FileUtils.isFileExists(buildLicensePath(licenseType,File.separator+"oem"))){
            path = buildLicensePath(licenseType,File.separator+"oem");
        }else if(FileUtils.isFileExists(buildLicensePath(licenseType,packageName))){
            path = buildLicensePath(licenseType,packageName);
        }
        return path;
    }

}
