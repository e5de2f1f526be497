// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: its
// magnetic-stripe reader and the card a test swipes through it.
package devices.k21;

/**
 * The mag-stripe reader in group D1: D1 07 opens (00) or closes (01) it, D1 08 reports whether a
 * card went through, D1 04 gives the tracks of the last card swiped, D1 06 sets the LRC check
 * (a stripe here reads without LRC errors, so it changes nothing), D1 02 ends a card search (the
 * reader closes). A card swiped while the reader is closed is not read.
 */
public class MagStripeReader implements K21Module {

    /** Swipe status of D1 08: a card was read, its stripe could not be read, no card yet. */
    private static final int SWIPED = 0x00, STRIPE_UNREADABLE = 0x12, WAITING = 0x01;

    private boolean open;
    private int swipeStatus = WAITING;
    private String[] tracks;

    /**
     * The person swipes a card whose stripe holds these tracks (without sentinels; null for an
     * empty track). Returns whether the reader was open to read it.
     */
    public synchronized boolean swipe(String track1, String track2, String track3) {
        if (!open) {
            return false;
        }
        if (track1 == null && track2 == null && track3 == null) {
            swipeStatus = STRIPE_UNREADABLE;
            tracks = null;
        } else {
            swipeStatus = SWIPED;
            tracks = new String[]{track1, track2, track3};
        }
        return true;
    }

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) {
        int group = cmd[0] & 0xFF, code = cmd[1] & 0xFF;
        if (group != 0xD1) {
            return null;
        }
        K21Bytes.Reader in = new K21Bytes.Reader(data);
        switch (code) {
            case 0x07: { // [00 open | 01 close]
                int action = in.u8();
                if (action > 1) {
                    return K21Answer.error("01");
                }
                open = action == 0;
                if (open) {
                    swipeStatus = WAITING;
                }
                return K21Answer.ok(null);
            }
            case 0x02: // end of the card search
                open = false;
                return K21Answer.ok(null);
            case 0x08: // -> [swipe status]
                return K21Answer.ok(new byte[]{(byte) swipeStatus});
            case 0x04: // [07][menu flag] -> the tracks of the card last read
                in.fixed(2);
                if (tracks == null) {
                    return K21Answer.error("FF");
                }
                return K21Answer.ok(trackAnswer());
            case 0x06: // [01 check LRC | 00 do not]
                in.u8();
                return K21Answer.ok(null);
            default:
                return null;
        }
    }

    /**
     * [00][card number 10 bytes BCD, F-padded][21 reserved bytes][LLVAR track 1][LLVAR track 2]
     * [LLVAR track 3][valid flags: bit 0 track 1, bit 1 track 2, bit 2 track 3].
     */
    private byte[] trackAnswer() {
        K21Bytes.Writer out = new K21Bytes.Writer().u8(0x00).bytes(cardNumber()).bytes(new byte[21]);
        int valid = 0;
        for (int i = 0; i < 3; i++) {
            String track = tracks[i] == null ? "" : tracks[i];
            out.llvar(track.getBytes(K21Bytes.ASCII));
            if (!track.isEmpty()) {
                valid |= 1 << i;
            }
        }
        return out.u8(valid).toByteArray();
    }

    /** The PAN from track 2 (before '=') or track 1 (between 'B' and '^'), BCD with F padding. */
    private byte[] cardNumber() {
        String pan = "";
        if (tracks[1] != null && tracks[1].indexOf('=') > 0) {
            pan = tracks[1].substring(0, tracks[1].indexOf('='));
        } else if (tracks[0] != null && tracks[0].startsWith("B") && tracks[0].indexOf('^') > 1) {
            pan = tracks[0].substring(1, tracks[0].indexOf('^'));
        }
        StringBuilder digits = new StringBuilder(pan.replaceAll("[^0-9]", ""));
        while (digits.length() < 20) {
            digits.append('F');
        }
        byte[] bcd = new byte[10];
        for (int i = 0; i < 10; i++) {
            bcd[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bcd;
    }
}
