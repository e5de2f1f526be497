package com.evretec.smartposapi.apiservice.tms;

import com.evretec.command.appinfo.AppInfoLister;

/**
 * Helper for listing TMS applications.
 */
public class PrivdataHelper {

    /**
     * Eagerly created, so getInstance never returns null.
     */
    private static final PrivdataHelper INSTANCE = new PrivdataHelper();

    public static PrivdataHelper getInstance() {
        return INSTANCE;
    }

    private PrivdataHelper() {
    }

    /**
     * list all apps.
     * @return element includes name, version name, package name,
     * version code and path.
     */
    public TmsAppInfo[] getApps() {
        // Each element carries name, version name, package name, version code and path.
        return AppInfoLister.getInstance().listApps();
    }

    //success
    public static int RESULT_OK = 0x00;
    //failed
    public static int RESULT_FAIL = 0x01;
    //application is not exist
    public static int APP_NOT_EXIST = 0x02;
    //application exist partition
    public static int APP_EXIST_PARTITION = 0x03;
}
