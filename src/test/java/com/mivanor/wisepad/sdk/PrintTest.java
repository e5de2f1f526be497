/*
 * Prints through the Print helper onto the LegacyPrinter of the K21 test app and checks the
 * rendered paper bitmap. Text split at each <br> should give one band of ink per line, and an
 * image printed afterwards is added below the text at its own height, centred across the paper.
 * Native graphics mode is used so that the bitmap holds rendered pixels that can be inspected.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evretec.smartposapi.printer.Align;
import com.evretec.smartposapi.printer.PrintRespCode;

import devices.k21.K21TestApp;
import devices.k21.LegacyPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {

    private LegacyPrinter printer;

    @Before
    public void start() throws Exception {
        printer = K21TestApp.start().k21().printer();
        Print.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void textIsPrintedOneLinePerBrAndTheImageBelowIt() {
        assertEquals(PrintRespCode.Print_Success, Print.StartPrinting("Table 12<br>Paneer tikka x2<br>Total 480.00"));
        Bitmap text = printer.paper();
        // Three segments separated by two <br> tags give three bands.
        assertEquals(3, inkBands(text));

        Bitmap logo = Bitmap.createBitmap(100, 30, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        assertEquals(PrintRespCode.Print_Success, Print.StartPrintingImage(logo, Align.CENTER));

        Bitmap receipt = printer.paper();
        // The image adds exactly its 30 dot rows to the paper height.
        assertEquals(text.getHeight() + 30, receipt.getHeight());
        // the image is centred: (384 - 100) / 2 = 142 blank dots on its left
        int last = receipt.getHeight() - 1;
        // Columns 141 and 242 lie just outside the image, while 142 and 241 are its first and last
        // columns, since 142 + 100 - 1 = 241; the last row is read because the image sits at the
        // bottom.
        assertEquals(Color.WHITE, receipt.getPixel(141, last));
        assertEquals(Color.BLACK, receipt.getPixel(142, last));
        assertEquals(Color.BLACK, receipt.getPixel(241, last));
        assertEquals(Color.WHITE, receipt.getPixel(242, last));
    }

    /** Runs of dot rows with ink, separated by blank rows: the printed text lines. */
    private static int inkBands(Bitmap paper) {
        // A band is counted on each change from a blank row to an inked row, so rows blank, ink,
        // ink, blank, ink give 2. Only pure black pixels count as ink, and the inner loop stops at
        // the first one it finds.
        int bands = 0;
        boolean inBand = false;
        for (int y = 0; y < paper.getHeight(); y++) {
            boolean ink = false;
            for (int x = 0; x < paper.getWidth() && !ink; x++) {
                ink = paper.getPixel(x, y) == Color.BLACK;
            }
            if (ink && !inBand) {
                bands++;
            }
            inBand = ink;
        }
        return bands;
    }
}
