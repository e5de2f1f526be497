// Stand-in for the Bluetooth receipt printer SDK of the card reader maker (com.bbpos.simplyprint),
// which can't be had here. Only its result types are used so far.
package com.bbpos.simplyprint;

/** The Bluetooth receipt printer; callers so far only name its result, error and battery types. */
public class SimplyPrintController {

    /** Outcome of a print job. */
    public enum PrinterResult {
        SUCCESS,
        NO_PAPER,
        WRONG_CMD,
        OVERHEAT
    }

    /** Printer errors. */
    public enum Error {
        UNKNOWN,
        CMD_NOT_AVAILABLE,
        TIMEOUT,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID,
        CRC_ERROR,
        FAIL_TO_START_BTV2,
        COMM_LINK_UNINITIALIZED,
        BTV2_ALREADY_STARTED
    }

    /** Printer battery warnings. */
    public enum BatteryStatus {
        LOW,
        CRITICALLY_LOW
    }
}
