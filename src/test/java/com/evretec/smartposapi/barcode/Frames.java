package com.evretec.smartposapi.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/** Camera preview frames (NV21) showing a barcode, drawn with zxing's writer. */
final class Frames {

    private Frames() {
    }

    /**
     * A width x height NV21 frame of a camera held sideways in front of the code: the decoders
     * turn frames by 90 degrees, so the code is drawn upright in the turned picture.
     */
    static byte[] nv21(String text, BarcodeFormat format, int width, int height) throws WriterException {
        int uprightWidth = height;
        int uprightHeight = width;
        // Three quarters of the shorter upright side: for 640x480 that is 480 * 3 / 4 = 360.
        int side = Math.min(uprightWidth, uprightHeight) * 3 / 4;
        // QR codes are drawn square; other formats half as high as wide.
        BitMatrix code = new MultiFormatWriter().encode(text, format, side, format == BarcodeFormat.QR_CODE ? side : side / 2);
        int left = (uprightWidth - code.getWidth()) / 2;
        int top = (uprightHeight - code.getHeight()) / 2;
        // NV21 holds a full luma plane, then chroma at a quarter resolution: 1.5 bytes per pixel.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // Luma white and chroma 128, so the picture has no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Frame x runs down the upright picture and frame y runs across it from right to
                // left.
                int col = height - 1 - y - left;
                int row = x - top;
                if (col >= 0 && row >= 0 && col < code.getWidth() && row < code.getHeight() && code.get(col, row)) {
                    frame[x + y * width] = 0;
                }
            }
        }
        return frame;
    }
}
