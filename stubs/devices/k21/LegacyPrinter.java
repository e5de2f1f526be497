// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: the thermal
// printer it drives in the legacy command set, and the paper a test can read back.
package devices.k21;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The printer of group 1B. What it prints is kept in order (text, QR codes) for a test to read
 * back; the dot lines of bitmap frames go onto the paper, 384 dots wide, row after row as sent.
 * The status byte it answers is the printer's: 00 ready/printed, bit 08 out of paper, bit 20 print
 * head too hot; while either is set nothing is printed.
 */
public class LegacyPrinter implements K21Module {

    private static final int READY = 0x00, PAPER_OUT = 0x08, TOO_HOT = 0x20;
    /** Dots across the paper, and bytes of one full dot line. */
    private static final int PAPER_DOTS = 384, LINE_BYTES = PAPER_DOTS / 8;

    /** printData modes (PrinterController): text, script, black mark, bitmap header, bitmap. */
    private static final int TEXT = 0x5A, SCRIPT = 0x4A, BLACK_MARK = 0x4F, BITMAP_HEADER = 0xFF, BITMAP = 0x4D;
    /** Paper moves of 1B 46: forward and back by lines. */
    private static final int FEED = 0x4C, FEED_BACK = 0x42;

    private final List<String> text = new ArrayList<>();
    private final List<String> qrCodes = new ArrayList<>();
    /** The dot lines on the paper, top first, LINE_BYTES each (leftmost dot in the high bit). */
    private final List<byte[]> paperLines = new ArrayList<>();
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private boolean paper = true;
    private boolean tooHot;
    private int linesFed;

    /** Paper put in (true) or run out (false). */
    public synchronized void setPaper(boolean paper) {
        this.paper = paper;
    }

    /** The print head overheats (true) or has cooled down (false). */
    public synchronized void setTooHot(boolean tooHot) {
        this.tooHot = tooHot;
    }

    /** The text and script jobs printed, in order, as sent (GBK). */
    public synchronized List<String> printedText() {
        return new ArrayList<>(text);
    }

    /** The contents of the QR codes printed, in order. */
    public synchronized List<String> printedQrCodes() {
        return new ArrayList<>(qrCodes);
    }

    /**
     * The paper as printed by bitmap frames: 384 dots wide, one row per dot line received (paper
     * feeds are blank rows), black dots on white; null while nothing has been printed.
     */
    public synchronized Bitmap paper() {
        if (paperLines.isEmpty()) {
            return null;
        }
        int[] pixels = new int[PAPER_DOTS * paperLines.size()];
        for (int y = 0; y < paperLines.size(); y++) {
            byte[] line = paperLines.get(y);
            for (int x = 0; x < PAPER_DOTS; x++) {
                boolean black = (line[x / 8] & (0x80 >> (x % 8))) != 0;
                pixels[y * PAPER_DOTS + x] = black ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, PAPER_DOTS, paperLines.size(), Bitmap.Config.ARGB_8888);
    }

    /** Lines fed forward minus lines fed back. */
    public synchronized int linesFed() {
        return linesFed;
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
            case 0x53: // [font] (the text kept for a test is kept without it)
                in.u8();
                return K21Answer.ok(null);
            case 0x54: // [alignment] (likewise)
                in.u8();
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
                if (statusByte() == READY) {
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
        if (statusByte() != READY) {
            return status();
        }
        switch (mode) {
            case TEXT:
            case SCRIPT:
                text.add(new String(content, K21Bytes.GBK));
                break;
            case BITMAP:
                if (head.length != 6 || !printDots(head, content)) {
                    return K21Answer.error("01");
                }
                break;
            case BLACK_MARK:
            case BITMAP_HEADER:
                break;
            default:
                return K21Answer.error("01");
        }
        return status();
    }

    /**
     * Puts the dot lines of one bitmap frame on the paper. Head: width (BCD 2), dot lines (BCD 2),
     * blank dots left of the image (BCD 2, 0 for full-width lines). Each line takes width / 8
     * bytes rounded up, top line first; a feed frame (width 1 or 8, all zeros) gives blank lines.
     * A frame wider than the paper or shorter than its head says is refused.
     */
    private boolean printDots(byte[] head, byte[] dots) {
        int width = K21Bytes.bcdLength(head, 0);
        int lines = K21Bytes.bcdLength(head, 2);
        int left = K21Bytes.bcdLength(head, 4);
        int lineBytes = (width + 7) / 8;
        if (width == 0 || lines == 0 || left + width > PAPER_DOTS || dots.length < lines * lineBytes) {
            return false;
        }
        for (int y = 0; y < lines; y++) {
            byte[] line = new byte[LINE_BYTES];
            for (int x = 0; x < width; x++) {
                if ((dots[y * lineBytes + x / 8] & (0x80 >> (x % 8))) != 0) {
                    int dot = left + x;
                    line[dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
            paperLines.add(line);
        }
        return true;
    }

    private int statusByte() {
        return (paper ? READY : PAPER_OUT) | (tooHot ? TOO_HOT : READY);
    }

    private K21Answer status() {
        return K21Answer.ok(new byte[]{(byte) statusByte()});
    }
}
