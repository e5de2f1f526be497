/*
 * Obtains a licence for one recognition library type and reports the outcome through AuthListener
 * as onSuccess or onError with a code. The flow first asks LicenseHelper whether the type is
 * already authorized. For QR codes with a licence file on disk, it next runs a local verification.
 * Otherwise it requests a licence file from a server, saves it and verifies it. The static
 * licensed flag set by checkAndAuthorize is later read by buildRequest. The enabled flag decides
 * whether the local checks are skipped, and the download work runs on a newly started thread
 * rather than the caller's.
 */
package com.evretec.smartposapi.authorization;

import android.content.Context;
import android.util.Base64;

import com.evretec.smartposapi.license.BarcodeCallback;
import com.evretec.smartposapi.license.LicenseHelper;
import com.evretec.smartposapi.license.LicenseManager;
import com.evretec.smartposapi.license.LicenseResultCallback;
import com.evretec.smartposapi.license.LicenseType;
import com.evretec.smartposapi.barcode.DecoderFactory;
import com.evretec.utils.FileUtils;
import com.evretec.utils.Log;
import com.evretec.utils.SHA256Util;
import com.evretec.utils.StringUtil;
import com.verifylicenselib.VerifyLicenseApi;

/**
 * 授权模块接口类
 *
 */
public class Authorizer {
    private static final String logTag = "RemoteAuthorization";
    /**
     * Result of the last LicenseHelper.isAuthorized call, shared by all types; when enabled is
     * false it keeps its earlier value, which buildRequest still reports.
     */
    private static boolean licensed;
    /**
     * True by default; setEnabled(false) makes checkAndAuthorize go straight to
     * downloadAuthorization without checking or verifying any local licence.
     */
    private static boolean enabled = true;

    /**
     * Dispatches by type; for any type not listed the default branch returns without calling the
     * listener at all.
     */
    public static void authorize(final Context context, final LicenseType type, final AuthListener listener) {
        switch (type) {
            case QRCODE:
                // The decoder factory must be initialised before the decoder presence checks here
                // and in buildRequest.
                DecoderFactory.getInstance().init(context);
                if (DecoderFactory.getInstance().hasSynoDecoder() || DecoderFactory.getInstance().hasCortexDecoder()) {
                    checkAndAuthorize(context, type, listener);
                } else {
                    if (listener != null) {
                        // Without either decoder the request fails at once with code A5 and
                        // nothing is downloaded.
                        listener.onError("A5", "不支持商业二维码库");
                    }
                }
                break;
            case ID_CARD:
            case PLATE:
            case FACE:
                checkAndAuthorize(context, type, listener);
                break;
            default:
                break;
        }
    }

    private static void checkAndAuthorize(final Context context, final LicenseType type, final AuthListener listener) {
        if (enabled) {
            // An authorized result ends the flow with onSuccess and no network call.
            licensed = LicenseHelper.isAuthorized(context, type);
            Log.d("startDownload", "activityResult =" + licensed);
        } else {
            downloadAuthorization(context, type, listener);
            return;
        }
        if (licensed) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            // A licence counts as present if a file exists at any one of the three candidate
            // paths.
            boolean licenseExist = false;
            if (FileUtils.isFileExists(LicenseManager.QRCODE_SD_PATH)
                    || FileUtils.isFileExists(LicenseManager.QRCODE_OEM_PATH)
                    || FileUtils.isFileExists(LicenseManager.getInstance().getQrCodePath(context))) {
                licenseExist = true;
            }
            // Only QRCODE gets a local verification; the other types download even when a file
            // exists.
            if (type == LicenseType.QRCODE && licenseExist) {
                LicenseHelper.verifyLicense(context, type, new LicenseResultCallback() {
                    @Override
                    public void onResult(int result) {
                        Log.i(logTag, "Authorization Result:" + result);
                        // Zero means the local file verified; any other result falls back to
                        // downloading a new one.
                        if (result == 0) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            downloadAuthorization(context, type, listener);
                        }
                    }
                });
            } else {
                downloadAuthorization(context, type, listener);
            }
        }
    }

    /**
     * The errorCode from initBarcode is not checked; a null decodeData is sent as an empty string.
     */
    private static void downloadAuthorization(final Context context, final LicenseType type, final AuthListener listener) {
        LicenseHelper.initBarcode(context, type, new BarcodeCallback() {
            @Override
            public void onResult(int errorCode, final String decodeData) {
                // A fresh thread is started for each callback so the network request and file
                // saving stay off the calling thread.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        String data = decodeData == null ? "" : decodeData;
                        DeviceInfo2 deviceInfo = buildRequest(data, context, type);
                        AuthDownloader.getInstance().requestAuthFile(deviceInfo, new AuthDownloader.AuthCallback() {
                            @Override
                            public void onResult(AuthResponse response) {
                                // Code "00" is the server's success; any other code is passed to
                                // the listener together with the server message.
                                if ("00".equals(response.getCode())) {
                                    if (response.getAuthFile() != null) {
                                        // A saved file is verified before success is reported: a
                                        // failed save gives A3, a failed verify gives A2 plus the
                                        // result, and a missing file gives A4.
                                        boolean result = LicenseManager.getInstance().saveLicenseFile(context, type, response.getAuthFile());
                                        if (result) {
                                            LicenseHelper.verifyLicense(context, type, new LicenseResultCallback() {
                                                @Override
                                                public void onResult(final int result) {
                                                    if (result == 0) {
                                                        if (listener != null) {
                                                            listener.onSuccess();
                                                        }
                                                    } else {
                                                        if (listener != null) {
                                                            listener.onError("A2", "授权文件校验失败:" + result);
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            if (listener != null) {
                                                listener.onError("A3", "授权文件写入失败");
                                            }
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onError("A4", "授权文件为空");
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onError(response.getCode(), response.getMsg());
                                    }
                                }
                            }
                        });
                    }
                };
                thread.start();
            }
        });
    }

    /**
     * Base64-encodes the decoded data as third-party device info and tags the library type as "1"
     * to "4". For QRCODE it adds the current licence's hash and supplier, and authfileValid "0"
     * when licensed or "1" otherwise.
     */
    private static DeviceInfo2 buildRequest(String deviceInfo, Context context, LicenseType type) {
        DeviceInfo2 request = DeviceInfo2.createDeviceInfo(context);
        request.setDeviceInfo3rd(StringUtil.byteToStr(Base64.encode(deviceInfo.getBytes(), Base64.DEFAULT)));
        if (type == LicenseType.QRCODE) {
            request.setLibType("1");
            String filePath = LicenseManager.getInstance().findLicensePath(context, type);
            applyLicenseTlv(request, filePath);
            request.setAuthfileValid(licensed ? "0" : "1");
        } else if (type == LicenseType.ID_CARD) {
            request.setLibType("2");
        } else if (type == LicenseType.FACE) {
            request.setLibType("3");
        } else if (type == LicenseType.PLATE) {
            request.setLibType("4");
        }
        // Capability is a bit sum: Cortex adds 1 and Syno adds 2, so with both present the field
        // becomes "3,1,1,1".
        int capbility = 0;
        if (DecoderFactory.getInstance().hasCortexDecoder()) {
            capbility += 1;
        }
        if (DecoderFactory.getInstance().hasSynoDecoder()) {
            capbility += 2;
        }
        request.setCapacity(capbility + ",1,1,1");
        return request;
    }

    /**
     * Reads two tagged elements from the licence file. The first is hashed with SHA-256, or left
     * as an empty string when absent. The second is parsed as a decimal supplier number,
     * defaulting to 1 when absent.
     */
    private static void applyLicenseTlv(DeviceInfo2 request, String filePath) {
        VerifyLicenseApi api = new VerifyLicenseApi();
        byte[] element = api.getAuthorizationTlvFileElement(filePath, 16748559);
        String licenseHash;
        if (element != null) {
            licenseHash = SHA256Util.getSHA256StrJava(element);
        } else {
            licenseHash = "";
        }
        request.setAuthfileHash(licenseHash);
        element = api.getAuthorizationTlvFileElement(filePath, 16748588);
        int supplier = 1;
        if (element != null) {
            supplier = Integer.valueOf(new String(element));
        }
        request.setAuthfileSupplier(supplier + "");
    }

    /**
     * Takes effect on the next checkAndAuthorize call.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
