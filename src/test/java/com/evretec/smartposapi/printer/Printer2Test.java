/*
 * Prints through Printer2 onto a simulated K21 printer that renders into a bitmap, so receipts can
 * be checked dot row by dot row. Each test starts a fresh test app and initialises the printer
 * singleton. The tests cover appending entities and printing, paper and heat failures that print
 * nothing, codes that are refused for their width, and where preferences end up when storage is
 * mounted.
 */
package com.evretec.smartposapi.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import devices.k21.K21TestApp;
import devices.k21.LegacyPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Printer2Test {

    private LegacyPrinter paper;
    private Printer2 printer;

    @Before
    public void start() throws Exception {
        // Initialisation must succeed before any append or print.
        paper = K21TestApp.start().k21().printer();
        printer = Printer2.getInstance();
        assertEquals(PrintRespCode.Print_Success, printer.initPrinter());
    }

    @Test
    public void receiptWithTextImageBarcodeAndQrCodeIsPrintedLineByLine() {
        // Append methods return 0 when the entity is queued.
        assertEquals(0, printer.appendTextEntity(new TextEntity("Dine Touch  Table 12", FontLattice.TWENTY_FOUR,
                true, Align.CENTER)));
        assertEquals(0, printer.appendImage(logo(120, 40), Align.CENTER));
        assertEquals(0, printer.appendBarCode(300, 60, 20, 0, "INV-000123"));
        assertEquals(0, printer.appendQrCode(200, 200, 92, "https://dine.example/r/12"));

        assertEquals(PrintRespCode.Print_Success, printer.startPrint());

        // text line 24 + logo 40 + barcode 60 + QR code 200 dot lines
        Bitmap receipt = paper.paper();
        // The paper is 384 dots wide whatever the content.
        assertEquals(384, receipt.getWidth());
        // Entities stack with no gaps: 24 + 40 + 60 + 200 = 324 rows.
        assertEquals(24 + 40 + 60 + 200, receipt.getHeight());
        // Each band has some ink: rows 0 to 24 for the text, 24 to 64 for the logo, 64 to 124 for
        // the barcode and 124 to 324 for the QR code.
        assertTrue(inked(receipt, 0, 24));
        assertTrue(inked(receipt, 24, 64));
        assertTrue(inked(receipt, 64, 124));
        assertTrue(inked(receipt, 124, 324));
    }

    @Test
    public void printerOutOfPaperFailsThePrint() {
        // With no paper reported the print fails as paper lack and no bitmap is produced.
        paper.setPaper(false);
        printer.appendImage(logo(120, 40), Align.LEFT);

        assertEquals(PrintRespCode.Printer_PaperLack, printer.startPrint());
        assertNull(paper.paper());
    }

    @Test
    public void printerTooHotFailsThePrint() {
        // A too-hot report likewise ends the print before anything reaches the paper.
        paper.setTooHot(true);
        printer.appendImage(logo(120, 40), Align.LEFT);

        assertEquals(PrintRespCode.Printre_TooHot, printer.startPrint());
        assertNull(paper.paper());
    }

    @Test
    public void codeWiderThanThePaperIsRefused() {
        // 300 dots at offset 100 end past dot 384
        assertEquals(PrintRespCode.Printer_Bitmap_TooWide, printer.printQrCode(300, 300, 100, "https://dine.example"));
        // A refused code must not produce any paper.
        assertNull(paper.paper());
    }

    @Test
    public void barcodeTooLongForItsWidthIsRefusedAsAWidthOverflow() {
        // At 40 dots this content does not fit; the append call reports that with its own integer
        // code, not a PrintRespCode.
        assertEquals(Printer2.APPEND_RESULT_WIDTH_OVERFLOW, printer.appendBarCode(40, 60, 0, 0, "INV-000123"));
    }

    @Test
    public void printerOnMountedStorageLeavesTheAppsOtherPreferencesPrivate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // Building the printer with mounted storage is what is under test; the preferences file
        // below belongs to another part of the app.
        new Printer2(context);

        assertTrue(context.getSharedPreferences("printer2TestOther", Context.MODE_PRIVATE).edit()
                .putString("table", "12").commit());

        File shared = new File("/mnt/sdcard/printer/new_shared_pres/printer2TestOther.xml");
        // delete() returns false when no such file exists, so false means the other preferences
        // file was not written to the shared folder.
        boolean movedOut = shared.delete();
        assertFalse(movedOut);
    }

    /** A black frame with a black bar across, on white. */
    static Bitmap logo(int width, int height) {
        // With a height of 40, the black rows are 0 to 3 (top), 18 to 21 (middle bar) and 36 to 39
        // (bottom).
        Bitmap logo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        Canvas canvas = new Canvas(logo);
        canvas.drawRect(0, 0, width, 4, black);
        canvas.drawRect(0, height / 2 - 2, width, height / 2 + 2, black);
        canvas.drawRect(0, height - 4, width, height, black);
        return logo;
    }

    /** Whether any dot in rows from (inclusive) to (exclusive) is black. */
    static boolean inked(Bitmap paper, int from, int to) {
        // Stops at the first dot that is exactly Color.BLACK; grey dots do not count as ink.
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
