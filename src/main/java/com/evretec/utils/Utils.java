package com.evretec.utils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Debug helper of the camera scanner: saves preview frames as JPEG files.
 */
public class Utils {

    private static final String TAG = "Utils";
    private static final String PICTURE_DIR = "barcode_pictures";
    private static final int JPEG_QUALITY = 90;

    /**
     * Saves one NV21 preview frame of width x height as a JPEG under
     * &lt;shared storage&gt;/barcode_pictures/, named by time, decoder type and outcome, e.g.
     * 1700000000000_type1_ok.jpg or ..._fail.jpg. Failures are only logged.
     */
    public static void savaPicture(byte[] data, int width, int height, int decodeType, boolean decoded) {
        // An NV21 frame holds width*height luma bytes plus half as many chroma bytes. 640x480
        // needs 460800 bytes, so shorter data is rejected before YuvImage sees it.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            Log.e(TAG, "savaPicture: no usable frame");
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), PICTURE_DIR);
        // mkdirs also returns false for an existing directory, so it is only called when the
        // directory is missing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "savaPicture: cannot create " + dir);
            return;
        }
        String name = System.currentTimeMillis() + "_type" + decodeType + (decoded ? "_ok" : "_fail") + ".jpg";
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
            image.compressToJpeg(new Rect(0, 0, width, height), JPEG_QUALITY, out);
            out.flush();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "savaPicture " + file + " failed: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing left to do
                }
            }
        }
    }
}
