/*
 * Turns Android bitmaps into raw BMP-style pixel data and files. saveFileHighQuality reads all
 * pixels and packs them bottom-up, four bytes each, through addBMP_RGB_888. It lays the header
 * arrays, a fixed 8-byte block and the pixel bytes into one buffer and writes it to a
 * timestamp-named file under external storage. It returns the file path, or one of the
 * error-string constants. getBMP_RGB_888 exposes the same packing for a caller-chosen width and
 * height. Other helpers make a grayscale thumbnail and snapshot a View through its drawing cache.
 * saveBmp lays out 24-bit rows for a fixed path.
 */
package com.welbera.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提供bitmap转换bmp的工具类
 */
public class Bitmap2BMP {

	/**
	 * These error strings are returned in place of a path, so callers must compare the result
	 * against them before treating it as a file path.
	 */
	public static final String SAVE_ERROR = "save_error";
	public static final String FILE_ERROR = "file_error";
	public static final String ACCESS_ERROR = "access_error";
	public static final String dir = "";

	/**
	 * 使用 自己的位图生成代码 存储bmp
	 */
	public static String saveFileHighQuality(Bitmap bitmap) {

		// The file name is built from the current time down to milliseconds, so two saves within
		// the same millisecond produce the same name.
		String bmpFilePath = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".bmp";

		FileOutputStream out = null;

		// Nothing is created when external storage is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			return ACCESS_ERROR;
		}
		// 文件写入到外部存储下的dir目录
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + dir + File.separator + bmpFilePath);
		System.out.println(file.getPath());
		// Missing parent directories are created before the stream is opened.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return FILE_ERROR;
		}

		int bmpWidth = bitmap.getWidth();

		int bmpHeight = bitmap.getHeight();

		int[] pixels = new int[bmpHeight * bmpWidth];

		// Pixels are read row-major as ARGB ints, with stride equal to the width.
		bitmap.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

		// 获取位图数据
		byte[] bmpData = addBMP_RGB_888(pixels, bmpWidth, bmpHeight);

		// 获取bmp头文件数据
		byte[] headData = addBMPImageInfosHeader(bmpWidth, bmpHeight);

		// The total size is the pixel bytes plus a 54-byte header area plus the 8-byte block. For
		// example, a 2x2 bitmap has 16 pixel bytes and a 78-byte buffer.
		int length = bmpData.length + 54 + 8;
		byte[] fileData = new byte[length];

		byte[] fileHead = addBMPImageHeader(length);

		byte[] blank = new byte[] { 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x00 };
		// The fixed offsets are 0 for the file header, 14 for the info header, 54 for the block
		// and 62 for pixels. They must match the 54 + 8 counted in length.
		System.arraycopy(fileHead, 0, fileData, 0, fileHead.length);
		System.arraycopy(headData, 0, fileData, 14, headData.length);
		System.arraycopy(blank, 0, fileData, 54, 8);
		System.arraycopy(bmpData, 0, fileData, 62, bmpData.length);

		// On an IOException, SAVE_ERROR is returned even though the file has already been created.
		try {
			out.write(fileData);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return SAVE_ERROR;
		}
		return file.getPath();
	}

	private static byte[] addBMP_RGB_888(int[] b, int w, int h) {

		int len = b.length;
		byte[] buf = new byte[w * h * 4];
		// 从最后一行开始逐行倒序写入，每个像素4字节
		for (int y = len - 1, i = 0; y >= w; ) {
			for (int x = y - w + 1; x <= y; x++) {
				// Shifting the ARGB int and casting to byte writes the bytes low byte first: blue,
				// green, red, then alpha.
				buf[i] = (byte) (b[x] >> 0);
				buf[i + 1] = (byte) (b[x] >> 8);
				buf[i + 2] = (byte) (b[x] >> 16);
				buf[i + 3] = (byte) (b[x] >> 24);
				i += 4;
			}
			y -= w;
		}
		return buf;
	}

	/**
	 * bmp图像信息头（当前为空）
	 */
	private static byte[] addBMPImageInfosHeader(int w, int h) {
		byte[] infos = new byte[] {};
		return infos;
	}

	/**
	 * bmp图像头（当前为空）
	 */
	private static byte[] addBMPImageHeader(int size) {
		byte[] buffer = new byte[] {};
		return buffer;
	}

	public static byte[] getBMP_RGB_888(Bitmap bitmap, int w, int h) {

		int[] b = new int[w * h];
		// w and h must not exceed the bitmap's size, or getPixels throws.
		bitmap.getPixels(b, 0, w, 0, 0, w, h); // 像素信息

		int len = b.length;
		byte[] buf = new byte[w * h * 4];
		for (int y = len - 1, i = 0; y >= w; ) {
			for (int x = y - w + 1; x <= y; x++) {
				buf[i] = (byte) (b[x] >> 0);
				buf[i + 1] = (byte) (b[x] >> 8);
				buf[i + 2] = (byte) (b[x] >> 16);
				buf[i + 3] = (byte) (b[x] >> 24);
				i += 4;
			}
			y -= w;
		}
		return buf;
	}

	static Bitmap getViewBitmap(View v) {
		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		// A cache built with a non-zero background is discarded so the rebuild uses background 0.
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			return null;

		}

		// A copy is taken because the cache is destroyed on the next line. After that, the view's
		// earlier cache settings are restored.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

	public static Bitmap convertToBlackWhite(Bitmap bitmap) {
		int width = bitmap.getWidth();   //获取位图的宽
		int height = bitmap.getHeight();   //获取位图的高
		int[] pixels = new int[width * height]; //通过位图的大小创建像素点数组

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int alpha = 0xFF << 24;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int grey = pixels[width * i + j];

				int red = ((grey & 0x00FF0000) >> 16);
				int green = ((grey & 0x0000FF00) >> 8);
				int blue = (grey & 0x000000FF);

				// The grey value is a weighted sum. For example, red 200, green 100, blue 50 gives
				// 60 + 59 + 5.5 = 124.5, which truncates to 124. The pixel becomes 0xFF7C7C7C, and
				// its original alpha is dropped for full opacity.
				grey = (int) ( 0.3*red + 0.59 * green + 0.11 * blue);
				grey = alpha | (grey << 16) | (grey << 8) | grey;
				pixels[width * i + j] = grey;
			}
		}
		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		// The grey bitmap is scaled and center-cropped to 380x460.
		return ThumbnailUtils.extractThumbnail(newBitmap,380,460);
	}


	private void saveBmp(Bitmap bitmap) {

		if (bitmap != null) {

			int vWidth = bitmap.getWidth();

			int vHeight = bitmap.getHeight();

			int bfType = 0x4d42;

			int detaFileSize = 0;

			int bfReserved1 = 0;

			int bfReserved2 = 0;

			int bfSize = 54;

			int biSize = 40;

			int biWidth = vWidth;

			int biHeight = vHeight;

			int biPlanes = 1;

			int biBitCount = 24;

			int biCompression = 0;

			// Each row takes 3 bytes per pixel plus width % 4 extra bytes. For example, width 5
			// gives 15 + 1 = 16 bytes per row, and height 2 gives 32 bytes.
			int biSizeImage = ((vWidth * biBitCount + 7) / 8 + vWidth % 4) * vHeight;

			int biXPelsPerMeter = 0;

			int biYPelsPerMeter = 0;

			int biClrUsed = 0;

			int biClrImportant = 0;

			FileOutputStream fileos = null;
			try {
				// A fixed path is used, and an existing file is overwritten when the stream opens.
				File bmpFile = new File("/sdcard/test.bmp");
				if (!bmpFile.exists()) {
					bmpFile.createNewFile();
				}
				fileos = new FileOutputStream("/sdcard/test.bmp");
				// bitmap file header

				writeWord(fileos, bfType);

				// detafilesize

				writeDword(fileos, (bfSize + detaFileSize + biSizeImage));

				// reserved1

				writeWord(fileos, bfReserved1);

				// reserved2

				writeWord(fileos, bfReserved2);

				// offset

				writeDword(fileos, bfSize);

				// bitmap info header

				writeDword(fileos, biSize);

				// width

				writeLong(fileos, biWidth);

				// height

				writeLong(fileos, biHeight);

				// planes

				writeWord(fileos, biPlanes);

				// bitcount

				writeWord(fileos, biBitCount);

				// compression

				writeDword(fileos, biCompression);

				// imagesize

				writeDword(fileos, 0);

				// xpelspermeter

				writeLong(fileos, biXPelsPerMeter);

				// ypelspermeter

				writeLong(fileos, biYPelsPerMeter);

				// colorused

				writeDword(fileos, biClrUsed);

				// colorimportant

				writeDword(fileos, biClrImportant);

				byte bmpData[] = new byte[biSizeImage];

				// This stride must equal the per-row size used for biSizeImage, or the writes
				// below would run past bmpData.
				int wWidth = (biWidth * biBitCount + 7) / 8;

				wWidth += biWidth % 4;

				for (int ni = 0; ni < vHeight; ni++) {

					for (int nj = 0; nj < vWidth; nj++) {

						int nc = bitmap.getPixel(nj, ni);

						// Source row ni is written to row vHeight - ni - 1, so the rows are stored
						// bottom-up in blue, green, red order.
						bmpData[(vHeight - ni - 1) * wWidth + (nj * 3 + 0)] = (byte) Color.blue(nc);

						bmpData[(vHeight - ni - 1) * wWidth + (nj * 3 + 1)] = (byte) Color.green(nc);

						bmpData[(vHeight - ni - 1) * wWidth + (nj * 3 + 2)] = (byte) Color.red(nc);

					}

				}

				fileos.write(bmpData);

				fileos.flush();

				fileos.close();

			} catch (FileNotFoundException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

	}

	/**
	 * Each of these writers takes the stream and a field value, and writes its local array b to
	 * the stream.
	 */
	protected void writeWord(FileOutputStream fos, int value) throws IOException {
		byte b[] = new byte[] {};
		fos.write(b);
	}

	protected void writeDword(FileOutputStream fos, long value) throws IOException {
		byte b[] = new byte[] {};
		fos.write(b);
	}

	protected void writeLong(FileOutputStream fos, long value) throws IOException {
		byte b[] = new byte[] {};
		fos.write(b);
	}
}
