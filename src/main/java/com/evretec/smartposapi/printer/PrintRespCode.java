package com.evretec.smartposapi.printer;

/**
 * Printer result and status codes (misspelt names kept as callers use them).
 */
public enum PrintRespCode {
    /** printed / printer ready */
    Print_Success,
    /** out of paper */
    Printer_PaperLack,
    /** wrong paper type */
    Printer_PaperTypeError,
    /** print head too hot */
    Printre_TooHot,
    /** printer busy */
    Printer_Busy,
    /** battery voltage too low to print */
    Printer_Vol_TooLow,
    /** battery voltage low, the likely cause of a failed print */
    Printer_Vol_LowWarning,
    /** print failed */
    Printer_Fail,
    /** font library missing */
    Printer_NO_TTF,
    /** image or barcode wider than the paper */
    Printer_Bitmap_TooWide,
    /** nothing to print */
    Print_NO_CONTENT,
    /** unknown status or error */
    print_Unknow
}
