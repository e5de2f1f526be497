package com.evretec.smartposapi.device.usagerecord;

/**
 * Read-only view of the card reader and printer usage counters kept by UsageRecordManager.
 */
public class UsageRecord {

    /** Magnetic stripe reads, counter "MagCardOptCounts". */
    public static int getMagCardOptCounts() {
        // Counters are stored as doubles. The cast drops any fraction, and values beyond int range
        // clamp to Integer.MAX_VALUE.
        return (int) UsageRecordManager.getInstance().getValue("MagCardOptCounts");
    }

    /** Contact IC card uses, counter "IcCardOptCounts". */
    public static int getIcCardOptCounts() {
        return (int) UsageRecordManager.getInstance().getValue("IcCardOptCounts");
    }

    /** Contactless card searches, counter "RfCardFindCounts" (CardReader2 counts each search). */
    public static int getRfCardFindCounts() {
        return (int) UsageRecordManager.getInstance().getValue("RfCardFindCounts");
    }

    /** Paper fed by the printer in dot lines (8 to a millimetre), counter "PrinterLength". */
    public static double getPrinterLength() {
        // Returned as a double without truncation; 800 dot lines are 100 mm.
        return UsageRecordManager.getInstance().getValue("PrinterLength");
    }
}
