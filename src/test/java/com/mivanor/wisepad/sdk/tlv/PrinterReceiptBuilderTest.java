/*
 * Checks the printer command bytes that PrinterReceiptBuilder produces for a sale, read back as
 * ISO-8859-1 text so printed labels can be matched by string. One test changes the card fields to
 * show that the EMV lines appear only for a chip application. The other changes the signature flag
 * and bitmap to show when a raster image takes the place of the drawn signature line. GraphicsMode
 * NATIVE gives real bitmap pixels, so the black signature has content to rasterize.
 */
package com.mivanor.wisepad.sdk.tlv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mivanor.wisepad.sdk.data.ReceiptData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterReceiptBuilderTest {

    private final PrinterReceiptBuilder builder = new PrinterReceiptBuilder(RuntimeEnvironment.getApplication());

    @Test
    public void emvDataIsPrintedOnlyForChipCards() {
        ReceiptData chip = sale();
        chip.appName = "VISA CREDIT";
        chip.appId = "A0000000031010";
        chip.tvr = "0000008000";
        chip.tsi = "E800";
        String chipReceipt = text(builder.buildReceipt(chip, null, false, PrinterReceiptBuilder.ReceiptType.CARD));
        // (?s) lets .* run across newlines; each pattern needs the label, one or more spaces, the
        // value and a line end, so "AID   A0000000031010\n" matches.
        assertTrue(chipReceipt.matches("(?s).*AID +A0000000031010\n.*"));
        assertTrue(chipReceipt.matches("(?s).*TVR +0000008000\n.*"));
        assertTrue(chipReceipt.matches("(?s).*TSI +E800\n.*"));

        // a swiped card: the gateway sends no card application
        ReceiptData swiped = sale();
        // Only tvr is set and appName and appId stay empty, yet TVR must still be left off, so the
        // EMV block is expected to follow the card application rather than the presence of a TVR
        // value.
        swiped.tvr = "0000000000";
        String swipedReceipt = text(builder.buildReceipt(swiped, null, false, PrinterReceiptBuilder.ReceiptType.CARD));
        assertTrue(swipedReceipt.contains("TOTAL"));
        assertFalse(swipedReceipt.contains("AID"));
        assertFalse(swipedReceipt.contains("TVR"));
    }

    @Test
    public void signatureImageIsPrintedOnlyWhenAskedAndSigned() {
        // A solid black 600 x 200 bitmap, so any image made from it has inked dots.
        Bitmap signature = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.BLACK);

        // Signature given and asked for: the image command must be present and the "SIGN: ___"
        // line absent.
        byte[] printed = builder.build(sale(), signature, true, PrinterReceiptBuilder.ReceiptType.CASH);
        assertTrue(hasRasterImage(printed));
        assertFalse(text(printed).contains("SIGN: ___"));

        // Same bitmap with the flag false: no image, and the blank signature line comes back.
        byte[] notAsked = builder.build(sale(), signature, false, PrinterReceiptBuilder.ReceiptType.CASH);
        assertFalse(hasRasterImage(notAsked));
        assertTrue(text(notAsked).contains("SIGN: ___"));

        // Flag true but no bitmap: no image is expected; the text line is not checked here.
        byte[] notSigned = builder.build(sale(), null, true, PrinterReceiptBuilder.ReceiptType.CASH);
        assertFalse(hasRasterImage(notSigned));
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
        data.rrNo = "612345678901";
        return data;
    }

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte to exactly one char from 0 to 255, so command bytes neither
        // merge nor drop and the offsets stay aligned with the bytes.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** The printer's raster image command GS v 0. */
    private static boolean hasRasterImage(byte[] bytes) {
        // i + 3 < length keeps the four-byte window inside the array; a stream shorter than four
        // bytes returns false.
        for (int i = 0; i + 3 < bytes.length; i++) {
            if (bytes[i] == 0x1D && bytes[i + 1] == 0x76 && bytes[i + 2] == 0x30 && bytes[i + 3] == 0x00) {
                return true;
            }
        }
        return false;
    }
}
