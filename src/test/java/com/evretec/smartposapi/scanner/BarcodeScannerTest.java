/*
 * Renders a Code 128 barcode with ZXing into a bitmap and checks that BarcodeScanner decodes it
 * under one build model only. The same picture is read twice, with the model switched between the
 * reads. The second scanner is also asked for CODE_128, yet it must return null.
 */
package com.evretec.smartposapi.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.jalvedor.sdk.mosaicsdk.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    @Test
    public void readsTheBarcodeInAPictureOnAnI80Only() throws Exception {
        BitMatrix code = new MultiFormatWriter().encode("PAY-2024-0042",
                com.google.zxing.BarcodeFormat.CODE_128, 400, 120);
        // The bitmap is sized from the matrix, and each matrix cell becomes one black or white
        // pixel.
        Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        ShadowBuild.setModel("i80");
        // The first scanner accepts QR and Code 128 and reports the format it found as a name
        // string.
        BarcodeScanner.ScanResult result = new BarcodeScanner(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128).read(picture);
        ShadowBuild.setModel("P990");
        BarcodeScanner.ScanResult other = new BarcodeScanner(BarcodeFormat.CODE_128).read(picture);

        assertEquals("CODE_128", result.getBarCodeType());
        assertEquals("PAY-2024-0042", result.getBarCodeValue());
        assertNull(other);
    }
}
