package com.evretec.smartposapi.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap helpers for the printer: scaling, and conversion to the printer's 1-bit dot rows (384
 * dots a row, 48 bytes, leftmost dot in the high bit, 1 = black) cut into 32-row frames.
 */
public class BitmapUtils {

    private static final int PAPER_DOTS = 384;
    /**
     * 384 / 8 = 48 bytes a row.
     */
    private static final int ROW_BYTES = PAPER_DOTS / 8;
    /**
     * A full frame is 32 * 48 = 1536 bytes.
     */
    private static final int FRAME_ROWS = 32;

    private BitmapUtils() {
    }

    /**
     * Converts the top-left width x height area of a bitmap into print frames. A pixel prints black
     * when its grey level (blended onto white paper) is below threshold. Dots are shifted right by
     * xOffset; what falls past dot 383 or outside the bitmap stays white. With reverse the image
     * area prints inverted (white on black).
     *
     * @return one array per frame of 32 rows (the last frame holds the rest), 48 bytes a row
     */
    public static byte[][] drawPxPonit(Bitmap bitmap, int width, int height, int xOffset, boolean reverse,
                                       int threshold) {
        if (bitmap == null || width <= 0 || height <= 0) {
            // Returns an empty array, never null, so callers can loop without a check.
            return new byte[0][];
        }
        // The area beyond the bitmap's own size still gets rows and dots; they print white, or
        // black with reverse.
        int srcWidth = Math.min(width, bitmap.getWidth());
        int srcHeight = Math.min(height, bitmap.getHeight());
        // At least 1 element, so the buffer is valid even for a bitmap 0 pixels wide.
        int[] row = new int[Math.max(srcWidth, 1)];

        // Rounds up: a height of 70 gives 3 frames of 32, 32 and 6 rows.
        int frames = (height + FRAME_ROWS - 1) / FRAME_ROWS;
        byte[][] out = new byte[frames][];
        for (int f = 0; f < frames; f++) {
            // Last frame of the 70-row example: 70 - 64 = 6 rows, 288 bytes.
            int rows = Math.min(FRAME_ROWS, height - f * FRAME_ROWS);
            byte[] data = new byte[rows * ROW_BYTES];
            for (int r = 0; r < rows; r++) {
                int y = f * FRAME_ROWS + r;
                // Rows below the bitmap skip getPixels; the stale buffer is ignored because
                // inBitmap is false.
                boolean inBitmap = y < srcHeight && srcWidth > 0;
                if (inBitmap) {
                    bitmap.getPixels(row, 0, srcWidth, 0, y, srcWidth, 1);
                }
                for (int x = 0; x < width; x++) {
                    int dot = xOffset + x;
                    // A negative xOffset drops the leftmost dots, and a large one drops the
                    // rightmost.
                    if (dot < 0 || dot >= PAPER_DOTS) {
                        continue;
                    }
                    boolean black = inBitmap && x < srcWidth && grey(row[x]) < threshold;
                    // Black XOR reverse: with reverse, white pixels and the area outside the
                    // bitmap print black.
                    if (black != reverse) {
                        // For example, dot 10 sets byte 1 of the row with mask 0x80 >> 2 = 0x20.
                        data[r * ROW_BYTES + dot / 8] |= (byte) (0x80 >> (dot % 8));
                    }
                }
            }
            out[f] = data;
        }
        return out;
    }

    /** Grey level 0..255 of a pixel laid on white paper (a transparent pixel is white). */
    private static int grey(int color) {
        int alpha = Color.alpha(color);
        // The weights add up to 1000, so white gives 255. The largest sum, 255 * 1000, fits an
        // int.
        int lum = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // Opaque black gives 0 and fully transparent gives 255; black at alpha 128 gives 255 - 255
        // * 128 / 255 = 127.
        return 255 - (255 - lum) * alpha / 255;
    }

    /**
     * Scales a bitmap keeping its proportions. A size of 0 (or less) is free: with only a width the
     * height follows, with both the image fits inside the box.
     */
    public static Bitmap ratio(Bitmap bitmap, float pixelW, float pixelH) {
        if (bitmap == null) {
            return null;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float scale;
        if (pixelW > 0 && pixelH > 0) {
            // Fits inside the box: 200 x 100 into 100 x 100 gives scale 0.5, so 100 x 50.
            scale = Math.min(pixelW / w, pixelH / h);
        } else if (pixelW > 0) {
            scale = pixelW / w;
        } else if (pixelH > 0) {
            scale = pixelH / h;
        } else {
            // With no size given, the same bitmap comes back, not a copy.
            return bitmap;
        }
        // Never below 1 pixel: 1000 x 4 scaled to width 48 gives a height of 0.192, which rounds
        // to 0 and is raised to 1.
        int newW = Math.max(1, Math.round(w * scale));
        int newH = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true);
    }

    /**
     * The ints widen to float, so 0 or less still means free.
     */
    public static Bitmap ratio(Bitmap bitmap, int pixelW, int pixelH) {
        return ratio(bitmap, (float) pixelW, (float) pixelH);
    }

    /**
     * Stretches a bitmap to exactly width x height without smoothing, so bars and modules keep
     * hard edges.
     */
    public static Bitmap ratio2(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            // A bad size returns the input unchanged, not null.
            return bitmap;
        }
        // No filtering, so each pixel keeps its original colour with no blending.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }
}
