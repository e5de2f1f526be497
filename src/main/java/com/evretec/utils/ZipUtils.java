package com.evretec.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip and unzip with java.util.zip, for app-data backups and update packages. Extraction refuses
 * entries that would land outside the target directory.
 */
public class ZipUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Packs the given files and directory trees into zipFile (replaced if present). Each one is
     * stored under its own name, a directory with its whole content, e.g. /data/data/com.a gives
     * entries "com.a/", "com.a/files/x.db". Missing files are skipped.
     *
     * @throws ZipException with message "No entries" when nothing could be packed (the empty
     *                      archive is removed)
     */
    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        // The absolute form gives a bare name like "a.zip" a parent directory that can be checked
        // and created.
        File parent = zipFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        int count = 0;
        // The archive is created before anything is added. The count decides afterwards whether it
        // is kept.
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.exists()) {
                        // file.getName() makes entry names relative to the file's parent, so
                        // absolute paths never appear inside the archive.
                        count += addToZip(zos, file, file.getName());
                    }
                }
            }
        } finally {
            // Closing writes the zip's central directory. It runs even when adding fails, so the
            // file handle is released.
            zos.close();
        }
        // Directory entries count too, so a single empty directory still keeps the archive.
        if (count == 0) {
            zipFile.delete();
            throw new ZipException("No entries");
        }
    }

    /**
     * Extracts the archive at zipPath into outDir, creating it if needed.
     */
    public static void unzip(String zipPath, String outDir) throws IOException {
        extract(new File(zipPath), new File(outDir));
    }

    /**
     * Extracts zipFile into folderPath, creating it if needed; existing files are overwritten.
     * The context is not needed for the extraction itself.
     */
    public static void upZipFile(File zipFile, String folderPath, Context context) throws IOException {
        extract(zipFile, new File(folderPath));
    }

    private static int addToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            int count = 1;
            // The trailing slash marks a directory entry. It is the only trace an empty directory
            // leaves in the archive.
            zos.putNextEntry(new ZipEntry(entryName + "/"));
            zos.closeEntry();
            // listFiles gives null for an unreadable directory, which is then stored as empty.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    count += addToZip(zos, child, entryName + "/" + child.getName());
                }
            }
            return count;
        }
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            copy(in, zos);
        } finally {
            in.close();
        }
        zos.closeEntry();
        return 1;
    }

    private static void extract(File zipFile, File outDir) throws IOException {
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("cannot create " + outDir);
        }
        // The trailing separator stops a sibling such as /out/dir2 from passing the prefix test
        // for /out/dir.
        String base = outDir.getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(outDir, entry.getName());
                // Canonical paths resolve "..", so an entry like ../x that would land outside
                // outDir is refused before any byte is written.
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("cannot create " + target);
                    }
                    continue;
                }
                // Archives may list files without their directory entries, so the parents are
                // created for each file.
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
