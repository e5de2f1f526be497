package com.evretec.smartposapi.barcode.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Finds the front and rear camera ids and describes a camera by its largest picture size in units
 * of 10,000 pixels (万), e.g. "800万" for an 8-megapixel camera.
 */
public class CameraInfo {

    private static final String TAG = "CameraInfo";

    /** Id of the first front-facing camera, or -1 when there is none. */
    public static int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** Id of the first rear-facing camera, or -1 when there is none. */
    public static int getRearCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Opens the camera briefly and rounds its largest picture size to whole megapixels, given in
     * units of 万 pixels ("800万"); "" when there is no such camera or it cannot be opened.
     */
    public static String getCameraDescription(int cameraId) {
        // Checked first so Camera.open is never tried with an id outside 0..count-1.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return "";
        }
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
            long maxPixels = 0;
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    // Widened to long before multiplying, so the product cannot overflow int.
                    maxPixels = Math.max(maxPixels, (long) size.width * size.height);
                }
            }
            if (maxPixels == 0) {
                return "";
            }
            // 3264 x 2448 = 7,990,272 pixels rounds to 8 and gives "800万". 640 x 480 rounds to 0
            // and is raised to 1, giving "100万".
            long megaPixels = Math.max(1, Math.round(maxPixels / 1000000.0));
            return (megaPixels * 100) + "万";
        } catch (RuntimeException e) {
            Log.e(TAG, "camera " + cameraId + " not readable: " + e);
            return "";
        } finally {
            // Released on every path, so the camera is never left open by a description.
            if (camera != null) {
                camera.release();
            }
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The lowest id with the wanted facing wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
