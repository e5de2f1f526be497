package com.mivanor.wisepad.sdk.tlv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.data.ReceiptData;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Builds a sale receipt for the WisePOS NEO's printer: the receipt is drawn on a 384-dot wide
 * picture and turned into printer image commands (at most 2000 dot rows each, as
 * MSNEOPrinterActivity prints), for deviceController.print.
 */
public class WisePosReceiptBuilder {

    /** Which receipt: card sale, card sale on EMI, cash or cheque sale. */
    public enum ReceiptType {
        CARD,
        EMI,
        CASH
    }

    /**
     * This is the paper width in dots. It equals ReceiptLayout.SIGNATURE_WIDTH, so a scaled
     * signature fits the width.
     */
    private static final int WIDTH = 384;
    /** Dot rows in one image command. */
    private static final int SLICE_HEIGHT = 2000;
    /** Grey level under which a pixel is printed (as MSNEOPrinterActivity). */
    private static final int THRESHOLD = 150;
    private static final float TEXT_SIZE = 22f;
    private static final float LARGE_TEXT_SIZE = 30f;
    private static final int GAP = 8;
    /** Blank rows after the receipt, to take it past the tear bar. */
    private static final int FEED = 60;

    /** context: the calling screen; drawing needs nothing from it. */
    public WisePosReceiptBuilder(Context context) {
    }

    /**
     * The receipt's image commands. The signature is printed when printSign is set and a signature
     * was drawn (signature not null); emvPrint adds TVR, TSI and the certificate for chip cards.
     */
    public byte[] buildReceipt(ReceiptData data, Bitmap signature, boolean printSign, ReceiptType type,
            boolean emvPrint) {
        boolean withSignature = printSign && signature != null;
        // Only a type of CASH gives a cash receipt. The signature is passed on only when it goes
        // on the receipt.
        return render(ReceiptLayout.lines(data, type == ReceiptType.EMI, type == ReceiptType.CASH,
                withSignature, emvPrint), withSignature ? signature : null);
    }

    /** The receipt of a card sale on EMI, with its EMI details, whatever the type says. */
    public byte[] buildReceiptWithEmi(ReceiptData data, Bitmap signature, boolean printSign, ReceiptType type,
            boolean emvPrint) {
        boolean withSignature = printSign && signature != null;
        // emi is true and cash is false whatever the type is.
        return render(ReceiptLayout.lines(data, true, false, withSignature, emvPrint),
                withSignature ? signature : null);
    }

    private byte[] render(List<ReceiptLayout.Line> lines, Bitmap signature) {
        Bitmap paperSignature = signature == null ? null : ReceiptLayout.signatureForPaper(signature);
        // The first pass, with no canvas, only measures. It lets the bitmap be made exactly as
        // tall as the receipt, so both passes must lay the lines out the same way.
        int height = draw(lines, paperSignature, null);
        Bitmap receipt = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receipt);
        // A new ARGB_8888 bitmap is fully transparent, so it is painted white before drawing.
        canvas.drawColor(Color.WHITE);
        draw(lines, paperSignature, canvas);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: a receipt of 4500 rows goes out as slices of 2000, 2000 and 500 rows. Each
        // slice is its own image command, appended in order.
        for (int top = 0; top < height; top += SLICE_HEIGHT) {
            Bitmap slice = Bitmap.createBitmap(receipt, 0, top, WIDTH, Math.min(SLICE_HEIGHT, height - top));
            byte[] command = BBDeviceController.getImageCommand(slice, THRESHOLD);
            out.write(command, 0, command.length);
        }
        return out.toByteArray();
    }

    /** Lays the lines out top to bottom, drawing them when canvas is given; returns the height used. */
    private int draw(List<ReceiptLayout.Line> lines, Bitmap signature, Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2f);
        // Drawing starts one GAP below the top edge.
        float y = GAP;
        for (ReceiptLayout.Line line : lines) {
            if (line.kind == ReceiptLayout.Line.SIGNATURE) {
                if (canvas != null) {
                    // The signature is centred across the width. It is the scaled copy, which is
                    // set whenever the layout holds a signature line.
                    canvas.drawBitmap(signature, (WIDTH - signature.getWidth()) / 2f, y, null);
                }
                y += signature.getHeight() + GAP;
            } else if (line.kind == ReceiptLayout.Line.SEPARATOR) {
                // A rule has GAP space above and below it.
                y += GAP;
                if (canvas != null) {
                    canvas.drawLine(0, y, WIDTH, y, paint);
                }
                y += GAP;
            } else {
                paint.setTextSize(line.large ? LARGE_TEXT_SIZE : TEXT_SIZE);
                paint.setTypeface(line.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                if (line.value == null) {
                    y = wrapped(canvas, paint, line.text, line.align, y);
                } else if (paint.measureText(line.text) + GAP + paint.measureText(line.value) <= WIDTH) {
                    row(canvas, paint, line.text, ReceiptLayout.LEFT, y);
                    y = row(canvas, paint, line.value, ReceiptLayout.RIGHT, y);
                } else {
                    y = wrapped(canvas, paint, line.text, ReceiptLayout.LEFT, y);
                    y = wrapped(canvas, paint, line.value, ReceiptLayout.RIGHT, y);
                }
            }
        }
        // The height is rounded up so the last row is not cut, and FEED blank rows are added.
        return (int) Math.ceil(y) + FEED;
    }

    /** Text broken into as many rows as it needs; returns the top of the next row. */
    private static float wrapped(Canvas canvas, Paint paint, String text, int align, float y) {
        int start = 0;
        while (start < text.length()) {
            // At least one character goes on each row, so a character wider than the paper cannot
            // make the loop run forever.
            int count = Math.max(1, paint.breakText(text, start, text.length(), true, WIDTH, null));
            int end = start + count;
            // break at the last space when a word would be cut
            if (end < text.length()) {
                // This finds the last space at or before the cut. A row that holds a single long
                // word is cut mid-word.
                int space = text.lastIndexOf(' ', end);
                if (space > start) {
                    end = space + 1;
                }
            }
            // trim drops the space a break leaves at the end of the row.
            y = row(canvas, paint, text.substring(start, end).trim(), align, y);
            start = end;
        }
        return y;
    }

    /** One row of text placed by align; returns the top of the next row. */
    private static float row(Canvas canvas, Paint paint, String text, int align, float y) {
        if (canvas != null) {
            float width = paint.measureText(text);
            float x = align == ReceiptLayout.CENTER ? (WIDTH - width) / 2f
                    : align == ReceiptLayout.RIGHT ? WIDTH - width : 0f;
            // y is the top of the row, and ascent is negative, so subtracting it puts the baseline
            // inside the row. A negative x, from text wider than the paper, is clamped to 0.
            canvas.drawText(text, Math.max(0f, x), y - paint.ascent(), paint);
        }
        // Rows advance by the font spacing whether the pass measures or draws.
        return y + paint.getFontSpacing();
    }
}
