package com.welbera.keypos.exception;

/**
 * A keypad command that ended with an error status word (e.g. 0x9300 card read failed, 0x9403
 * key load failed).
 */
public class MyCommandException extends Exception {
    private final int errorCode;

    public MyCommandException(int errorCode) {
        // The status shows as four upper-case hex digits, e.g. 0x6F00 gives "status 6F00".
        super(String.format("command failed, status %04X", errorCode));
        this.errorCode = errorCode;
    }

    /** The status word, e.g. 0x6985. */
    public int getErrorCode() {
        return errorCode;
    }
}
