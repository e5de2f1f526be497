package com.evretec.smartposapi.systemupdate.util;

import android.os.Environment;

import java.io.File;

/**
 * Where the TMS client keeps its downloads: one directory per application or driver under
 * mtms_download on the terminal's storage.
 */
public class CommonConst {

    public static final String DOWNLOAD_DIR = "mtms_download";

    /**
     * The file a task's package is downloaded to (and resumed in): its directory holds only this
     * application's downloads, so deleting it drops them all.
     */
    public static String getAppPackagePath(Strategy strategy) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIR), strategy.getProgramid());
        return new File(dir, strategy.getProgramid() + "_" + strategy.getVersion() + ".pkg").getPath();
    }
}
