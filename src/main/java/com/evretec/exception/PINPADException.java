package com.evretec.exception;

/**
 * Checked error of the PIN pad: carries the PIN pad status code (the status byte the terminal
 * returned, as two hex digits, or one of the {code, message} constants below).
 */
public class PINPADException extends Exception {

    public static final String[] PINPAD_CODE_ERR_PARAM_ERROR = {"01", "PIN pad: parameter error"};
    public static final String[] PINPAD_CODE_ERR_KEYIDX_INVALID = {"02", "PIN pad: invalid key index"};
    public static final String[] PINPAD_CODE_ERR_KEY_LENGTH = {"03", "PIN pad: wrong key length"};
    public static final String[] PINPAD_CODE_ERR_ORIGIN_KEY_EXIST = {"04", "PIN pad: original key does not exist"};
    public static final String[] PINPAD_CODE_ERR_PAN_ERROR = {"05", "PIN pad: PAN error"};
    public static final String[] PINPAD_CODE_ERR_PARAM_NO_INIT = {"06", "PIN pad: parameters not initialised"};
    public static final String[] PINPAD_CODE_ERR_OTHER = {"FF", "PIN pad: other error"};

    /**
     * messageOf looks codes up only in KNOWN, so a constant left out gets the generic "PIN pad
     * error" text.
     */
    private static final String[][] KNOWN = {
            PINPAD_CODE_ERR_PARAM_ERROR, PINPAD_CODE_ERR_KEYIDX_INVALID, PINPAD_CODE_ERR_KEY_LENGTH,
            PINPAD_CODE_ERR_ORIGIN_KEY_EXIST, PINPAD_CODE_ERR_PAN_ERROR, PINPAD_CODE_ERR_PARAM_NO_INIT,
            PINPAD_CODE_ERR_OTHER
    };

    private final String errCode;

    /**
     * @param errCode the PIN pad status code, e.g. the status byte the terminal sent in hex
     */
    public PINPADException(String errCode) {
        super(messageOf(errCode));
        this.errCode = errCode;
    }

    /**
     * @param error a {code, message} pair, one of the constants of this class
     */
    public PINPADException(String[] error) {
        // error needs at least two elements. A null or shorter array throws here.
        super(error[1]);
        this.errCode = error[0];
    }

    private static String messageOf(String code) {
        for (String[] known : KNOWN) {
            // The match ignores case, so "ff" finds "FF". A null code matches nothing and gives
            // "PIN pad error null".
            if (known[0].equalsIgnoreCase(code)) {
                return known[1];
            }
        }
        return "PIN pad error " + code;
    }

    public String getErrCode() {
        return errCode;
    }
}
