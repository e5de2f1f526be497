package com.evretec.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Small file helpers of the terminal SDK: existence, read, write, copy and delete by path.
 * Failures are logged and reported through the return value, never thrown.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;

    /**
     * True when path names an existing regular file.
     */
    public static boolean isFileExists(String path) {
        // A directory gives false.
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    /**
     * Deletes the file; true when it is gone afterwards (also when it never existed).
     */
    public static boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        // An existing directory is never deleted and gives false.
        return !file.exists() || (file.isFile() && file.delete());
    }

    /**
     * Returns the whole content of the file, or null when it is missing or unreadable.
     */
    public static byte[] readFile2Bytes(String path) {
        if (!isFileExists(path)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            // read gives -1 only at the end of the stream; an empty file yields an empty array.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "read " + path + " failed: " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Returns the text of the file in the given charset (platform default when null or empty),
     * lines joined by "\n" without a trailing line break; null when the file is missing or
     * unreadable.
     */
    public static String readFile2String(String path, String charsetName) {
        if (!isFileExists(path)) {
            return null;
        }
        BufferedReader reader = null;
        try {
            InputStream in = new FileInputStream(path);
            // An unknown charsetName throws an IOException subclass here, which ends in the null
            // return.
            reader = charsetName == null || charsetName.trim().isEmpty()
                    ? new BufferedReader(new InputStreamReader(in))
                    : new BufferedReader(new InputStreamReader(in, charsetName));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine splits on "\n", "\r" and "\r\n", so every break becomes "\n"; an empty file
            // gives "".
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "read " + path + " failed: " + e);
            return null;
        } finally {
            // Closing the reader also closes the file stream under it.
            closeQuietly(reader);
        }
    }

    /**
     * Writes the stream to the file (appending or replacing), creating missing parent
     * directories; the stream is closed. True on success.
     */
    public static boolean writeFileFromIS(String path, InputStream is, boolean append) {
        if (path == null || path.isEmpty()) {
            // The stream belongs to this call from the start, so it is closed on every path, this
            // early return included.
            closeQuietly(is);
            return false;
        }
        return writeFileFromIS(new File(path), is, append);
    }

    /**
     * Writes the stream to the file (appending or replacing), creating missing parent
     * directories; the stream is closed. True on success.
     */
    public static boolean writeFileFromIS(File file, InputStream is, boolean append) {
        if (file == null || is == null || !createParentDirs(file)) {
            closeQuietly(is);
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Flushed before success is reported; close errors after this point are ignored.
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + file + " failed: " + e);
            return false;
        } finally {
            // is is closed before out, each quietly, whatever happened above.
            closeQuietly(is);
            closeQuietly(out);
        }
    }

    /**
     * Writes the text (platform default charset) to the file, appending or replacing, creating
     * missing parent directories. True on success.
     */
    public static boolean writeFileFromString(String path, String content, boolean append) {
        if (path == null || path.isEmpty() || content == null) {
            return false;
        }
        File file = new File(path);
        if (!createParentDirs(file)) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            // Platform default charset, not GBK.
            out.write(content.getBytes());
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + path + " failed: " + e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Copies the file srcPath to destPath (replaced if present), creating missing parent
     * directories. False when the source is missing, both name the same file, or IO fails.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        if (!isFileExists(srcPath) || destPath == null || destPath.isEmpty()) {
            return false;
        }
        File src = new File(srcPath);
        File dest = new File(destPath);
        try {
            // Writing opens dest truncated, so copying a file onto itself would empty it before it
            // is read; canonical paths also catch "..".
            if (src.getCanonicalPath().equals(dest.getCanonicalPath())) {
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "copy " + srcPath + " failed: " + e);
            return false;
        }
        try {
            // A source removed since the check throws here; once handed over, the stream is closed
            // by writeFileFromIS.
            return writeFileFromIS(dest, new FileInputStream(src), false);
        } catch (IOException e) {
            Log.e(TAG, "copy " + srcPath + " failed: " + e);
            return false;
        }
    }

    private static boolean createParentDirs(File file) {
        // Absolute first, so a bare name such as "a.txt" still gets the working directory as
        // parent; null only at the root.
        File parent = file.getAbsoluteFile().getParentFile();
        // isDirectory is asked first because mkdirs returns false for a directory that already
        // exists.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }
}
