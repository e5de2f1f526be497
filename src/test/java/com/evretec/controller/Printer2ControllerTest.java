/*
 * Checks that Printer2Controller renders text to the printer as dot lines, by looking at the
 * pixels of the paper bitmap the printer keeps. Two text lines are appended, printed, and then
 * located row by row on the paper.
 */
package com.evretec.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evretec.smartposapi.printer.PrintRespCode;

import devices.k21.K21TestApp;
import devices.k21.LegacyPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Printer2ControllerTest {

    private LegacyPrinter printer;

    @Before
    public void start() throws Exception {
        printer = K21TestApp.start().k21().printer();
    }

    @Test
    public void eachTextLineIsPrintedAsItsOwnDotLines() throws Exception {
        Printer2Controller controller = Printer2Controller.getInstance();
        assertTrue(controller.initPrinter());
        assertEquals(0, controller.getPrinterStatus());

        controller.appendPrintString("Table 12\nTotal 480.00\n");
        assertEquals(PrintRespCode.Print_Success, controller.startPrint());

        // each line: 24-dot font plus the default line space of 3
        Bitmap paper = printer.paper();
        // Two lines of 27 dots give a paper height of 54.
        assertEquals(2 * (24 + 3), paper.getHeight());
        // Text is at rows 0-24 and 27-51; the gaps at 24-27 and 51-54 must stay blank.
        assertTrue(inked(paper, 0, 24));
        assertTrue(inked(paper, 27, 51));
        assertTrue(!inked(paper, 24, 27) && !inked(paper, 51, 54));
    }

    /**
     * Scans rows from up to but excluding to across the full width and stops at the first pixel
     * exactly equal to Color.BLACK; grey pixels do not count.
     */
    private static boolean inked(Bitmap paper, int from, int to) {
        for (int y = from; y < to; y++) {
            for (int x = 0; x < paper.getWidth(); x++) {
                if (paper.getPixel(x, y) == Color.BLACK) {
                    return true;
                }
            }
        }
        return false;
    }
}
