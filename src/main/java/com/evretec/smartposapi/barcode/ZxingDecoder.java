/*
 * Decodes camera frames with ZXing's MultiFormatReader: the luminance plane is rotated a quarter
 * turn clockwise, wrapped in a PlanarYUVLuminanceSource limited to the framing rectangle or the
 * whole image, binarized with HybridBinarizer and decoded. A frame with no barcode gives null; a
 * hit gives the text, its bytes in the platform default charset, and the format name without
 * underscores, so QR_CODE becomes QRCODE. init must run first to create the reader.
 */
package com.evretec.smartposapi.barcode;

import android.content.Context;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.evretec.smartposapi.license.BarcodeCallback;
import com.evretec.smartposapi.license.LicenseResultCallback;
import com.evretec.smartposapi.barcode.camera.CameraManager;
import com.evretec.utils.Log;

/**
 * 
 * 福州扫码功能
 */
public class ZxingDecoder implements BarcodeDecoder {

	private final static String TAG = "ZxingDecoder";

	private MultiFormatReader reader;

	@Override
	public void init(Context activity) {
		reader = new MultiFormatReader();
	}

	@Override
	public BarcodeResult decode(byte[] data, int width, int height) {
		// rotate the frame by 90 degrees
		byte[] rotatedData = new byte[data.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotatedData[x * height + height - y - 1] = data[x + y * width];
			}
		}

		// Width and height are swapped because the rotated image is height pixels wide and width
		// pixels high.
		PlanarYUVLuminanceSource source = buildSource(rotatedData, height, width);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result result = null;
		try {
			result = reader.decode(bitmap);
		} catch (NotFoundException e) {
			// nothing decoded
		} finally {
			// reset runs after every attempt, found or not, so reader state from one frame does
			// not carry into the next.
			reader.reset();
		}

		if (result == null) {
			return null;
		}

		Log.d(TAG, "Decode SUCCESS: " + result.getText());
		BarcodeResult obj = new BarcodeResult(result.getText(), result.getText().getBytes(),
				result.getBarcodeFormat().toString().replace("_", ""));
		return obj;
	}

	public PlanarYUVLuminanceSource buildSource(byte[] data, int width, int height) {
		Rect rect = null;
		if (CameraManager.cameraParam != null && CameraManager.cameraParam.getFramingRectInPreview() != null) {
			rect = CameraManager.getInstance().getFramingRect();
		} else {
			rect = new Rect(0, 0, width, height);
		}
		// The crop rectangle must lie within width by height, otherwise the
		// PlanarYUVLuminanceSource constructor throws IllegalArgumentException out of decode.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(),
				rect.height(), false);
		return source;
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
