package com.evretec.smartposapi.barcode;

import android.content.Context;

import com.evretec.smartposapi.license.BarcodeCallback;
import com.evretec.smartposapi.license.LicenseResultCallback;

/**
 * Implementations are created by DecoderFactory through a public no-argument constructor, and init
 * must run before decode.
 */
public interface BarcodeDecoder {

	/**
	 * init
	 * 
	 * @param activity Context
	 */
	void init(Context activity);

	/**
	 * decode raw data
	 * 
	 * @param data   image data
	 * @param width  image width
	 * @param height image height
	 * @return decode result or null
	 */
	BarcodeResult decode(byte[] data, int width, int height);

	/**
	 * set callback
	 */
	void setListener(BarcodeCallback callback);

	/**
	 * for decode photo
	 */
	void decodeFile(String filePath, LicenseResultCallback callback);
	
	/**
	 * is supported for QR or other code
	 */
	boolean isSupported();
}
