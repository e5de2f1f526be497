package com.evretec.smartposapi.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws barcodes and QR codes as black-on-white bitmaps for the printer, encoded with zxing.
 */
public class GraphicsCodeUtils {

    /** QR error correction level used when the caller gives none: 2 (Q), as Printer2.appendQrCode. */
    private static final int DEFAULT_QR_LEVEL = 2;

    private GraphicsCodeUtils() {
    }

    /**
     * Draws a 1D barcode whose narrowest bar is pixel dots wide, with no quiet zone, height dots
     * high.
     *
     * @return the barcode, or null when it would be wider than maxWidth or the content cannot be
     *         encoded in that format
     */
    public static Bitmap CreateOneDCodeByPixel(String content, int maxWidth, int height, BarcodeFormat format,
                                               int pixel) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        // A pixel of 0 or less still draws one dot per module.
        int module = Math.max(1, pixel);
        int rows = Math.max(1, height);
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // With no quiet zone, the bitmap width is exactly modules times pixel.
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix;
        try {
            // Width 0 asks zxing for the bare code, one column per module.
            matrix = new MultiFormatWriter().encode(content, format, 0, 1, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int modules = matrix.getWidth();
        // For example, 95 modules at pixel 2 make 190 dots. A code wider than maxWidth is
        // rejected, not squeezed.
        int width = modules * module;
        if (width > maxWidth) {
            return null;
        }
        // Every row of a 1D code is the same, so one row is built and copied height times.
        int[] line = new int[width];
        for (int m = 0; m < modules; m++) {
            int color = matrix.get(m, 0) ? Color.BLACK : Color.WHITE;
            for (int i = 0; i < module; i++) {
                line[m * module + i] = color;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, rows, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows; y++) {
            bitmap.setPixels(line, 0, width, 0, y, width, 1);
        }
        return bitmap;
    }

    /**
     * Draws a code of the given format filling width x height (zxing scales the modules by a whole
     * number and centres them; a size too small for the code gives a larger bitmap). For QR codes
     * level is the error correction level 0..3 (L, M, Q, H); other formats use their own default.
     *
     * @return the code, or null when the content cannot be encoded
     */
    public static Bitmap Create2DCode(String content, BarcodeFormat format, int width, int height, int level) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (format == BarcodeFormat.QR_CODE) {
            ErrorCorrectionLevel[] levels = ErrorCorrectionLevel.values();
            // Out-of-range levels are clamped into 0..3, so -1 gives L and 9 gives H.
            hints.put(EncodeHintType.ERROR_CORRECTION, levels[Math.max(0, Math.min(levels.length - 1, level))]);
            // Lets text outside Latin-1 be encoded as UTF-8 bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        try {
            // Negative sizes become 0, which zxing takes as the code's own minimum size.
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, Math.max(0, width),
                    Math.max(0, height), hints);
            return toBitmap(matrix);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Draws a QR code filling width x height at the default error correction level. */
    public static Bitmap generateQRCode(String content, int width, int height) {
        return Create2DCode(content, BarcodeFormat.QR_CODE, width, height, DEFAULT_QR_LEVEL);
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // One int per pixel: a 400 x 400 code needs 160,000.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
