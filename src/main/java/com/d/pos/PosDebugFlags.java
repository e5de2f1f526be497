/*
 * Flags read once from system properties when the class is initialized, so a later property change
 * is not seen by this process. debug_level defaults to 2, which turns both debugEnabled and
 * verboseEnabled on. ro.debuggable equal to 1 turns both on at any level. The four feature flags
 * default to false.
 */
package com.d.pos;

import android.os.SystemProperties;

public class PosDebugFlags {
    private static final int debugLevel = SystemProperties.getInt("persist.sys.pos.debug_level", 2);
    public static final boolean debugEnabled = (debugLevel > 0) || SystemProperties.getInt("ro.debuggable", 0) == 1;;
    public static final boolean verboseEnabled = (debugLevel > 1) || SystemProperties.getInt("ro.debuggable", 0) == 1;;

    public static final boolean multiListenersEnabled = SystemProperties.getBoolean("ro.pos.spt_multi_listeners", false);
    public static final boolean dectCardKeyInputSupported = SystemProperties.getBoolean("ro.pos.spt_dectcard_keyinput", false);
    public static final boolean printByBatLevelSupported = SystemProperties.getBoolean("ro.pos.spt_print_by_bat_level", false);
    public static final boolean printStepByKeySupported = SystemProperties.getBoolean("ro.pos.spt_print_step_by_key", false);
}
