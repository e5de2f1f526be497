package com.evretec.smartposapi.barcode;

/**
 * Barcode symbologies as the ZBar decoder numbers them, with the format name the SDK reports
 * (the same names ZxingDecoder gives, e.g. "QRCODE", "EAN13", "CODE128").
 */
public enum BarcodeFormat {
    NONE(0, "NONE"),
    EAN8(8, "EAN8"),
    UPCE(9, "UPCE"),
    ISBN10(10, "ISBN10"),
    UPCA(12, "UPCA"),
    EAN13(13, "EAN13"),
    ISBN13(14, "ISBN13"),
    /**
     * Reported as "ITF". The constant and the reported name also differ for DATABAR ("RSS14") and
     * DATABAR_EXP ("RSSEXPANDED").
     */
    I25(25, "ITF"),
    DATABAR(34, "RSS14"),
    DATABAR_EXP(35, "RSSEXPANDED"),
    CODABAR(38, "CODABAR"),
    CODE39(39, "CODE39"),
    PDF417(57, "PDF417"),
    QRCODE(64, "QRCODE"),
    CODE93(93, "CODE93"),
    CODE128(128, "CODE128");

    private final int type;
    private final String name;

    BarcodeFormat(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /** The format of a ZBar symbol type; NONE for a type not listed. */
    public static BarcodeFormat fromType(int type) {
        // Linear search over all values. An unlisted type such as 99 gives NONE, never null.
        for (BarcodeFormat format : values()) {
            if (format.type == type) {
                return format;
            }
        }
        return NONE;
    }

    public String getName() {
        return name;
    }
}
