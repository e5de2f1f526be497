package com.evretec.exception;

/**
 * Checked error of a Mifare card operation: carries the status code the terminal returned
 * (its status byte in hex).
 */
public class MifareDriverException extends Exception {

    private final String errCode;

    public MifareDriverException(String errCode) {
        // A null code gives the message "Mifare error null".
        super("Mifare error " + errCode);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
