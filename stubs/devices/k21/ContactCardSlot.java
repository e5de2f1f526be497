// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: its contact
// IC card reader and the chip card a test inserts.
package devices.k21;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The contact card reader: slot 0 takes the customer's chip card, slots 1 and 2 are the PSAM
 * slots (empty here). D1 09 reports the card slot (02 card in, 00 empty); group 2C works on a
 * slot: 01 readies its reader, 02 powers the card up and gives its ATR, 03 exchanges one APDU with
 * a powered card, 04 powers it down. Answers start with a status: 00 done, 01 no card, 02 card not
 * powered.
 */
public class ContactCardSlot implements K21Module {

    private static final int OK = 0x00, NO_CARD = 0x01, NOT_POWERED = 0x02;
    private static final int SLOT_EMPTY = 0x00, SLOT_CARD_IN = 0x02;
    /** What a card answers to an instruction it does not know (ISO 7816-4). */
    private static final String INS_NOT_SUPPORTED = "6D00";

    private byte[] atr;
    private Map<String, String> apdus;
    private boolean powered;

    /**
     * The person inserts a chip card with this ATR into the card slot; it answers the scripted
     * APDUs (pairs of command and answer in hex, answer with SW1 SW2) and 6D00 to any other.
     */
    public synchronized void insert(byte[] atr, String... commandThenAnswer) {
        this.atr = atr.clone();
        apdus = new HashMap<>();
        for (int i = 0; i + 1 < commandThenAnswer.length; i += 2) {
            apdus.put(norm(commandThenAnswer[i]), norm(commandThenAnswer[i + 1]));
        }
        powered = false;
    }

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) {
        int group = cmd[0] & 0xFF, code = cmd[1] & 0xFF;
        if (group == 0xD1 && code == 0x09) {
            return status(atr != null ? SLOT_CARD_IN : SLOT_EMPTY);
        }
        if (group != 0x2C || code < 0x01 || code > 0x04) {
            return null;
        }
        K21Bytes.Reader in = new K21Bytes.Reader(data);
        int slot = in.u8();
        if (slot > 2) {
            return K21Answer.error("01");
        }
        boolean card = slot == 0 && atr != null;
        switch (code) {
            case 0x01: // [slot] -> [00] the slot's reader is ready
                return status(OK);
            case 0x02: // [slot] -> [00][LL ATR]
                if (!card) {
                    return status(NO_CARD);
                }
                powered = true;
                return K21Answer.ok(new K21Bytes.Writer().u8(OK).llvar(atr).toByteArray());
            case 0x03: { // [slot][LL APDU] -> [00][LL response with SW1 SW2]
                byte[] apdu = in.llvar();
                if (!card) {
                    return status(NO_CARD);
                }
                if (!powered) {
                    return status(NOT_POWERED);
                }
                // Any command not scripted gets 6D00 in this stub, whatever its class or
                // parameters; under ISO 7816-4 a card answers a class it does not support with
                // 6E00 instead.
                String reply = apdus.get(K21Bytes.hex(apdu));
                return K21Answer.ok(new K21Bytes.Writer().u8(OK)
                        .llvar(unhex(reply != null ? reply : INS_NOT_SUPPORTED)).toByteArray());
            }
            default: // 04 [slot] -> [00] powered down
                if (slot == 0) {
                    powered = false;
                }
                return status(OK);
        }
    }

    private static K21Answer status(int status) {
        return K21Answer.ok(new byte[]{(byte) status});
    }

    private static String norm(String hex) {
        return hex.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
