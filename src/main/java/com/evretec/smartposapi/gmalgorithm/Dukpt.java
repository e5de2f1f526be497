package com.evretec.smartposapi.gmalgorithm;

import com.evretec.command.ped.CmdPed;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

/**
 * Encrypts data with a DUKPT key held in the K21's PIN pad (the EMV engines use it for the track
 * data they hand out once setDukptParam was called).
 */
public class Dukpt {
    /** Channel byte of the K21 command naming the DUKPT key area. */
    private static final byte CHANNEL_DUKPT = 0x00;
    /** No padding by the K21: callers pad their data to whole blocks themselves. */
    private static final byte NO_FILL = 0x00;

    /**
     * Created on first use under the class lock of getInstance; it holds no state, so one instance
     * serves every caller.
     */
    private static Dukpt instance;

    private Dukpt() {
    }

    public static synchronized Dukpt getInstance() {
        if (instance == null) {
            instance = new Dukpt();
        }
        return instance;
    }

    /**
     * @param dukptId        the DUKPT key group
     * @param type           the key usage
     * @param algorithmModel the K21's mode bits (encrypt/decrypt, data formats)
     * @param hexData        the data as hex, whole blocks
     * @param iv             the CBC initial vector, null for zeros
     */
    public EncryptDataResult encryptData(byte dukptId, byte type, byte algorithmModel, String hexData,
                                         byte[] iv) throws SDKException, PINPADException {
        // The K21 adds no padding (NO_FILL), so hexData must already fill whole blocks; the hex is
        // turned into bytes before the call.
        byte[] out = CmdPed.getInstance().encryptByWKey(CHANNEL_DUKPT, dukptId, type, NO_FILL,
                algorithmModel, StringUtil.hexStr2Bytes(hexData), iv, null);
        // A null answer from the K21 gives a result whose ciphertext is null, not an exception, so
        // callers must check it.
        return new EncryptDataResult(out == null ? null : StringUtil.byte2HexStr(out));
    }

    /** The encrypted data as upper-case hex. */
    public static class EncryptDataResult {
        private final String ciphertext;

        public EncryptDataResult(String ciphertext) {
            this.ciphertext = ciphertext;
        }

        public String getCiphertext() {
            return ciphertext;
        }
    }
}
