package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.os.PowerManager;

import com.evretec.smartposapi.systemupdate.DevFactory;

import org.apache.log4j.Logger;

/**
 * Restarts the terminal once an update needs it.
 */
public class PowerManagerUtils {

    private static final Logger logger = Logger.getLogger(PowerManagerUtils.class);

    /**
     * Restarts through the power manager (the TMS client is a system app holding REBOOT); without
     * that permission, through the terminal's root shell.
     */
    public static void reboot(Context context) {
        // On success the call does not return; the null reason asks for a plain restart.
        try {
            ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
        } catch (SecurityException e) {
            logger.error("无重启权限，使用shell重启", e);
            // Only a missing permission falls back to the shell; other exceptions reach the
            // caller.
            DevFactory.getIBaseSysDev(context).reboot();
        }
    }
}
