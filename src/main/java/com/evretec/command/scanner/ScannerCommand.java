package com.evretec.command.scanner;

import com.evretec.command.BaseCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResponse;
import com.evretec.exception.SDKException;

/**
 * K21 commands of the QR-code scan head (blocking and polled reads, in the E1 scanner-module
 * group that command.idcard.ScannerCommand also uses) and the contactless pre-search card type
 * (D1 0B, in the card-search group of CmdMagcard).
 */
public class ScannerCommand extends BaseCommand {

    /** E1 01 + [type]: scan one code; the reply data is the code. */
    private static final byte[] CMD_GET_QRCODE = {(byte) 0xE1, 0x01};
    /**
     * E1 02: polled read. The first call starts listening; the reply is a status byte (0x00 = a
     * code was read) followed by the code as LLVAR.
     */
    private static final byte[] CMD_GET_QRCODE_NONBLOCK = {(byte) 0xE1, 0x02};
    /** E1 06: stops the listening started by E1 02. */
    private static final byte[] CMD_CLOSE_QRCODE_NONBLOCK = {(byte) 0xE1, 0x06};
    /** D1 0B + [type]: card type the next contactless search looks for. */
    private static final byte[] CMD_SET_PRE_SEARCH_CARD_TYPE = {(byte) 0xD1, 0x0B};

    /**
     * The blocking read has no timeout of its own: the host waits as long as the longest scan the
     * head takes (255 s).
     */
    private static final int QRCODE_WAIT_MILLIS = 255 * 1000;
    private static final int DEFAULT_WAIT_MILLIS = 1000;

    private static ScannerCommand instance;

    private ScannerCommand() {
    }

    /**
     * Synchronized, so concurrent first callers still create only one instance.
     */
    public static synchronized ScannerCommand getInstance() {
        if (instance == null) {
            instance = new ScannerCommand();
        }
        return instance;
    }

    /**
     * Scans one code and waits for it.
     *
     * @param type [5b] bit0: keyboard communication switch, 0 off, 1 on
     * @return the code read
     */
    public byte[] getQRCode(byte type) throws SDKException {
        // The host waits QRCODE_WAIT_MILLIS, which is 255000 ms, for the head to answer.
        TransferResponse response = Transfer.getInstance().translate(CMD_GET_QRCODE,
                new byte[]{type}, QRCODE_WAIT_MILLIS, 0);
        // Any response code other than "00" is thrown as an SDKException carrying that code.
        checkRespCode(response);
        return response.getData();
    }

    /**
     * Polls the scan head once and returns at once.
     *
     * @return the code read, or null when none has been read yet
     */
    public byte[] getQRCodeNonblock() throws SDKException {
        TransferResponse response = Transfer.getInstance().translate(CMD_GET_QRCODE_NONBLOCK,
                null, DEFAULT_WAIT_MILLIS, 0);
        checkRespCode(response);
        byte[] data = response.getData();
        // Status 0x00 with a non-empty code is a result; anything else means keep polling.
        if (data == null || data.length < 3 || data[0] != 0x00) {
            return null;
        }
        // The LLVAR code starts right after the status byte.
        BufferSlice code = getLLVARBuffer(data, 1);
        // Status 0x00 with an empty code also means nothing has been read yet.
        if (code.data.length == 0) {
            return null;
        }
        return code.data;
    }

    /**
     * Stops the listening started by getQRCodeNonblock().
     *
     * @return true when the head confirmed
     */
    public boolean closeQRCodeNonblock() throws SDKException {
        TransferResponse response = Transfer.getInstance().translate(CMD_CLOSE_QRCODE_NONBLOCK,
                null, DEFAULT_WAIT_MILLIS, 0);
        checkRespCode(response);
        // This never returns false. A refusal surfaces as the exception thrown by checkRespCode.
        return true;
    }

    /**
     * Sets the card type the next contactless search looks for.
     *
     * @param type contactless card type
     * @return true when the K21 accepted it
     */
    public boolean setPreSearchCardType(byte type) throws SDKException {
        TransferResponse response = Transfer.getInstance().translate(CMD_SET_PRE_SEARCH_CARD_TYPE,
                new byte[]{type}, DEFAULT_WAIT_MILLIS, 0);
        checkRespCode(response);
        return true;
    }

    private void checkRespCode(TransferResponse response) throws SDKException {
        // The comparison is case-sensitive and uses only the code part, "00", of the constant.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
            // SDKException(String) gives a known code its constant's message; any other code
            // becomes its own message.
            throw new SDKException(response.getRespCode());
        }
    }
}
