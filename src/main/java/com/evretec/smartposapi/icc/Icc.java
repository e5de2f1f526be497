package com.evretec.smartposapi.icc;

import com.evretec.command.BaseCommand;
import com.evretec.command.card.RfCardCmd;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.card.rf.RFSearchResultInfo;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

/**
 * IC card slot API: powers cards up and down, exchanges APDUs and reports card presence on the
 * contact slot (0), the PSAM slots (1, 2) and the contactless reader (4), all through the K21.
 */
public class Icc extends BaseCommand {

    private static final byte SLOT_ICC = 0x00;
    /**
     * checkContactSlot accepts slots 0..2, so PSAM1 (1) needs no constant of its own.
     */
    private static final byte SLOT_PSAM2 = 0x02;
    private static final byte SLOT_RF = 0x04;

    /** Contact / PSAM slot commands (group 0x2C): reader init, power on, APDU, power off. */
    private static final byte[] CMD_ICC_INIT = {0x2C, 0x01};
    private static final byte[] CMD_ICC_POWER_ON = {0x2C, 0x02};
    private static final byte[] CMD_ICC_APDU = {0x2C, 0x03};
    private static final byte[] CMD_ICC_POWER_OFF = {0x2C, 0x04};
    /** D1 09: state of the contact slot. */
    private static final byte[] CMD_GET_INSERT_CARD_STATUS = {(byte) 0xD1, 0x09};

    /** D1 09 answers: a card is in (0x02 or 0x08), or the card is not supported (0x04). */
    private static final byte INSERT_CARD_IN = 0x02;
    /**
     * checkCardOn counts either value as a card in; 0x04 (not supported) and any other value count
     * as no card.
     */
    private static final byte INSERT_CARD_IN_ALT = 0x08;
    /** D1 0A status meaning a contactless card was found. */
    private static final byte RF_CARD_FOUND = 0x04;

    private static Icc instance;

    /** True between a successful power-on of the contact card and its power-off. */
    private volatile boolean iccPowered;

    private Icc() {
    }

    public static Icc getInstance() {
        if (instance == null) {
            synchronized (Icc.class) {
                if (instance == null) {
                    instance = new Icc();
                }
            }
        }
        return instance;
    }

    /**
     * Initialises the reader of a slot; returns normally when the reader is usable.
     *
     * @param slot 0 contact card, 1 PSAM1, 2 PSAM2, 4 contactless
     * @throws SDKException when the reader reports a failure (its status as hex code)
     */
    public void iccInit(byte slot) throws SDKException {
        // The contactless reader is enabled through RfCardCmd and returns before the slot check,
        // so slot 4 never reaches the 2C commands.
        if (slot == SLOT_RF) {
            if (!RfCardCmd.getInstance().setRfEnabled((byte) 0x01)) {
                throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
            }
            return;
        }
        // Rejects a bad slot before anything is sent to the K21.
        checkContactSlot(slot);
        byte[] data = translate(CMD_ICC_INIT, new byte[]{slot}, 2000).data;
        if (isEmpty(data)) {
            throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
        }
        // A non-zero status becomes the exception code as hex; an empty answer gets its own SDK
        // code above.
        if (data[0] != 0x00) {
            throw new SDKException(StringUtil.byte2HexStr(data[0]));
        }
    }

    /**
     * Powers up the card in a slot.
     *
     * @return the ATR for slots 0..2; for slot 4 the card info (or its serial number, or an empty
     *         array); null when there is no card or it did not answer
     */
    public byte[] init(byte slot) throws SDKException {
        if (slot == SLOT_RF) {
            return activateRfCard();
        }
        checkContactSlot(slot);
        byte[] data = translate(CMD_ICC_POWER_ON, new byte[]{slot}, 5000).data;
        // At least 3 bytes are needed: the status plus a 2-byte length. An empty ATR still gives
        // 3.
        if (data == null || data.length < 3 || data[0] != 0x00) {
            return null;
        }
        byte[] atr = readLLVAR(data, 1);
        // A null ATR (length past the answer) leaves the flag unchanged, and only slot 0 sets it.
        if (atr != null && slot == SLOT_ICC) {
            iccPowered = true;
        }
        return atr;
    }

    /**
     * Sends one APDU to the card in a slot.
     *
     * @return the card's response including SW1 SW2, or null when the slot reported a failure
     */
    public byte[] IsoCommand(byte slot, byte[] apdu) throws SDKException {
        if (slot == SLOT_RF) {
            // Contactless APDUs go through RfCardCmd with no slot check and no length framing.
            return RfCardCmd.getInstance().transceive((byte) 0x01, apdu);
        }
        checkContactSlot(slot);
        // A null APDU is sent as a zero-length field. The message is slot, 2-byte length, then the
        // APDU, so a 5-byte APDU makes 8 bytes.
        int apduLen = apdu == null ? 0 : apdu.length;
        byte[] message = new byte[1 + 2 + apduLen];
        message[0] = slot;
        // Writes the length prefix and the APDU from offset 1, which fills the 1 + 2 + apduLen
        // buffer exactly.
        appendLLVARBuffer(message, 1, apdu);

        byte[] data = translate(CMD_ICC_APDU, message, 5000).data;
        if (isEmpty(data) || data[0] != 0x00) {
            Log.e("Icc", "IsoCommand slot " + slot + " failed");
            return null;
        }
        return readLLVAR(data, 1);
    }

    /**
     * Powers down the card in a slot (for the contactless reader: puts the card to sleep).
     *
     * @return true when the reader confirmed it
     */
    public boolean close(byte slot) throws SDKException {
        if (slot == SLOT_RF) {
            return RfCardCmd.getInstance().setCardSleep((byte) 0x00);
        }
        checkContactSlot(slot);
        // The flag is cleared whatever the answer, so after a failed or empty power-off
        // checkCardOn still reports the card as unpowered.
        byte[] data = translate(CMD_ICC_POWER_OFF, new byte[]{slot}, 2000).data;
        if (slot == SLOT_ICC) {
            iccPowered = false;
        }
        return !isEmpty(data) && data[0] == 0x00;
    }

    /**
     * State of the contact slot as the reader reports it: 0x02 or 0x08 a card is in, 0x04 the card
     * is not supported.
     */
    public int Icc_Ready() throws SDKException {
        return insertCardStatus();
    }

    /**
     * Looks for a contactless card in the field.
     *
     * @return the card found (code 4, type, serial number, ATQA), or null when there is none
     */
    public RFSearchResult RF_Ready() throws SDKException {
        return rfCardStatus();
    }

    /**
     * Card presence on a reader, never throwing.
     *
     * @param reader 0 contact: 0x00 no card, 0x01 card in, 0x02 card in and powered;
     *               1 contactless: 0x10 no card in the field, 0x11 card present
     * @return the state above, or 0xFF on an error or an unknown reader
     */
    public byte checkCardOn(byte reader) {
        try {
            if (reader == 0) {
                int status = insertCardStatus();
                if (status != INSERT_CARD_IN && status != INSERT_CARD_IN_ALT) {
                    return 0x00;
                }
                // Reflects only the init and close calls made through this object.
                return iccPowered ? (byte) 0x02 : (byte) 0x01;
            } else if (reader == 1) {
                return rfCardStatus() != null ? (byte) 0x11 : (byte) 0x10;
            }
        } catch (Exception e) {
            Log.e("Icc", "checkCardOn(" + reader + "): " + e.getMessage());
        }
        // Also reached for any reader other than 0 or 1.
        return (byte) 0xFF;
    }

    /** Contactless power-up: checks a card is in the field, then activates it in EMVCo mode. */
    private byte[] activateRfCard() throws SDKException {
        // Two queries: D1 0A checks presence first, then queryCardStatus activates the card. The
        // card must still answer 0x04 to the second.
        if (rfCardStatus() == null) {
            return null;
        }
        RFSearchResultInfo info = RfCardCmd.getInstance().queryCardStatus((byte) 0, (byte) 0, true);
        if (info.getCardStatus() != RF_CARD_FOUND) {
            return null;
        }
        // Falls back from card info to serial number to an empty array, so a found card never
        // yields null.
        if (!isEmpty(info.getInfo())) {
            return info.getInfo();
        }
        if (info.getSerialNumber() != null) {
            return info.getSerialNumber();
        }
        return new byte[0];
    }

    /** D1 09: first byte of the contact slot state. */
    private int insertCardStatus() throws SDKException {
        byte[] data = translate(CMD_GET_INSERT_CARD_STATUS, null, 1000).data;
        if (isEmpty(data)) {
            throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
        }
        // The byte is sign-extended, so a status of 0x80 or more comes back negative; the 0x02,
        // 0x04 and 0x08 checks are unaffected.
        return data[0];
    }

    /** D1 0A without data: [04][type][LL SNR][optional LL ATQA] when a card is in the field. */
    private RFSearchResult rfCardStatus() throws SDKException {
        byte[] data = translate(CMD_GET_RF_CARD_STATUS, null, 1000).data;
        // At least 4 bytes are needed: status, type and the 2-byte SNR length.
        if (data == null || data.length < 4 || data[0] != RF_CARD_FOUND) {
            return null;
        }
        RFSearchResult result = new RFSearchResult();
        result.setCode(RF_CARD_FOUND);
        result.setCaryType(data[1]);
        byte[] snr = readLLVAR(data, 2);
        // An SNR length running past the answer drops the whole result, as if no card were found.
        if (snr == null) {
            return null;
        }
        result.setSNR(snr);
        // For a 4-byte SNR the ATQA length sits at 2 + 2 + 4 = 8. It is read only when those 2
        // length bytes fit, that is data.length >= 10.
        int atqaPos = 2 + 2 + snr.length;
        if (atqaPos + 2 <= data.length) {
            result.setATQA(readLLVAR(data, atqaPos));
        }
        return result;
    }

    /** Reads an LL-prefixed field at pos; null when the answer is shorter than its length says. */
    private byte[] readLLVAR(byte[] data, int pos) {
        if (pos + 2 > data.length) {
            return null;
        }
        int len = LengthUtil.llvar2Len(data[pos], data[pos + 1]);
        // For example, pos 1 and len 16 need data.length >= 19.
        if (pos + 2 + len > data.length) {
            Log.e("Icc", "LL length " + len + " exceeds the answer");
            return null;
        }
        return getFIXBuffer(data, len, pos + 2).data;
    }

    private void checkContactSlot(byte slot) throws SDKException {
        // Rejects negative slots, 3 and 4; slot 4 was already handled before this is called.
        if (slot < SLOT_ICC || slot > SLOT_PSAM2) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
    }
}
