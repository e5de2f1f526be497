// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: the thermal
// printer it drives in the legacy command set, and the paper a test can read back.
package devices.k21;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The printer of group 1B. What it prints is kept in order (text, QR codes, bitmaps) for a test to
 * read back. The status byte it answers is the printer's: 00 ready/printed, 08 out of paper (then
 * nothing is printed).
 */
public class LegacyPrinter implements K21Module {

    private static final int READY = 0x00, PAPER_OUT = 0x08;

    /** printData modes (PrinterController): text, script, black mark, bitmap header, bitmap. */
    private static final int TEXT = 0x5A, SCRIPT = 0x4A, BLACK_MARK = 0x4F, BITMAP_HEADER = 0xFF, BITMAP = 0x4D;
    /** Paper moves of 1B 46: forward and back by lines. */
    private static final int FEED = 0x4C, FEED_BACK = 0x42;

    private final List<String> text = new ArrayList<>();
    private final List<String> qrCodes = new ArrayList<>();
    private final List<byte[]> bitmaps = new ArrayList<>();
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private boolean paper = true;
    private int font;
    private int alignment;
    private int linesFed;

    /** Paper put in (true) or run out (false). */
    public synchronized void setPaper(boolean paper) {
        this.paper = paper;
    }

    /** The text and script jobs printed, in order, as sent (GBK). */
    public synchronized List<String> printedText() {
        return new ArrayList<>(text);
    }

    /** The contents of the QR codes printed, in order. */
    public synchronized List<String> printedQrCodes() {
        return new ArrayList<>(qrCodes);
    }

    /** The bitmap bytes printed, in order. */
    public synchronized List<byte[]> printedBitmaps() {
        return new ArrayList<>(bitmaps);
    }

    /** Lines fed forward minus lines fed back. */
    public synchronized int linesFed() {
        return linesFed;
    }

    /** The font (1B 53) and alignment (1B 54) set last. */
    public synchronized int font() {
        return font;
    }

    public synchronized int alignment() {
        return alignment;
    }

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) {
        if ((cmd[0] & 0xFF) != 0x1B) {
            return null;
        }
        K21Bytes.Reader in = new K21Bytes.Reader(data);
        switch (cmd[1] & 0xFF) {
            case 0x49: // ping
                return K21Answer.ok(null);
            case 0x47: // [53] -> [status]
                if (in.u8() != 0x53) {
                    return K21Answer.error("01");
                }
                return status();
            case 0x46: { // [move][lines]
                int move = in.u8();
                int lines = in.u8();
                if (move == FEED) {
                    linesFed += lines;
                } else if (move == FEED_BACK) {
                    linesFed -= lines;
                } else {
                    return K21Answer.error("01");
                }
                return K21Answer.ok(null);
            }
            case 0x53: // [font]
                font = in.u8();
                return K21Answer.ok(null);
            case 0x54: // [alignment]
                alignment = in.u8();
                return K21Answer.ok(null);
            case 0x51: { // [parameter][value]
                int type = in.u8();
                parameters.put(type, in.u8());
                return K21Answer.ok(null);
            }
            case 0x52: { // [parameter] -> [value], nothing when never set
                Integer value = parameters.get(in.u8());
                return K21Answer.ok(value == null ? null : new byte[]{value.byteValue()});
            }
            case 0x50: // [mode][left][right][LLVAR head][parameter block 8][LLVAR data] -> [status]
                return print(in);
            case 0x57: { // [m][t][width 2][n][LLVAR content] -> [status]
                in.fixed(5);
                byte[] content = in.remaining() > 0 ? in.llvar() : new byte[0];
                if (paper) {
                    qrCodes.add(new String(content, K21Bytes.GBK));
                }
                return status();
            }
            case 0x55: // feed to the black mark -> [status]
                return status();
            default:
                return null;
        }
    }

    private K21Answer print(K21Bytes.Reader in) {
        int mode = in.u8();
        in.fixed(2);
        byte[] head = in.llvar();
        in.fixed(8);
        byte[] content = in.llvar();
        if (!paper) {
            return status();
        }
        switch (mode) {
            case TEXT:
            case SCRIPT:
                text.add(new String(content, K21Bytes.GBK));
                break;
            case BITMAP:
                if (head.length != 6) {
                    return K21Answer.error("01");
                }
                bitmaps.add(content);
                break;
            case BLACK_MARK:
            case BITMAP_HEADER:
                break;
            default:
                return K21Answer.error("01");
        }
        return status();
    }

    private K21Answer status() {
        return K21Answer.ok(new byte[]{(byte) (paper ? READY : PAPER_OUT)});
    }
}
