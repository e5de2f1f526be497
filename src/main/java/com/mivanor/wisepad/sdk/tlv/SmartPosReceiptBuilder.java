package com.mivanor.wisepad.sdk.tlv;

import android.content.Context;
import android.graphics.Bitmap;

import com.evretec.smartposapi.printer.Align;
import com.evretec.smartposapi.printer.FontLattice;
import com.evretec.smartposapi.printer.Printer2;
import com.evretec.smartposapi.printer.TextEntity;
import com.mivanor.wisepad.sdk.data.ReceiptData;

/**
 * Builds a sale receipt as a print job for the terminal's own printer (WisePOS PLUS): a Printer2
 * holding the receipt's text lines and the signature picture, printed by MSPrinterService.
 */
public class SmartPosReceiptBuilder {

    /** Which receipt: card sale or card sale on EMI. */
    public enum ReceiptType {
        CARD,
        EMI
    }

    /** Paper fed after the receipt, in units of 24 dot rows. */
    private static final int FEED_LINES = 3;

    private final Context context;

    public SmartPosReceiptBuilder(Context context) {
        this.context = context;
    }

    /**
     * A new print job holding the receipt. The signature is printed when printSign is set and a
     * signature was drawn (signature not null); emvPrint adds TVR, TSI and the certificate for
     * chip cards.
     */
    public Printer2 buildReceipt(ReceiptData data, Bitmap signature, boolean printSign, ReceiptType type,
            boolean emvPrint) {
        Printer2 printer = new Printer2(context);
        boolean withSignature = printSign && signature != null;
        // cash is always false, so this builder only prints card receipts.
        for (ReceiptLayout.Line line : ReceiptLayout.lines(data, type == ReceiptType.EMI, false,
                withSignature, emvPrint)) {
            if (line.kind == ReceiptLayout.Line.SIGNATURE) {
                // signature is not null here, because the layout adds a signature line only when
                // withSignature is set.
                printer.appendImage(ReceiptLayout.signatureForPaper(signature), Align.CENTER);
            } else if (line.kind == ReceiptLayout.Line.SEPARATOR) {
                printer.appendTextEntity2(printer.getSeparatorLinetEntity());
            } else {
                FontLattice size = line.large ? FontLattice.THIRTY_TWO : FontLattice.TWENTY_FOUR;
                if (line.value == null) {
                    // For a line without a value, the line's own alignment applies.
                    printer.appendTextEntity2(new TextEntity(line.text, size, line.bold, align(line.align)));
                } else {
                    // label on the left, value against the right edge of the same line
                    printer.appendTextEntity2(new TextEntity(line.text, size, line.bold, Align.LEFT, false));
                    printer.appendTextEntity2(new TextEntity(line.value, size, line.bold, Align.RIGHT, true));
                }
            }
        }
        printer.appendTakePaper(Printer2.FEEDING_PAPER, FEED_LINES);
        return printer;
    }

    private static Align align(int align) {
        if (align == ReceiptLayout.CENTER) {
            return Align.CENTER;
        }
        // Any other value falls back to LEFT.
        return align == ReceiptLayout.RIGHT ? Align.RIGHT : Align.LEFT;
    }
}
