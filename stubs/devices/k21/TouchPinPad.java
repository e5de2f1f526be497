// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: the PIN
// pad it draws on the terminal's touch screen, and the cardholder's touches on it.
package devices.k21;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * PED group 1A, touch-screen part: 2E takes the touch screen over for a PIN entry or gives it back,
 * 2C lays out the app's keys (number keys get their digits, shuffled by the K21), 2D reports the
 * entry. A test gives the touches (touch); the K21 plays one of them on each 2D, at the key whose
 * rectangle holds the point. On confirm the PIN goes to the PED (PedKeys) for its PIN block.
 */
public class TouchPinPad implements K21Module {

    /** Entry states of 2D, as the SDK's PIN threads read them. */
    private static final int ENTERING = 0, CANCELLED = 1, CONFIRMED = 2, TIMED_OUT = 3, FULL = 4,
            TOO_SHORT = 5;
    /** 2E flag: take the screen over (1 gives it back); 2C mode: the K21 chooses the digits. */
    private static final int TAKE_OVER = 0, K21_DIGITS = 1;

    /** One key of the layout: tag (N number, E confirm, C cancel, B delete, R clear), value, rectangle. */
    private static final class Key {
        final String tag;
        final String value;
        final int x1, y1, x2, y2;

        Key(String[] fields) {
            tag = fields[0];
            value = fields[1];
            x1 = Integer.parseInt(fields[2]);
            y1 = Integer.parseInt(fields[3]);
            x2 = Integer.parseInt(fields[4]);
            y2 = Integer.parseInt(fields[5]);
        }
    }

    private final PedKeys ped;
    private final SecureRandom random = new SecureRandom();
    private final Deque<int[]> touches = new ArrayDeque<>();
    private final List<Key> keys = new ArrayList<>();
    private final StringBuilder digits = new StringBuilder();
    private boolean active;
    private boolean encrypted;
    private int minLength;
    private int maxLength;
    private long deadline;
    private int state = ENTERING;

    public TouchPinPad(PedKeys ped) {
        this.ped = ped;
    }

    /** The cardholder touches the screen at (x, y) pixels. */
    public synchronized void touch(int x, int y) {
        touches.add(new int[]{x, y});
    }

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) {
        if ((cmd[0] & 0xFF) != 0x1A) {
            return null;
        }
        K21Bytes.Reader in = new K21Bytes.Reader(data);
        switch (cmd[1] & 0xFF) {
            case 0x2E: return takeOver(in);
            case 0x2C: return layout(in);
            case 0x2D: return entry();
            default:
                return null;
        }
    }

    /**
     * 2E: [00][LLVAR PIN lengths "min|..|max"][timeout s, 0 none][FF encrypted | 00 plain], or
     * [01 ...] to give the screen back (an entry still going on is cancelled) -> [status].
     */
    private K21Answer takeOver(K21Bytes.Reader in) {
        if (in.u8() != TAKE_OVER) {
            active = false;
            keys.clear();
            touches.clear();
            digits.setLength(0);
            if (state == ENTERING || state == FULL || state == TOO_SHORT) {
                state = CANCELLED;
            }
            return PedKeys.status(PedKeys.OK);
        }
        String lengths = new String(in.llvar(), K21Bytes.ASCII);
        int timeout = in.u8();
        encrypted = in.u8() != 0;
        minLength = 0;
        maxLength = 12;
        if (!lengths.isEmpty()) {
            String[] limits = lengths.split("\\|");
            minLength = Integer.parseInt(limits[0]);
            maxLength = Integer.parseInt(limits[limits.length - 1]);
        }
        deadline = timeout == 0 ? 0 : System.currentTimeMillis() + timeout * 1000L;
        digits.setLength(0);
        state = ENTERING;
        active = true;
        return PedKeys.status(PedKeys.OK);
    }

    /**
     * 2C: [mode 01 the K21 chooses | 00 the app's values, character codes][key count][LLVAR keys
     * "tag|value|x1|y1|x2|y2-", the count of them] -> [status][LLVAR the keys, each number key with
     * its digit as value].
     */
    private K21Answer layout(K21Bytes.Reader in) {
        int mode = in.u8();
        int count = in.u8();
        String[] entries = new String(in.llvar(), K21Bytes.ASCII).split("-");
        List<Integer> shuffled = new ArrayList<>();
        for (int d = 0; d < 10; d++) {
            shuffled.add(d);
        }
        Collections.shuffle(shuffled, random);
        List<Key> laid = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        for (String entry : entries) {
            String[] fields = entry.split("\\|");
            if ("N".equals(fields[0])) {
                int digit = mode == K21_DIGITS ? (shuffled.isEmpty() ? -1 : shuffled.remove(0))
                        : Integer.parseInt(fields[1]) - '0';
                if (digit < 0 || digit > 9) {
                    return PedKeys.status(PedKeys.PARAM);
                }
                fields[1] = String.valueOf(digit);
            }
            laid.add(new Key(fields));
            out.append(String.join("|", fields)).append('-');
        }
        if (laid.size() != count) {
            return PedKeys.status(PedKeys.PARAM);
        }
        keys.clear();
        keys.addAll(laid);
        return K21Answer.ok(new K21Bytes.Writer().u8(PedKeys.OK)
                .llvar(out.toString().getBytes(K21Bytes.ASCII)).toByteArray());
    }

    /**
     * 2D: plays the next touch, then -> [state: 00 entering, 01 cancelled, 02 confirmed, 03 timed
     * out, 04 at the longest PIN, 05 confirmed too short][digits entered][FF encrypted | 00 plain]
     * [LLVAR the PIN's ASCII digits: a confirmed plain entry only].
     */
    private K21Answer entry() {
        if (active && (state == ENTERING || state == FULL || state == TOO_SHORT)) {
            if (deadline != 0 && System.currentTimeMillis() > deadline) {
                state = TIMED_OUT;
            } else if (!touches.isEmpty()) {
                int[] point = touches.poll();
                for (Key key : keys) {
                    if (point[0] >= key.x1 && point[0] <= key.x2
                            && point[1] >= key.y1 && point[1] <= key.y2) {
                        press(key);
                        break;
                    }
                }
            }
        }
        byte[] pin = state == CONFIRMED && !encrypted ? digits.toString().getBytes(K21Bytes.ASCII)
                : new byte[0];
        return K21Answer.ok(new K21Bytes.Writer().u8(state).u8(digits.length()).u8(encrypted ? 0xFF : 0)
                .llvar(pin).toByteArray());
    }

    private void press(Key key) {
        switch (key.tag) {
            case "N":
                state = digits.length() < maxLength ? ENTERING : FULL;
                if (state == ENTERING) {
                    digits.append(key.value);
                }
                break;
            case "B":
                digits.setLength(Math.max(0, digits.length() - 1));
                state = ENTERING;
                break;
            case "R":
                digits.setLength(0);
                state = ENTERING;
                break;
            case "E":
                state = digits.length() < minLength ? TOO_SHORT : CONFIRMED;
                if (state == CONFIRMED) {
                    ped.enterPin(digits.toString());
                }
                break;
            case "C":
                digits.setLength(0);
                state = CANCELLED;
                break;
            default:
                break;
        }
    }
}
