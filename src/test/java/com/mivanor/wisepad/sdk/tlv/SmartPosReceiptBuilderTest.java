/*
 * Prints receipts through SmartPosReceiptBuilder onto the K21 test app's printer, whose paper()
 * returns the printed output as a bitmap, and counts the dot rows that are black across the full
 * width. start() brings up the printer before each test and then creates the builder on the test
 * application. Each receipt must report Print_Success from startPrint before its paper is checked.
 */
package com.mivanor.wisepad.sdk.tlv;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evretec.smartposapi.printer.PrintRespCode;
import com.mivanor.wisepad.sdk.data.ReceiptData;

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
public class SmartPosReceiptBuilderTest {

    private LegacyPrinter paper;
    private SmartPosReceiptBuilder builder;

    @Before
    public void start() throws Exception {
        // Taken before the builder is created, so the receipts below land on this printer's paper.
        paper = K21TestApp.start().k21().printer();
        builder = new SmartPosReceiptBuilder(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signatureIsPrintedOnlyWhenAskedFor() {
        Bitmap signature = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.BLACK);

        assertEquals(PrintRespCode.Print_Success, builder.buildReceipt(sale(), signature, false,
                SmartPosReceiptBuilder.ReceiptType.CARD, false).startPrint());
        // Without the signature no row is black edge to edge, so the receipt's text never produces
        // a full row here.
        assertEquals(0, fullRows(paper.paper()));

        // 600 x 200 fits the paper as 384 x 128: that many dot rows fully inked
        assertEquals(PrintRespCode.Print_Success, builder.buildReceipt(sale(), signature, true,
                SmartPosReceiptBuilder.ReceiptType.CARD, false).startPrint());
        // 600 wide scaled to 384 is a factor of 0.64, and 200 x 0.64 = 128 rows.
        assertEquals(128, fullRows(paper.paper()));
    }

    private static ReceiptData sale() {
        ReceiptData data = new ReceiptData();
        data.merchantName = "DINE TOUCH";
        data.mId = "100000000012";
        data.tId = "DT000012";
        data.cardNo = "XXXX XXXX XXXX 0119";
        data.currency = "INR";
        data.totalAmount = "480";
        data.authCode = "A1B2C3";
        return data;
    }

    /** Dot rows printed black from edge to edge. */
    private static int fullRows(Bitmap printed) {
        int rows = 0;
        for (int y = 0; y < printed.getHeight(); y++) {
            boolean full = true;
            // The && full condition stops the scan at the first pixel that is not black.
            for (int x = 0; x < printed.getWidth() && full; x++) {
                // An exact match with opaque black, so a grey or transparent pixel spoils the row.
                full = printed.getPixel(x, y) == Color.BLACK;
            }
            rows += full ? 1 : 0;
        }
        return rows;
    }
}
