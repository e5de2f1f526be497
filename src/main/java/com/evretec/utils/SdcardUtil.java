package com.evretec.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the shared external storage ("SD card").
 */
public class SdcardUtil {

    /**
     * Bytes available to applications on the shared external storage; 0 when it is not mounted
     * or cannot be queried.
     */
    public static long getSDAvailableSizeNumber(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        // the app's own directory on that volume is always accessible; the root may not be
        File dir = context != null ? context.getExternalFilesDir(null) : null;
        if (dir == null) {
            // Fallback when there is no context or the app directory cannot be provided.
            dir = Environment.getExternalStorageDirectory();
        }
        try {
            // Counts only space usable by applications, which may be less than the free blocks.
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            Log.e("SdcardUtil", "statfs " + dir + " failed: " + e);
            return 0;
        }
    }
}
