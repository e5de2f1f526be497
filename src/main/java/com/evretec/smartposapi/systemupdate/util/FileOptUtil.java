package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.FileUtils;
import com.evretec.utils.Log;

import java.io.File;

/**
 * File and directory copy/delete helpers of the update and log code (single files go through
 * com.evretec.utils.FileUtils).
 */
public class FileOptUtil {

	private static final String TAG = "FileOptUtil";

	/**
	 * Copies one file, replacing the target and creating its directory.
	 *
	 * @return true when the copy was written
	 */
	public static boolean copyFile(File srcFile, File destFile) {
		if (srcFile == null || destFile == null) {
			return false;
		}
		return FileUtils.copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
	}

	/**
	 * Copies everything under srcDir into destDir (created when missing), sub-directories
	 * included; files already there are replaced.
	 */
	public static void copyDir(String srcDir, String destDir) {
		File[] files = new File(srcDir).listFiles();
		if (files == null) {
			Log.e(TAG, "no dir " + srcDir);
			return;
		}
		File dest = new File(destDir);
		if (!dest.isDirectory() && !dest.mkdirs()) {
			Log.e(TAG, "cannot create " + destDir);
			return;
		}
		for (File file : files) {
			File target = new File(dest, file.getName());
			if (file.isDirectory()) {
				copyDir(file.getAbsolutePath(), target.getAbsolutePath());
			} else if (!copyFile(file, target)) {
				Log.e(TAG, "copy " + file + " failed");
			}
		}
	}

	/**
	 * Deletes one file.
	 *
	 * @return true when it is gone (also when it never existed)
	 */
	public static boolean deleteFile(String filePath) {
		return FileUtils.deleteFile(filePath);
	}

	/**
	 * Deletes one file.
	 *
	 * @return true when it is gone (also when it never existed)
	 */
	public static boolean deleteFile(File file) {
		return file != null && FileUtils.deleteFile(file.getAbsolutePath());
	}

	/**
	 * Deletes a directory with everything in it, or a single file.
	 *
	 * @return true when it is gone (also when it never existed)
	 */
	public static boolean deleteDir(String dirPath) {
		return dirPath != null && deleteDir(new File(dirPath));
	}

	/**
	 * Deletes a directory with everything in it, or a single file.
	 *
	 * @return true when it is gone (also when it never existed)
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null) {
			return false;
		}
		if (dir.isDirectory()) {
			deleteDirFile(dir, true);
		} else {
			dir.delete();
		}
		return !dir.exists();
	}

	/**
	 * Empties a directory; a path naming a file deletes that file.
	 *
	 * @param deleteSelf also delete the directory itself
	 */
	public static void deleteDirFile(String dirPath, boolean deleteSelf) {
		if (dirPath != null) {
			deleteDirFile(new File(dirPath), deleteSelf);
		}
	}

	/**
	 * Empties a directory; a file given here is deleted.
	 *
	 * @param deleteSelf also delete the directory itself
	 */
	public static void deleteDirFile(File dir, boolean deleteSelf) {
		if (dir == null || !dir.exists()) {
			return;
		}
		if (!dir.isDirectory()) {
			dir.delete();
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirFile(file, true);
				} else if (!file.delete()) {
					Log.e(TAG, "cannot delete " + file);
				}
			}
		}
		if (deleteSelf && !dir.delete()) {
			Log.e(TAG, "cannot delete " + dir);
		}
	}
}
