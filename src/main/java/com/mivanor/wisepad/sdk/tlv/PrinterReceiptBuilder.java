package com.mivanor.wisepad.sdk.tlv;

import android.content.Context;
import android.graphics.Bitmap;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.data.ReceiptData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds a sale receipt as ESC/POS command bytes for a 58 mm Bluetooth receipt printer
 * (32 characters a line): text lines, the signature as a raster image when asked, a paper feed.
 */
public class PrinterReceiptBuilder {

    /** Which receipt: card sale, card sale on EMI, cash or cheque sale. */
    public enum ReceiptType {
        CARD,
        EMI,
        CASH
    }

    /** Characters on a line in the printer's standard font. */
    private static final int COLUMNS = 32;
    /** Grey level under which a signature pixel is printed. */
    private static final int THRESHOLD = 150;

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    /** context: the calling screen; plain text needs nothing from it. */
    public PrinterReceiptBuilder(Context context) {
    }

    /**
     * The receipt's printer bytes. The signature is printed when printSign is set and a signature
     * was drawn (signature not null); a PIN-verified card sale prints that instead.
     */
    public byte[] buildReceipt(ReceiptData data, Bitmap signature, boolean printSign, ReceiptType type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ resets the printer first, so bold, size or alignment left over from an earlier job
        // do not carry over.
        command(out, ESC, '@');
        // If printSign is set but no signature was drawn, the receipt falls back to the written
        // sign line.
        boolean withSignature = printSign && signature != null;
        // emvDetails is always true here, so chip card receipts from this builder always carry
        // TVR, TSI and TC.
        for (ReceiptLayout.Line line : ReceiptLayout.lines(data, type == ReceiptType.EMI,
                type == ReceiptType.CASH, withSignature, true)) {
            if (line.kind == ReceiptLayout.Line.SIGNATURE) {
                // ESC a 1 centres the signature image.
                command(out, ESC, 'a', 1);
                byte[] image = BBDeviceController.getImageCommand(ReceiptLayout.signatureForPaper(signature), THRESHOLD);
                out.write(image, 0, image.length);
                out.write(LF);
            } else if (line.kind == ReceiptLayout.Line.SEPARATOR) {
                command(out, ESC, 'a', 0);
                char[] rule = new char[COLUMNS];
                Arrays.fill(rule, '-');
                text(out, new String(rule));
            } else {
                // A label-value line is always left aligned. The padding spaces are what push the
                // value to the right edge.
                command(out, ESC, 'a', line.value != null ? 0 : line.align);
                command(out, ESC, 'E', line.bold ? 1 : 0);
                // double height only, so a large line still holds COLUMNS characters
                command(out, GS, '!', line.large ? 0x01 : 0x00);
                if (line.value == null) {
                    text(out, line.text);
                } else if (line.text.length() + 1 + line.value.length() <= COLUMNS) {
                    text(out, line.text + spaces(COLUMNS - line.text.length() - line.value.length()) + line.value);
                } else {
                    text(out, line.text);
                    text(out, spaces(COLUMNS - line.value.length()) + line.value);
                }
            }
        }
        // Bold and size are turned off after the last line, so the next job starts in plain text.
        command(out, ESC, 'E', 0);
        command(out, GS, '!', 0x00);
        // feed the receipt past the tear bar
        command(out, ESC, 'd', 4);
        return out.toByteArray();
    }

    /** The same receipt; the cash sale screen's name for buildReceipt. */
    public byte[] build(ReceiptData data, Bitmap signature, boolean printSign, ReceiptType type) {
        return buildReceipt(data, signature, printSign, type);
    }

    private static void command(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    /** One line of text; characters the printer lacks print as '?'. */
    private static void text(ByteArrayOutputStream out, String line) {
        byte[] bytes = line.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(LF);
    }

    private static String spaces(int count) {
        // A negative count gives no spaces rather than an exception. This happens when the value
        // is longer than a line.
        char[] blank = new char[Math.max(0, count)];
        Arrays.fill(blank, ' ');
        return new String(blank);
    }
}
