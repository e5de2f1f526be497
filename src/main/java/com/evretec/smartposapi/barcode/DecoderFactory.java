/*
 * Loads up to four barcode decoders by reflection, leaving a field null when its class cannot be
 * loaded, and routes work among them. Frame decoding picks a decoder from the decode type in
 * CameraManager.cameraParam or, for any other type, tries them in priority order; file decoding
 * reports integer codes to a LicenseResultCallback. init must run before decoding, since until
 * then every decoder is null and decodeResult returns null.
 */
package com.evretec.smartposapi.barcode;

import android.content.Context;

import com.evretec.smartposapi.license.BarcodeCallback;
import com.evretec.smartposapi.license.LicenseResultCallback;
import com.evretec.smartposapi.barcode.camera.CameraManager;
import com.evretec.utils.FileUtils;
import com.evretec.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;

public class DecoderFactory {

	private final static String TAG = "DecoderFactory";

	/**
	 * Created on the first getInstance call; every static helper in Decoder works on this one
	 * shared instance and the decoders init loaded into it.
	 */
	public static DecoderFactory instance;

	private BarcodeDecoder zxingDecoder;
	private BarcodeDecoder synoDecoder;
	private BarcodeDecoder zbarDecoder;
	private BarcodeDecoder cortexDecoder;

	public static DecoderFactory getInstance() {
		if (instance == null) {
			instance = new DecoderFactory();
		}
		return instance;
	}

	/**
	 * Only cortexDecoder takes a listener; without it the callback is answered at once with
	 * onError(0, "") and nothing is registered.
	 */
	public void setListener(BarcodeCallback callback) {
		if (cortexDecoder != null) {
			cortexDecoder.setListener(callback);
		} else {
			callback.onError(0, "");
		}
	}

	// type 1: Cortex, type 5: SYNO, other types are always supported
	public boolean isSupported(int type) {
		boolean res = true;
		if (type == 1) {
			res = cortexDecoder != null && cortexDecoder.isSupported();
		} else if (type == 5) {
			res = synoDecoder != null && synoDecoder.isSupported();
		}
		return res;
	}

	public boolean hasCortexDecoder() {
		return cortexDecoder != null;
	}

	public boolean hasSynoDecoder() {
		return synoDecoder != null;
	}
	
	public boolean hasZxingDecoder() {
		return zxingDecoder != null;
	}

	public boolean hasZbarDecoder() {
		return zbarDecoder != null;
	}
	
	/**
	 * Uses the file-decode numbering (1 for cortexDecoder, 5 for synoDecoder) and answers through
	 * callback.onResult with -8 when that decoder is not loaded and -1 for any other type.
	 */
	public void decodeWithType(int type, String sn, byte[] imageData, LicenseResultCallback callback) {
		if (type == 1) {
			if (cortexDecoder != null) {
				// imageData is turned into a String with the platform default charset and passed
				// as the file path.
				cortexDecoder.decodeFile(new String(imageData), callback);
			} else {
				callback.onResult(-8);
			}
		} else if (type == 5) {
			if (synoDecoder != null) {
				// Example: sn "/sdcard/a/id.sgn" writes imageData to "/sdcard/a/QRCode_1.sgn" and
				// then asks synoDecoder to decode the directory "/sdcard/a/"; if the write fails
				// the result is -7.
				File signFile = new File(sn);
				if(FileUtils.writeFileFromIS(signFile.getParent()
						+ File.separator + "QRCode_1.sgn",
						new ByteArrayInputStream(imageData), false)){
					synoDecoder.decodeFile(signFile.getParent() + File.separator,
							callback);
				} else {
					callback.onResult(-7);
				}
			} else {
				callback.onResult(-8);
			}
		} else {
			callback.onResult(-1);
		}
	}

	/**
	 * Each block runs only while its field is null, so a later call retries just the decoders that
	 * failed to load; an exception while loading one is logged at info level and the remaining
	 * decoders are still tried.
	 */
	public void init(Context activity) {

		if (zxingDecoder == null) {
			try {
				// 初始化福州库解码
				zxingDecoder = (BarcodeDecoder) Class.forName(
						"com.evretec.smartposapi.barcode.ZxingDecoder").getConstructor()
						.newInstance();
				if (zxingDecoder != null) {
					zxingDecoder.init(activity);
				}
			} catch (Exception e) {
				Log.i(TAG, "Decoder Factory not surpport 福州库");
			}

		}

		if (zbarDecoder == null) {
			try {
				// 初始化ZBAR解码
				zbarDecoder = (BarcodeDecoder) Class.forName(
						"com.evretec.smartposapi.barcode.ZbarDecoder").getConstructor()
						.newInstance();
				if (zbarDecoder != null) {
					zbarDecoder.init(activity);
				}
			} catch (Exception e) {
				Log.i(TAG, "Decoder Factory not surpport Zaber");
			}

		}

		if (cortexDecoder == null) {
			try {
				// 初始化CortextDecoder
				cortexDecoder = (BarcodeDecoder) Class.forName(
						"com.verifone.decoder.CortexDecoder").getConstructor()
						.newInstance();
				if (cortexDecoder != null) {
					cortexDecoder.init(activity);
				}
			} catch (Exception e) {
				Log.i(TAG, "Decoder Factory not surpport CortextDecoder");
			}
		}

		if (synoDecoder == null) {
			try {
				// 初始化 SYNO SDK
				synoDecoder = (BarcodeDecoder) Class.forName(
						"com.verifone.decoder.SynoDataDecoder")
						.getConstructor().newInstance();
				if (synoDecoder != null) {
					synoDecoder.init(activity);
				}
			} catch (Exception e) {
				Log.i(TAG, "Decoder Factory not surpport SynoDataDecoder");
			}
		}
	}

	public String decode(byte[] data, int width, int height) {
		if (data == null || width == 0 || height == 0) {
			return null;
		}
		BarcodeResult result = decodeResult(data, width, height);
		return result != null ? result.getText() : null;
	}

	public BarcodeResult decodeResult(byte[] data, int width, int height) {
		BarcodeResult result = null;
		if (data == null || width == 0 || height == 0) {
			return result;
		}

		// With no cameraParam the type stays 0 and the priority chain below is used; this
		// numbering (1 zxing, 2 zbar, 3 cortex, 4 syno) differs from the one in isSupported and
		// decodeWithType.
		int type = 0;
		if (CameraManager.cameraParam != null) {
			type = CameraManager.cameraParam.getDecodeType();
		}

		// A fixed type does not fall back: for example type 3 with cortexDecoder null returns null
		// without trying the others.
		if (type == 1) {
			// 福州库扫码
			if (zxingDecoder != null) {
				result = zxingDecoder.decode(data, width, height);
			}
		} else if (type == 2) {
			// ZBAR解码
			if (zbarDecoder != null) {
				result = zbarDecoder.decode(data, width, height);
			}
		} else if (type == 3) {
			// Cortext解码
			if (cortexDecoder != null) {
				result = cortexDecoder.decode(data, width, height);
			}
		} else if (type == 4) {
			// SYNO解码
			if (synoDecoder != null) {
				result = synoDecoder.decode(data, width, height);
			}
		} else {
			// 按照优先级解码 SYNO->Cortex->福州->ZBAR
			if (synoDecoder != null) {
				result = synoDecoder.decode(data, width, height);
			}
			// Missing decoders are skipped; the first non-null result ends the chain, and if all
			// four give null the method returns null.
			if (result != null) {
				return result;
			}
			if (cortexDecoder != null) {
				result = cortexDecoder.decode(data, width, height);
			}

			if (result != null) {
				return result;
			}
			if (zxingDecoder != null) {
				result = zxingDecoder.decode(data, width, height);
			}
			if (result != null) {
				return result;
			}
			if (zbarDecoder != null) {
				result = zbarDecoder.decode(data, width, height);
			}
		}
		return result;
	}

}
