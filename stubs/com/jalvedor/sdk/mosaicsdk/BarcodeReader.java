// Stand-in for the jalvedor Mosaic barcode SDK's reader (a native image decoder that can't be had
// here): the decoding of a Bitmap is handed on to zxing, limited to the formats asked for.
package com.jalvedor.sdk.mosaicsdk;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/** Reads the barcodes of the given formats from pictures. */
public class BarcodeReader {

    private final MultiFormatReader reader = new MultiFormatReader();

    public BarcodeReader(BarcodeFormat... formats) {
        Set<com.google.zxing.BarcodeFormat> possible = EnumSet.noneOf(com.google.zxing.BarcodeFormat.class);
        for (BarcodeFormat format : formats) {
            com.google.zxing.BarcodeFormat zxing = toZxing(format);
            if (zxing != null) {
                possible.add(zxing);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        reader.setHints(hints);
    }

    /** @return the barcode in the picture, or null when none of the asked formats is found */
    public Result decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            com.google.zxing.Result result = reader.decodeWithState(
                    new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                            new RGBLuminanceSource(width, height, pixels))));
            BarcodeFormat format = fromZxing(result.getBarcodeFormat());
            return format == null ? null : new Result(format, result.getText());
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private static com.google.zxing.BarcodeFormat toZxing(BarcodeFormat format) {
        switch (format) {
            case DataBar:
                return com.google.zxing.BarcodeFormat.RSS_14;
            case DataBarExpanded:
                return com.google.zxing.BarcodeFormat.RSS_EXPANDED;
            case DataBarLimited:
            case MicroPDF417:
                return null; // zxing has no reader for these
            default:
                return com.google.zxing.BarcodeFormat.valueOf(format.name());
        }
    }

    private static BarcodeFormat fromZxing(com.google.zxing.BarcodeFormat format) {
        switch (format) {
            case RSS_14:
                return BarcodeFormat.DataBar;
            case RSS_EXPANDED:
                return BarcodeFormat.DataBarExpanded;
            default:
                try {
                    return BarcodeFormat.valueOf(format.name());
                } catch (IllegalArgumentException e) {
                    return null;
                }
        }
    }

    /** One barcode read from a picture. */
    public static class Result {

        private final BarcodeFormat format;
        private final String text;

        Result(BarcodeFormat format, String text) {
            this.format = format;
            this.text = text;
        }

        public BarcodeFormat getFormat() {
            return format;
        }

        public String getText() {
            return text;
        }
    }
}
