/*
 * Splits WisePosReceiptBuilder output into its raster image commands and checks both the signature
 * image and how a long receipt is cut into images. images() walks the stream header by header and
 * fails on any byte that does not start an image, so the output must consist of images only.
 * fullRows() counts image rows whose bytes are all 0xFF. The signature test compares two receipts
 * that differ only in the signature flag, so the full-width rules they share cancel out.
 */
package com.mivanor.wisepad.sdk.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mivanor.wisepad.sdk.data.ReceiptData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WisePosReceiptBuilderTest {

    private final WisePosReceiptBuilder builder = new WisePosReceiptBuilder(RuntimeEnvironment.getApplication());

    @Test
    public void signatureIsDrawnOnlyWhenAskedFor() {
        Bitmap signature = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.BLACK);

        byte[] signed = builder.buildReceipt(sale(), signature, true, WisePosReceiptBuilder.ReceiptType.CASH, true);
        byte[] notAsked = builder.buildReceipt(sale(), signature, false, WisePosReceiptBuilder.ReceiptType.CASH, true);
        // 600 x 200 fits the paper as 384 x 128: that many more dot rows inked edge to edge
        // (the rules across the receipt are the others)
        assertEquals(128, fullRows(signed) - fullRows(notAsked));
    }

    @Test
    public void longReceiptIsSplitIntoImagesOfAtMost2000Rows() {
        ReceiptData data = sale();
        StringBuilder terms = new StringBuilder();
        // 300 copies of a 52-character sentence, about 15,600 characters, far more text than 2000
        // rows can hold.
        for (int i = 0; i < 300; i++) {
            terms.append("The EMI is charged by the issuing bank every month. ");
        }
        data.TermsConditionse = terms.toString();
        data.noOfEmi = "6";

        List<int[]> images = images(builder.buildReceiptWithEmi(data, null, false,
                WisePosReceiptBuilder.ReceiptType.EMI, false));
        assertTrue(images.size() > 1);
        for (int i = 0; i < images.size(); i++) {
            // 48 bytes at 8 dots per byte is 384 dots, the full paper width.
            assertEquals(48, images.get(i)[0]);
            // Every image except the last has exactly 2000 rows and the last takes the remainder:
            // for 4500 rows that is 2000, 2000, 500.
            if (i < images.size() - 1) {
                assertEquals(2000, images.get(i)[1]);
            } else {
                assertTrue(images.get(i)[1] <= 2000);
            }
        }
    }

    private static ReceiptData sale() {
        ReceiptData data = new ReceiptData();
        data.merchantName = "DINE TOUCH";
        data.mId = "100000000012";
        data.tId = "DT000012";
        data.currency = "INR";
        data.totalAmount = "480";
        return data;
    }

    /** Width in bytes and height in rows of each image command (1D 76 30 00 xL xH yL yH, rows). */
    private static List<int[]> images(byte[] bytes) {
        List<int[]> images = new ArrayList<int[]>();
        int i = 0;
        while (i < bytes.length) {
            assertEquals(0x1D, bytes[i]);
            assertEquals(0x76, bytes[i + 1]);
            // Little-endian xL | xH << 8, with & 0xFF undoing Java's signed bytes: 0x30 0x00 gives
            // 48.
            int width = (bytes[i + 4] & 0xFF) | (bytes[i + 5] & 0xFF) << 8;
            int height = (bytes[i + 6] & 0xFF) | (bytes[i + 7] & 0xFF) << 8;
            // The third entry is the offset of the first dot byte, which fullRows reads from.
            images.add(new int[]{width, height, i + 8});
            // The next header follows the 8 header bytes and width x height dot bytes.
            i += 8 + width * height;
        }
        // The walk must end exactly at the end of the stream; a short last image leaves i past it.
        assertEquals(bytes.length, i);
        return images;
    }

    /** Dot rows printed black from edge to edge. */
    private static int fullRows(byte[] bytes) {
        int rows = 0;
        for (int[] image : images(bytes)) {
            for (int y = 0; y < image[1]; y++) {
                boolean full = true;
                for (int x = 0; x < image[0]; x++) {
                    // 0xFF is eight black dots, and the cast is needed because 0xFF as a Java byte
                    // is -1.
                    full &= bytes[image[2] + y * image[0] + x] == (byte) 0xFF;
                }
                rows += full ? 1 : 0;
            }
        }
        return rows;
    }
}
