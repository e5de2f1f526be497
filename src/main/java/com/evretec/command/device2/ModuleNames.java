/*
 * Maps numeric module ids to display names for two hardware variants, using SparseArray tables
 * filled in static initializers.
 */
package com.evretec.command.device2;

import android.util.SparseArray;

/**
 *  硬件模块名称类
 */
public class ModuleNames
{
    /**
     * A get on an id not in the table returns null, which callers pass on as having no module
     * name.
     */
    static final SparseArray<String> MODULE_NAMES_I80 =
            new SparseArray<String>();
    static
    {
        MODULE_NAMES_I80.put(0x01, "i80-IFM V1.1");
        MODULE_NAMES_I80.put(0x02, "i80-IFM-HW V1.1");
        MODULE_NAMES_I80.put(0x03, "i80-IFM-SW V1.1");
        MODULE_NAMES_I80.put(0x04, "i80-RFID V1.1");
        MODULE_NAMES_I80.put(0x05, "i80-RFID-HW V1.1");
        MODULE_NAMES_I80.put(0x06, "i80-RFID-SW V1.1");
        MODULE_NAMES_I80.put(0x07, "SYD-CL-UPI 0.0.1.0");
    }
    
    /**
     * Uses the same names for ids 1 to 3 as the I80 table, has its own names for 4 to 6, and has
     * no entry for 7, so id 7 resolves to null.
     */
    static final SparseArray<String> MODULE_NAMES_I50 =
            new SparseArray<String>();
    static
    {
        MODULE_NAMES_I50.put(0x01, "i80-IFM V1.1");
        MODULE_NAMES_I50.put(0x02, "i80-IFM-HW V1.1");
        MODULE_NAMES_I50.put(0x03, "i80-IFM-SW V1.1");
        MODULE_NAMES_I50.put(0x04, "i50-RFID V1.0");
        MODULE_NAMES_I50.put(0x05, "i50-RFID-HW V1.0");
        MODULE_NAMES_I50.put(0x06, "i50-RFID-SW V1.0");
    }
    
    public static final int VERSION = 2;
    
    public static final String VERSION_NAME = "V2.2.2";
}
