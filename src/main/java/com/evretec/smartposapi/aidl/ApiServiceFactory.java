/*
 * Hands out one shared proxy to a remote point-of-sale service, after checking that the installed
 * service package is new enough for the requested feature. init must run first: it stores the
 * context used for the version lookup and starts binding through ServiceBinder. getSmartPosApi
 * then reads the package version, gates the feature by version thresholds, and reuses the cached
 * proxy or rebuilds it from ServiceBinder's binder when the connection has dropped.
 */
package com.evretec.smartposapi.aidl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.evretec.exception.SDKException;

public class ApiServiceFactory {
    private static ApiServiceFactory INSTANCE;

    private final String TAG = "ServieManager";

    private Context context;
    /**
     * Installed service version; below 1 means it has not been read yet or the package was not
     * found.
     */
    private int versionCode = -1;

    public static class Feature {
        public static final int I50_SCANNER = 1;
        public static final int SERIAL_PORT = 2;
        public static final int SILENT_INSTALL_UNINSTALL = 3;
        public static final int PRIV_DATA = 4;
        public static final int FINGER = 5;
        public static final int SET_GPIO = 6;
        public static final int MIFARE_DESFIRE = 7;
    }

    public ApiServiceFactory() {
    }

    public static final ApiServiceFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (ApiServiceFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ApiServiceFactory();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Minimum versions: the scanner needs 1; serial port, install/uninstall, private data and GPIO
     * need 3; DESFire needs 4. FINGER and any unknown value fall to default and return false, and
     * with versionCode -1 every feature fails. For example, version 3 with MIFARE_DESFIRE gives 3
     * >= 4, which is false.
     */
    private boolean isSupport(int feature) {
        switch (feature) {
            case Feature.I50_SCANNER:
                return versionCode >= 1 ? true : false;
            case Feature.SERIAL_PORT:
            case Feature.SILENT_INSTALL_UNINSTALL:
            case Feature.PRIV_DATA:
            case Feature.SET_GPIO:
                return versionCode >= 3 ? true : false;
            case Feature.MIFARE_DESFIRE:
                return versionCode >= 4 ? true : false;
            default:
                return false;
        }
    }

    private SmartPosApi mSmartPosApi;

    public void init(Context context) {
        this.context = context;
        ServiceBinder.getInstance().init(context);
    }

    public final SmartPosApi getSmartPosApi(int feature) throws Exception {

        // The version is cached only on success, so a NameNotFoundException leaves -1 and the next
        // call tries the lookup again.
        if (versionCode < 1) {
            try {
                versionCode = context.getPackageManager().getPackageInfo("com.welbera.smartposapi.welbera", 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage());
                versionCode = -1;
            }
        }

        if (!isSupport(feature)) {
            throw new Exception(SDKException.API_SERVICE_UNSUPPORT[0]);
        }

        // The proxy is rebuilt when none exists or the connection is gone; if getService throws or
        // returns null, any previously cached proxy stays in place.
        if (mSmartPosApi == null || !ServiceBinder.getInstance().isConnected()) {
            try {
                IBinder binder = ServiceBinder.getInstance().getService();
                if (binder != null) {
                    mSmartPosApi = SmartPosApi.Stub.asInterface(binder);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (mSmartPosApi == null) {
            throw new Exception(SDKException.API_SERVICE_DISCONNECTED[0]);
        }

        return mSmartPosApi;
    }

}
