/*
 * Drives the camera scan path end to end under Robolectric. A shadow keeps the Camera the SDK
 * opens; the test then fires the preview surface's callbacks, starts the scan, feeds one NV21
 * frame drawn by Frames through that camera's preview callback, and idles the main looper until
 * the listener has a result. CameraDecoder is used through static calls, so it is destroyed after
 * each test.
 */
package com.evretec.smartposapi.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evretec.smartposapi.barcode.camera.CameraManager;
import com.evretec.smartposapi.barcode.camera.CameraParam;
import com.google.zxing.BarcodeFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDecoderTest.OpenedCamera.class)
public class CameraDecoderTest {

    /** Keeps the camera the SDK opens, so the test can play its preview frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static so the test can reach a camera opened deep inside the SDK; each open call
         * overwrites it.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera's own open, so the camera behaves as usual and only the
            // reference is kept.
            last = ShadowCamera.open(cameraId);
            return last;
        }
    }

    @After
    public void destroy() {
        CameraDecoder.destroy();
    }

    @Test
    public void aQrCodeInFrontOfTheCameraReachesTheListener() throws Exception {
        // Registers camera 0 as rear-facing, so the SDK finds a camera to open.
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        Context context = RuntimeEnvironment.getApplication();
        SurfaceView view = new SurfaceView(context);
        List<BarcodeResult> results = new CopyOnWriteArrayList<>();

        CameraDecoder.init(context, new CameraParam(), view, results::add);
        // Robolectric's fake holder creates no surface by itself, so each callback the SDK
        // registered is told of a created surface here, as the system would.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        CameraDecoder.startScan();
        // The frame is drawn at the preview size the camera manager chose, because the SDK reads
        // the NV21 bytes with those dimensions.
        Point size = CameraManager.getInstance().getPreviewSize();
        shadowOf(OpenedCamera.last).invokePreviewCallback(
                Frames.nv21("TABLE 12 / ORDER 4711", BarcodeFormat.QR_CODE, size.x, size.y));
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s: the decoded
        // result reaches the listener through the main looper, so it has to be pumped until
        // something arrives.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Exactly one result is expected for the one frame fed in.
        assertEquals(1, results.size());
        assertEquals("TABLE 12 / ORDER 4711", results.get(0).getText());
        // The format comes back as "QRCODE", not as zxing's enum name QR_CODE.
        assertEquals("QRCODE", results.get(0).getFormat());
    }
}
