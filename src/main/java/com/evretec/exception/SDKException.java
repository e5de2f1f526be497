package com.evretec.exception;

import com.evretec.utils.StringUtil;

/**
 * Checked error of the terminal SDK: carries an error code (a K21 response code or one of the
 * SDK's own {code, message} constants below) and its message.
 */
public class SDKException extends Exception {

    /* Response codes sent back by the K21 terminal. */
    public static final String[] TERMINAL_CMD_RSP_CODE_OK = {"00", "success"};
    public static final String[] TERMINAL_CMD_RSP_CODE_ERR_PARAM = {"01", "terminal: parameter error"};
    public static final String[] TERMINAL_CMD_RSP_CODE_ERR_OTHER = {"FF", "terminal: other error"};

    /* Errors found by the SDK while talking to the terminal (never sent by the terminal). */
    public static final String[] COMMUNICATE_ERROR_IO_ERROR = {"E101", "communication I/O error"};
    public static final String[] COMMUNICATE_ERROR_TIMEOUT = {"E102", "communication timeout"};
    public static final String[] COMMUNICATE_ERROR_STX_ERROR = {"E103", "frame STX error"};
    public static final String[] COMMUNICATE_ERROR_ETX_ERROR = {"E104", "frame ETX error"};
    public static final String[] COMMUNICATE_ERROR_LRC_ERROR = {"E105", "frame LRC check error"};
    public static final String[] COMMUNICATE_ERROR_BACK_CMD_ERROR = {"E106", "response command does not match the request"};
    public static final String[] COMMUNICATE_ERROR_STOP = {"E107", "communication stopped"};
    public static final String[] COMMUNICATE_ERROR_OTHER = {"E199", "communication error"};

    public static final String[] COMMUNICATE_ERR_RESULT_NULL = {"E201", "terminal returned no result"};
    public static final String[] COMMUNICATE_ERR_IMG_WIDTH = {"E202", "image too wide"};
    public static final String[] COMMUNICATE_ERR_IMG_DECODE = {"E203", "image decode failed"};
    public static final String[] COMMUNICATE_ERR_IMG_DECODE_FILE_NOT_FOUND = {"E204", "image file not found"};

    public static final String[] SDK_CMD_ERROR_PARAM = {"E301", "invalid parameter"};
    public static final String[] SDK_CMD_TERMINAL_RESULT = {"E302", "invalid terminal result"};

    public static final String[] API_SERVICE_UNSUPPORT = {"E401", "service feature not supported"};
    public static final String[] API_SERVICE_DISCONNECTED = {"E402", "service disconnected"};

    public static final String[] ERR_UNKNOWN = {"E999", "unknown error"};

    /**
     * messageOf looks codes up only in KNOWN. A constant missing here would, through
     * SDKException(String), get its bare code as its message.
     */
    private static final String[][] KNOWN = {
            TERMINAL_CMD_RSP_CODE_OK, TERMINAL_CMD_RSP_CODE_ERR_PARAM, TERMINAL_CMD_RSP_CODE_ERR_OTHER,
            COMMUNICATE_ERROR_IO_ERROR, COMMUNICATE_ERROR_TIMEOUT, COMMUNICATE_ERROR_STX_ERROR,
            COMMUNICATE_ERROR_ETX_ERROR, COMMUNICATE_ERROR_LRC_ERROR, COMMUNICATE_ERROR_BACK_CMD_ERROR,
            COMMUNICATE_ERROR_STOP, COMMUNICATE_ERROR_OTHER, COMMUNICATE_ERR_RESULT_NULL,
            COMMUNICATE_ERR_IMG_WIDTH, COMMUNICATE_ERR_IMG_DECODE, COMMUNICATE_ERR_IMG_DECODE_FILE_NOT_FOUND,
            SDK_CMD_ERROR_PARAM, SDK_CMD_TERMINAL_RESULT, API_SERVICE_UNSUPPORT, API_SERVICE_DISCONNECTED,
            ERR_UNKNOWN
    };

    private final String errCode;
    private final String errMsg;

    /**
     * @param errCode a code, e.g. the response code the terminal sent; the message is the one of
     *                the matching constant, or the code itself when none matches
     */
    public SDKException(String errCode) {
        this(errCode, messageOf(errCode));
    }

    /**
     * @param error a {code, message} pair, such as one of the constants of this class
     */
    public SDKException(String[] error) {
        // A null or empty array leaves the code null, so it becomes E999 with "unknown error". A
        // one-element array gets its message looked up from the code.
        this(error == null || error.length == 0 ? null : error[0],
                error == null || error.length < 2 ? null : error[1]);
    }

    /**
     * @param errCode a response code the terminal sent as bytes: read as text when it is
     *                printable ASCII (e.g. "00"), otherwise as upper-case hex
     */
    public SDKException(byte[] errCode) {
        this(codeOf(errCode));
    }

    public SDKException(String errCode, String errMsg) {
        // The superclass message and errMsg are worked out the same way, and getMessage returns
        // errMsg.
        super(errMsg != null ? errMsg : messageOf(errCode));
        // A null code is stored as "E999", and its message comes from messageOf(null), which is
        // "unknown error".
        this.errCode = errCode != null ? errCode : ERR_UNKNOWN[0];
        this.errMsg = errMsg != null ? errMsg : messageOf(errCode);
    }

    private static String codeOf(byte[] code) {
        if (code == null || code.length == 0) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (byte b : code) {
            // Java bytes are signed, so bytes of 0x80 and up fail this test too. A single
            // non-printable byte turns the whole code into hex: {0x30, 0x30} gives "00", while
            // {0x00, 0x01} gives "0001".
            if (b < 0x20 || b > 0x7E) {
                return StringUtil.byte2HexStr(code);
            }
            text.append((char) b);
        }
        return text.toString();
    }

    private static String messageOf(String code) {
        if (code == null) {
            return ERR_UNKNOWN[1];
        }
        for (String[] known : KNOWN) {
            // The match ignores case, so "ff" gets "terminal: other error".
            if (known[0].equalsIgnoreCase(code)) {
                return known[1];
            }
        }
        // An unknown code becomes its own message, so errMsg is never null.
        return code;
    }

    public String getErrCode() {
        return errCode;
    }

    @Override
    public String getMessage() {
        return errMsg;
    }

    @Override
    public String toString() {
        return "SDKException{errCode=" + errCode + ", message=" + errMsg + "}";
    }
}
