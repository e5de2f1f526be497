/*
 * Static entry points that forward each call unchanged to the single LicenseManager instance, so
 * callers never hold that instance themselves.
 */
package com.evretec.smartposapi.license;

import android.content.Context;

public class LicenseHelper {

    /**
     * 检查license文件并启动
     */
    public static void verifyLicense(Context ctx,LicenseType licenseType,LicenseResultCallback resultCallback){
        LicenseManager.getInstance().verifyAndStart(ctx,licenseType,resultCallback);
    }

    /**
     * 判断是否授权
     */
    public static boolean isAuthorized(Context ctx,LicenseType licenseType){
        return LicenseManager.getInstance().isAuthorized(ctx,licenseType);
    }

    /**
     * Registers or answers the barcode callback without checking any license file.
     */
    public static void initBarcode(Context ctx,LicenseType licenseType,BarcodeCallback callback){
        LicenseManager.getInstance().startBarcode(ctx,licenseType,callback);
    }
}
