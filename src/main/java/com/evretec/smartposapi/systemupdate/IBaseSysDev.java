package com.evretec.smartposapi.systemupdate;

import android.content.Context;

/**
 * The terminal's system operations the TMS client needs: its identity, reboot and silent APK
 * install.
 */
public interface IBaseSysDev {

    /** The terminal serial number (read from the K21). */
    String getTmSerialNum(Context context);

    /** The terminal's binding number the TMS knows it by. */
    String getBandNum();

    /**
     * Asks the terminal to restart; the result tells whether the request went through.
     */
    boolean reboot();

    /** Installs the APK at apkPath without asking the user; true when it was installed. */
    boolean installApk(Context context, String apkPath);
}
