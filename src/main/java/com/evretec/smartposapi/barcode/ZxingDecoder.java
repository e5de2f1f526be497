package com.evretec.smartposapi.barcode;

import android.content.Context;
import android.graphics.Rect;

import com.a.a.c_2;
import com.a.a.j;
import com.a.a.m;
import com.a.a.o;
import com.a.a.p;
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

	private j reader;

	@Override
	public void init(Context activity) {
		reader = new j();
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

		// The width and height are passed swapped because the rotation turned the frame.
		m source = buildSource(rotatedData, height, width);
		c_2 bitmap = new c_2(new com.a.a.b.j(source));
		p result = null;
		try {
			result = reader.a(bitmap);
		} catch (o e) {
			// nothing decoded
		} finally {
			// The reader is reset after every attempt, found or not, so state does not carry over
			// between frames.
			reader.a();
		}

		if (result == null) {
			return null;
		}

		Log.d(TAG, "Decode SUCCESS: " + result.a());
		BarcodeResult obj = new BarcodeResult(result.a(), result.a().getBytes(),
				result.d().toString().replace("_", ""));
		return obj;
	}

	public m buildSource(byte[] data, int width, int height) {
		Rect rect = null;
		if (CameraManager.cameraParam.getFramingRectInPreview() != null) {
			rect = CameraManager.getInstance().getFramingRect();
		} else {
			// Without a framing rect the whole rotated frame is used as the source.
			rect = new Rect(0, 0, width, height);
		}
		m source = new m(data, width, height, rect.left, rect.top, rect.width(),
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
