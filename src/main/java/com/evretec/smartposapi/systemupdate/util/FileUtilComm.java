package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.CloseUtils;
import com.evretec.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain text file helpers of the update and log code: read a file's lines, write a file, join
 * several files into one.
 */
public class FileUtilComm {

	private static final String TAG = "FileUtilComm";

	/**
	 * Reads a text file line by line.
	 *
	 * @param dir      directory of the file
	 * @param fileName name of the file
	 * @return the lines, or null when the file is missing or cannot be read
	 */
	public static List<String> read(String dir, String fileName) {
		File file = new File(dir, fileName);
		if (!file.isFile()) {
			Log.e(TAG, "no file " + file.getAbsolutePath());
			return null;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			List<String> lines = new ArrayList<String>();
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			return lines;
		} catch (IOException e) {
			Log.e(TAG, "read " + file.getAbsolutePath() + " failed: " + e);
			return null;
		} finally {
			CloseUtils.closeIO(reader);
		}
	}

	/**
	 * Writes a text file, replacing its content; the directory must exist.
	 *
	 * @return true when the whole content was written
	 */
	public static boolean writeFile(String dir, String fileName, String content) {
		File file = new File(dir, fileName);
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
			writer.write(content == null ? "" : content);
			writer.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "write " + file.getAbsolutePath() + " failed: " + e);
			return false;
		} finally {
			CloseUtils.closeIO(writer);
		}
	}

	/**
	 * Writes the given files one after the other into the target file, replacing its content.
	 * Null entries and missing files are skipped.
	 *
	 * @param targetFile absolute path of the file to create
	 * @param filePaths  absolute paths of the files to join, in order
	 * @return true when every existing file was copied
	 */
	public static boolean mergeFiles(String targetFile, String[] filePaths) {
		if (targetFile == null || filePaths == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(targetFile, false);
			byte[] buffer = new byte[8192];
			for (String path : filePaths) {
				if (path == null) {
					continue;
				}
				File part = new File(path);
				if (!part.isFile()) {
					Log.e(TAG, "skip missing " + path);
					continue;
				}
				InputStream in = new FileInputStream(part);
				try {
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					CloseUtils.closeIO(in);
				}
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "merge into " + targetFile + " failed: " + e);
			return false;
		} finally {
			CloseUtils.closeIO(out);
		}
	}
}
