package com.evretec.smartposapi.systemupdate;

import android.content.Context;

/**
 * Gives the terminal's system operations (IBaseSysDev). Every supported terminal has the same
 * ones, so one BaseSysDevImpl serves the process; it keeps the serial number once read.
 */
public class DevFactory {

    private static IBaseSysDev baseSysDev;

    /**
     * synchronized, so concurrent first calls create only one instance; context is not used.
     */
    public static synchronized IBaseSysDev getIBaseSysDev(Context context) {
        if (baseSysDev == null) {
            baseSysDev = new BaseSysDevImpl();
        }
        return baseSysDev;
    }
}
