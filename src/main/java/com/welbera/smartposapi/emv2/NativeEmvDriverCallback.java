/*
 * Adapts the EMV kernel's driver callback interface to the card reader's Icc singleton. Slot 0 is
 * used for the contact card and slot 4 for the contactless card. Each method logs, makes one or
 * two Icc calls, and turns the outcome into an int code. Power and activation methods return 0 on
 * success and a negative code on failure. Presence methods return 1 or 0. The two APDU methods
 * copy the reader's response into the caller's buffer and return its length. The class holds no
 * state between calls.
 */
package com.welbera.smartposapi.emv2;

import android.util.Log;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.icc.Icc;
import com.welbera.middleware.emvl2lib.EmvDriverCallback;

public class NativeEmvDriverCallback implements EmvDriverCallback {

	private static final String TAG = "NativeEmvDriverCallback";

	@Override
	public int ICCPowerDown() {
		Log.d(TAG, "ICCPowerDown");
		try {
			// A false result from close gives -2, and an SDKException gives -1, so the kernel can
			// tell a refused power-down from a reader error.
			if (!Icc.getInstance().close((byte) 0)) {
				return -2;
			}
		} catch (SDKException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	@Override
	public int ICCPowerOn() {
		Log.d(TAG, "");
		try {
			// A null answer from init counts as failure (-2), while a thrown SDKException is
			// reported separately as -1.
			if (Icc.getInstance().init((byte) 0) == null) {
				return -2;
			}
		} catch (SDKException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	@Override
	public int ICCApduExchange(byte[] in, byte[] out) {
		Log.d(TAG, "");
		// Both buffers must be non-null and non-empty; otherwise -2 is returned before the reader
		// is touched.
		if (out == null || in == null || in.length == 0 || out.length == 0) {
			return -2;
		}
		try {
			int inLength = 0, outLength = 0;
			byte recv[] = Icc.getInstance().IsoCommand((byte) 0, in);
			// A null response becomes -3, distinct from the -5 used for exceptions.
			if (recv == null) {
				inLength = -3;
				return inLength;
			}
			inLength = recv.length;
			outLength = out.length;
			Log.e("IsoCommand", "recvLen:" + inLength);
			Log.e("IsoCommand", "" + outLength);
			// The response must fit in out. For example, a 12-byte response with a 10-byte out
			// returns -4 and copies nothing.
			if (outLength < inLength) {
				inLength = -4;
				return inLength;
			}
			System.arraycopy(recv, 0, out, 0, inLength);
			return inLength;
		} catch (SDKException e) {
			e.printStackTrace();
			return -5;
		}
	}

	@Override
	public int RFApduExchange(byte[] in, byte[] out) {
		Log.d(TAG, "");
		if (out == null || in == null || in.length == 0 || out.length == 0) {
			return -2;
		}
		try {
			int inLength = 0, outLength = 0;
			// Same contract and error codes as ICCApduExchange, but the command goes to slot 4.
			byte recv[] = Icc.getInstance().IsoCommand((byte) 4, in);
			if (recv == null) {
				inLength = -3;
				return inLength;
			}
			inLength = recv.length;
			outLength = out.length;
			if (outLength < inLength) {
				inLength = -4;
				return inLength;
			}
			System.arraycopy(recv, 0, out, 0, inLength);
			return inLength;
		} catch (SDKException e) {
			e.printStackTrace();
			return -5;
		}
	}

	@Override
	public int RFPowerDown() {
		Log.d(TAG, "RFPowerDown");
		try {
			if (!Icc.getInstance().close((byte) 4)) {
				return -2;
			}
		} catch (SDKException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	@Override
	public int RFPowerUp() {
		Log.d(TAG, "");
		try {
			if (Icc.getInstance().init((byte) 4) == null) {
				return -2;
			}
		} catch (SDKException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	@Override
	public int ICCardPresent() {
		Log.d(TAG, "ICCardPresent");
		try {
			int up = Icc.getInstance().Icc_Ready();
			Log.d(TAG, "Icc_Ready:" + up );
			// Only status codes 2 and 8 count as present; any other code or an exception gives 0.
			if (up == 2||up == 8)
				return 1;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int PiccPresent() {
		Log.d(TAG, "PiccPresent");
		try {
			RFSearchResult rfSearchResult = Icc.getInstance().RF_Ready();
			if (rfSearchResult == null) {
				return 0;
			} else {
				Log.d(TAG, "RF_Ready:" + rfSearchResult.getCode());
				// Result codes 4 and 0 both count as a card in the field; a null result means
				// none.
				if (rfSearchResult.getCode() == 4 || rfSearchResult.getCode() == 0) {
					return 1;
				}
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int PiccActivate() {
		Log.d(TAG, "PiccActivate");
		int result = -1;
		try {
			// Makes the same call as RFPowerUp, but failure and exception both collapse to -1.
			if (Icc.getInstance().init((byte) 4) != null)
				result = 0;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int PiccDeselect() {
		Log.d(TAG, "PiccDeselect");
		int result = -1;
		try {
			// Makes the same call as RFPowerDown, with failure and exception both reported as -1.
			if (Icc.getInstance().close((byte) 4))
				result = 0;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return result;
	}
}
