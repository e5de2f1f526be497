/*
 * Decodes camera frames with the ZBar ImageScanner: the luminance plane is turned a quarter turn
 * clockwise, cropped to the framing rectangle when camera parameters give one, and scanned, and
 * the data of the last symbol found becomes the BarcodeResult. init must run first because it
 * creates the scanner; file decoding and listeners do nothing here and isSupported is false.
 */
package com.evretec.smartposapi.barcode;

import android.content.Context;
import android.graphics.Rect;

import com.evretec.smartposapi.license.BarcodeCallback;
import com.evretec.smartposapi.license.LicenseResultCallback;
import com.evretec.smartposapi.barcode.camera.CameraManager;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * 
 * ZBAR二维码扫描、解码功能
 * 
 */
public class ZbarDecoder implements BarcodeDecoder {

	private ImageScanner scanner;

	@Override
	public void init(Context activity) {
		scanner = new ImageScanner();
		// A density of 3 makes the scanner sample every third pixel line in each direction;
		// symbology 0 applies these settings to all symbol types.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		scanner.setConfig(0, Config.ENABLE, 1);
	}

	@Override
	public BarcodeResult decode(byte[] data, int width, int height) {
		BarcodeResult obj = null;

		// rotate the frame by 90 degrees
		byte[] rotatedData = new byte[data.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Example: for a 4x2 frame, pixel (x=0, y=0) lands at index 1, the top right of
				// the new 2-wide, 4-high image; only the first width*height bytes are read, so any
				// chroma bytes after them stay zero.
				rotatedData[x * height + height - y - 1] = data[x + y * width];
			}
		}

		Image barcode = new Image(height, width, "Y800");
		barcode.setData(rotatedData);

		// The crop uses the framing rect in the rotated image's coordinates; without cameraParam
		// the whole image is scanned.
		if (CameraManager.cameraParam != null && CameraManager.cameraParam.getFramingRectInPreview() != null) {
			Rect rect = CameraManager.getInstance().getFramingRect();
			// 裁剪到取景框
			barcode.setCrop(rect.left, rect.top, rect.right - rect.left,
					rect.bottom - rect.top);
		}

		int result = scanner.scanImage(barcode);
		if (result != 0) {
			SymbolSet syms = scanner.getResults();
			// Each symbol overwrites obj, so with several barcodes in the frame only the last one
			// is returned.
			for (Symbol sym : syms) {
				String format = BarcodeFormat.fromType(sym.getType())
						.getName();
				obj = new BarcodeResult(sym.getData(), sym.getDataBytes(),
						format);
			}
		}
		return obj;
	}

	@Override
	public void setListener(BarcodeCallback callback) {

	}

	@Override
	public void decodeFile(String filePath, LicenseResultCallback callback) {

	}

	@Override
	public boolean isSupported() {
		return false;
	}

}
