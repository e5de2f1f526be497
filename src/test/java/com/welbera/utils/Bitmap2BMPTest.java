/*
 * Saves the same small black bitmap twice through Bitmap2BMP and checks that the two saves give
 * two different paths, that both are files on disk, and that both files are removed afterwards.
 */
package com.welbera.utils;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Bitmap2BMPTest {

    @Test
    public void eachSaveWritesItsOwnFile() throws Exception {
        // Marks external storage as mounted so that the save has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);

        File first = new File(Bitmap2BMP.saveFileHighQuality(bitmap));
        // A short pause separates the two saves.
        Thread.sleep(5);
        File second = new File(Bitmap2BMP.saveFileHighQuality(bitmap));
        try {
            assertNotEquals(first, second);
            assertTrue(first.isFile());
            assertTrue(second.isFile());
        } finally {
            first.delete();
            second.delete();
        }
    }
}
