/*
 * Checks that Decoder.decodeResult finds an EAN-13 code in a 640x480 NV21 frame once
 * CameraDecoder.init has been given decode type 2 and a scan window that covers the code.
 */
package com.evretec.smartposapi.barcode;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceView;

import com.evretec.smartposapi.barcode.camera.CameraParam;
import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    @After
    public void destroy() {
        CameraDecoder.destroy();
    }

    @Test
    public void zbarReadsTheBarcodeInTheScanWindowOfAFrame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraParam param = new CameraParam();
        param.setDecodeType(2);
        // 640x480 frame, turned upright: 480 wide, 640 high; the code sits in the middle
        param.setFramingRectInPreview(new Rect(40, 160, 440, 480));
        // The listener is left empty, since the result is taken straight from decodeResult.
        CameraDecoder.init(context, param, new SurfaceView(context), result -> { });

        byte[] frame = Frames.nv21("4006381333931", BarcodeFormat.EAN_13, 640, 480);
        // Width and height are those of the sideways frame, 640x480, not of the turned picture.
        BarcodeResult result = Decoder.decodeResult(frame, 640, 480);

        assertEquals("4006381333931", result.getText());
        assertEquals("EAN13", result.getFormat());
    }
}
