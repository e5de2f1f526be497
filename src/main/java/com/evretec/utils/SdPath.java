package com.evretec.utils;

import android.os.Environment;

import java.io.File;

/**
 * Storage roots of the terminal: the built-in shared storage ("internal SD") and the removable
 * TF card ("external SD").
 */
public class SdPath {

    private static final String STORAGE_ROOT = "/storage";

    /**
     * Path of the built-in shared storage, e.g. /storage/emulated/0.
     */
    public static String getRealInternalSDpath() {
        // The primary shared volume, which may be emulated and not removable.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Path of the mounted removable card, e.g. /storage/1234-ABCD, or null when no card is
     * mounted.
     */
    public static String getRealExternalSDpath() {
        File[] volumes = new File(STORAGE_ROOT).listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                // emulated and self hold the built-in storage and links to it, not cards.
                if ("emulated".equals(name) || "self".equals(name) || !volume.isDirectory()) {
                    continue;
                }
                if (isMountedRemovable(volume)) {
                    return volume.getAbsolutePath();
                }
            }
        }
        // older ROMs announce the card in the environment
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            // The variable lists several paths separated by ':'; the first mounted removable one
            // wins.
            for (String path : secondary.split(":")) {
                if (!path.isEmpty() && isMountedRemovable(new File(path))) {
                    return path;
                }
            }
        }
        return null;
    }

    private static boolean isMountedRemovable(File dir) {
        try {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))
                    && Environment.isExternalStorageRemovable(dir);
        } catch (IllegalArgumentException e) {
            // not a storage volume
            return false;
        }
    }
}
