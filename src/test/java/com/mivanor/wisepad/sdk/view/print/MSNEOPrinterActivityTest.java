package com.mivanor.wisepad.sdk.view.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.view.ReaderJob;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/** The printer screen of a WisePOS NEO, whose card reader has the printer built in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MSNEOPrinterActivityTest extends ReaderJob {

    @Test
    public void receiptRowsArePrintedOnTheReadersPrinterOnceItConnects() throws Exception {
        // Set before the screen starts, so this is the model the screen sees.
        ShadowBuild.setModel("BBPOS_WSC2.0");
        // three rows on two lines: the second row stays on its line, the third goes right of it
        String rows = "[{\"printtext\":\"DINE TOUCH\",\"aline\":\"center\"},"
                + "{\"printtext\":\"Table 12\",\"aline\":\"left\",\"newLine\":false},"
                + "{\"printtext\":\"480.00\",\"aline\":\"right\"}]";
        MSNEOPrinterActivity printer = start(MSNEOPrinterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MSNEOPrinterActivity.class).putExtra("printdata", rows));
        TextView status = printer.findViewById(R.id.ms_neo_printer_TXT_status);
        String printed = printer.getString(R.string.printer_command_success);
        // getText returns a CharSequence, so the comparison uses contentEquals rather than equals.
        runUntil(() -> printed.contentEquals(status.getText()));

        List<byte[]> job = BBDeviceController.lastPrinted();
        // The whole receipt goes to the printer as one raster command.
        assertEquals(1, job.size());
        // Three rows, but the second has newLine false and shares its line with the third, so two
        // inked lines are expected.
        assertEquals(2, inkedLines(job.get(0)));
        printer.findViewById(R.id.ms_neo_printer_BTN_exit).performClick();
        // Exit after a successful print returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(printer).getResultCode());
    }

    @Test
    public void exitBeforeAnythingIsPrintedIsAFailedPrint() {
        ShadowBuild.setModel("BBPOS_WSC2.0");
        MSNEOPrinterActivity printer = start(MSNEOPrinterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MSNEOPrinterActivity.class)
                        .putExtra("printdata", "[{\"printtext\":\"DINE TOUCH\",\"aline\":\"center\"}]"));
        // Exit is pressed right after the start, before the reader has printed anything.
        printer.findViewById(R.id.ms_neo_printer_BTN_exit).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(printer).getResultCode());
        assertEquals("print failed.", shadowOf(printer).getResultIntent().getStringExtra("statusMessage"));
    }

    /**
     * Runs of dot rows with ink in a printer raster command (1D 76 30 00, width in bytes and
     * height, two bytes each low first, then the rows): the printed text lines.
     */
    private static int inkedLines(byte[] raster) {
        // Bytes 4 and 5 give the width in bytes and bytes 6 and 7 the height in dots, low byte
        // first: 0x30 0x00 gives a width of 48, and 0x10 0x01 gives a height of 272.
        int width = (raster[4] & 0xFF) | (raster[5] & 0xFF) << 8;
        int height = (raster[6] & 0xFF) | (raster[7] & 0xFF) << 8;
        int lines = 0;
        boolean inLine = false;
        // A line is counted each time an inked row follows a blank row or the start, so the rows
        // blank, ink, ink, blank, ink count as 2.
        for (int y = 0; y < height; y++) {
            boolean ink = false;
            for (int x = 0; x < width && !ink; x++) {
                // Row y starts at offset 8 + y * width, just after the 8-byte header; the loop
                // stops at the row's first nonzero byte.
                ink = raster[8 + y * width + x] != 0;
            }
            if (ink && !inLine) {
                lines++;
            }
            inLine = ink;
        }
        return lines;
    }
}
