package com.evretec.smartposapi.printer;

/**
 * One QR code to lay out on a print line: its content, size in dots, left offset and error
 * correction level (0 = L, 1 = M, 2 = Q, 3 = H).
 */
public class QrCodeEntity {
    /** Text encoded in the QR code. */
    public String barcode;
    /** Error correction level 0..3 (L, M, Q, H); 2 as Printer2.appendQrCode uses by default. */
    public int errorCorrectionLevel = 2;
    /** Width of the code in dots. */
    public int width;
    /** Height of the code in dots. */
    public int height;
    /** Blank dots left of the code. */
    public int leftOffset;
}
