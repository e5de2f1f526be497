/*
 * Uploads a card-sale receipt image with sale details as a signed JSON POST and reports the
 * outcome to the listener on the main thread. uploadReceipt validates two references, builds the
 * body and a SHA-256 "key" header, and starts the request; the JsonNetworkRequest base then calls
 * onJsonResponse. That callback uses parseUploadResponse to read status and responseMessage into
 * responseMap, and getUploadError to turn the map into a failure text, where an empty string means
 * success.
 */
package com.mivanor.wisepad.sdk.manager.otp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mivanor.sdk.network.JsonNetworkRequest;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class CardSaleReceiptUploader extends JsonNetworkRequest {

	// Hashmap object
	private HashMap<String, String> responseMap = new HashMap<String, String>();
	private Context context = null;
	private MSWisepadControllerResponseListener listener = null;
	private String token = "";

	public CardSaleReceiptUploader(Context context, MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	public void uploadReceipt(String deviceRef, String invoiceNo, String custCode, String trxAmount, String cardLastDigits, String rrn, String stannr, String JvNo, Bitmap bitmap) {
		try {
			// No catch here handles WisepadException on its own, so these validation failures,
			// like a null argument, fall to the catch below and reach the listener as error 104
			// instead of being thrown.
			if (invoiceNo.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20007), 106, SdkUtils.getErrorMessage(this.context, 20001));
			} else if (deviceRef.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20014), 107, SdkUtils.getErrorMessage(this.context, 20001));
			}

			this.isPostRequest = true;
			this.isJsonRequest = true;

			// The bitmap is PNG-encoded and then Base64-encoded with DEFAULT flags, which insert
			// line breaks into the image string.
			final byte[] imgBytes = SdkUtils.bitmapToPng(bitmap);
			String imageb64 = Base64.encodeToString(imgBytes, Base64.DEFAULT);
			JSONObject jb = new JSONObject();
			jb.put("trxamount", trxAmount);
			jb.put("cardlastfourdigit", cardLastDigits);
			jb.put("rrnr", rrn);
			jb.put("stannr", stannr);
			jb.put("image", imageb64);
			jb.put("custcode", custCode);
			jb.put("jvvouchernr", JvNo);

			String secret = PreferenceStore.getEncryptionKey();
			// The header key is the hex SHA-256 of the stored encryption key followed directly by
			// the voucher number.
			super.requestHeaders.put("key", SdkUtils.sha256Hex(secret + JvNo));

			String msg = jb.toString();

			String url = PreferenceStore.getMcardUrl();
			// The endpoint name is appended directly, so the stored base URL must already end with
			// its path separator.
			url += "savecardsaleimage";

			this.requestBody = msg;
			this.requestUrl = url;
			this.start();

		} catch (Exception e) {
			// Every setup failure is posted to the listener as error 104 with an empty stack
			// trace, instead of propagating.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			final CardSaleReceiptResponseData responseData = new CardSaleReceiptResponseData();
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(SdkUtils.getErrorMessage(this.context, 20004));
			responseData.setExceptoinStackTrace("");
			responseData.setErrorCode(SdkUtils.getErrorMessage(this.context, 20001));
			responseData.setErrorNo(104);

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					listener.onReponseData(responseData);
				}
			};

			mainHandler.post(myRunnable);

		}
	}

	@Override
	public void onJsonResponse(String response, String status, String errorNo) {
		// A non-empty transport status is the failure reason and skips parsing; a null body fails
		// with the code 20005 message.
		if (status.length() == 0) {
			try {
				String errMsg;
				if (response == null) {
					errMsg = SdkUtils.getErrorMessage(this.context, 20005);
				} else {
					this.responseMap.clear();
					errMsg = parseUploadResponse(response);
					// An empty parser result is not yet success, because getUploadError still
					// decides from the Error flag left in responseMap.
					if (errMsg.length() == 0) {
						errMsg = getUploadError();
					}
				}
				status = errMsg;
			} catch (Exception e) {
				status = SdkUtils.getErrorMessage(this.context, 20005);
			}
		}

		Handler mainHandler = new Handler(this.context.getMainLooper());
		final CardSaleReceiptResponseData responseData = new CardSaleReceiptResponseData();
		// Only the response status and failure reason are set here; upload failures carry no error
		// number or code.
		if (status.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(status);
		} else {
			responseData.setResponseStatus(true);
		}

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				listener.onReponseData(responseData);

			}
		};

		mainHandler.post(myRunnable);

	}

	public String getUploadError() {
		// An empty map means the reply had no status key and counts as failure; an Error of
		// "false" returns "", which is success.
		if (this.responseMap.size() > 0) {
			String error = this.responseMap.get("Error");
			if (error != null && error.length() > 0
					&& error.equalsIgnoreCase("true")) {
				// Error is present.
				String errMessage = this.responseMap.get("ErrMsg");
				if (errMessage != null && errMessage.length() > 0)
					return errMessage;
				else
					return SdkUtils.getErrorMessage(this.context,
							20005);
			}
			return "";
		} else {
			return SdkUtils.getErrorMessage(this.context,
					20005);
		}
	}

	public String parseUploadResponse(String response) throws Exception {
		String message = "";
		try {
			JSONObject jsonObj = new JSONObject(response);
			// {"status":"true"} sets Error to false and returns "",
			// {"status":"false","responseMessage":"Bad image"} returns "Bad image", and
			// {"status":"false"} sets Error to true.
			if (jsonObj.has("status")) {
				if (jsonObj.getString("status").equalsIgnoreCase("true")) {
					this.responseMap.put("Error", "false");
				} else {
					if (jsonObj.has("responseMessage")) {
						message = jsonObj.getString("responseMessage");
						return message;
					}
					else {
						this.responseMap.put("Error", "true");
					}
				}
			} else {
				return message;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return message;
	}
}
