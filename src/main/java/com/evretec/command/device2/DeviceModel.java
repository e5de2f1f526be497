/*
 * Identifies the hardware model by comparing a name, ignoring case, against Build.MODEL or the
 * evretec.model property, and separately against a security model property. Each property value is
 * kept in a static field after it is first read as non-empty, so later calls skip the lookup.
 */
package com.evretec.command.device2;

import android.os.Build;
import android.os.SystemProperties;

/**
 * 用于判断硬件型号
 */
public class DeviceModel
{

    /**
     * Holds the evretec.model value; it is read again on each call while it is null or empty.
     */
    private static String cachedModel;

    public static final String MODEL_X990 = "X990";

    public static final String MODEL_X950 = "X950";
    
    public static final String MODEL_P990_XD = "P990-XD";

    public static final String MODEL_S300 = "S300";

    public static final String MODEL_A9 = "A9";
    
    public static final String MODEL_M60 = "M60";
    
    public static final String MODEL_HI96 = "HI96";
    
    public static final String MODEL_X970 = "X970";
    
    public static final String MODEL_MH1902 = "MH1902";

    public static final String MODEL_K21 = "K21";
    
    public static final String MODEL_I50 = "i50";
    
    public static final String MODEL_I80 = "i80";
    
    public static final String MODEL_ZW_DT200 = "ZW-DT200";

    public static final String MODEL_ZW_WT200 = "ZW-WT200";

    private DeviceModel()
    {
    }

    /**
     * Build.MODEL is compared first; the evretec.model property is only read when that fails.
     */
    public static boolean matchesModel(String m)
    {
        if (Build.MODEL.equalsIgnoreCase(m)) return true;
        try
        {
            if (cachedModel == null || cachedModel.length() < 1)
            {
                cachedModel = SystemProperties.get("evretec.model");
            }
            return m.equalsIgnoreCase(cachedModel);
        }
        catch (Exception e)
        {
        }
        // Reached only when reading the property or the comparison threw, for example on a null
        // argument; the error is swallowed and counts as no match.
        return false;
    }

    /**
     * Once set to a non-empty value it is never read again, so a later property change is not
     * seen.
     */
    public static String securityModel;
    
    public static boolean matchesSecurityModel(String m)
    {
        // When persist.sys.evretec.secmodel is unset, the default K21 is cached, so later calls
        // match K21.
        if (securityModel == null || securityModel.length() <= 0)
        {
            securityModel = SystemProperties.get("persist.sys.evretec.secmodel", MODEL_K21);
        }
        return m.equalsIgnoreCase(securityModel);
    }
    
}
