/*
 * Requests a one-time password for a card through a signed JSON POST and, on success, hands the
 * listener the mobile number, card expiry date and card holder name sent back by the server.
 * requestOtp validates the serial and device references, builds the body and a SHA-256 "key"
 * header, and starts the request; the JsonNetworkRequest base then calls onJsonResponse.
 * parseOtpResponse stores those three values in fields and marks success in responseMap, and
 * getOtpError turns the map into a failure text. An empty string means success at every step.
 */
package com.mivanor.wisepad.sdk.manager.otp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.JsonNetworkRequest;
import com.mivanor.wisepad.sdk.data.McardOTPResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class McardOtpRequest extends JsonNetworkRequest {

	// Hashmap object
	private HashMap<String, String> responseMap = new HashMap<String, String>();
	private Context context = null;
	private MSWisepadControllerResponseListener listener = null;
	/**
	 * These three fields are written by parseOtpResponse and read by onJsonResponse when it builds
	 * a successful result.
	 */
	private String mobileNo = ""; //mobilenumber
	private String cardExpiryDate = ""; //cardexpdate
	private String cardHolderName = ""; //chname

	// Constructor method
	public McardOtpRequest(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.listener = responseListener;
	}

	public void requestOtp(String deviceUniqueRef, String mSerialNb, String cardNumber, String userId) throws Exception {
		try {
			// These validation errors are caught just below and rethrown to the caller as a new
			// WisepadException, while other failures go to the listener.
			if (mSerialNb.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20007), 106, SdkUtils.getErrorMessage(this.context, 20001));
			} else if (deviceUniqueRef.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20014), 107, SdkUtils.getErrorMessage(this.context, 20001));
			}

			this.isPostRequest = true;
			this.isJsonRequest = true;
			JSONObject jb = new JSONObject();
			jb.put("cardnumber", cardNumber);
			jb.put("userid", userId);

			String secret = PreferenceStore.getEncryptionKey();
			// The header key is the hex SHA-256 of the stored encryption key followed by the card
			// number.
			super.requestHeaders.put("key", SdkUtils.sha256Hex(secret + cardNumber));

			String msg = jb.toString();

			String url = PreferenceStore.getMcardUrl();
			// The endpoint name is appended directly to the stored base URL, which must already
			// end with its separator.
			url += "mcardotp";

			this.requestBody = msg;
			this.requestUrl = url;
			this.start();

		} catch (WisepadException e) {
			throw new WisepadException(e.getLocalizedMessage(), e.getErrorNo(), e.getErrorCode());

		} catch (Exception e) {
			// Any other setup failure, such as a null argument, is posted to the listener as error
			// 104 instead of being thrown.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			final McardOTPResponseData responseData = new McardOTPResponseData();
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
		// A non-empty transport status skips parsing and becomes the failure reason; a null body
		// fails with the code 20005 message.
		if (status.length() == 0) {
			try {
				String errMsg;
				if (response == null) {
					errMsg = SdkUtils.getErrorMessage(this.context, 20005);
				} else {
					this.responseMap.clear();
					errMsg = parseOtpResponse(response);
					// An empty parser result defers to getOtpError, which reads the Error flag
					// left in responseMap.
					if (errMsg.length() == 0) {
						errMsg = getOtpError();
					}
				}
				status = errMsg;
			} catch (Exception e) {
				status = SdkUtils.getErrorMessage(this.context, 20005);
			}
		}

		Handler mainHandler = new Handler(this.context.getMainLooper());
		final McardOTPResponseData responseData = new McardOTPResponseData();
		if (status.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(status);
		} else {
			// These values come from the fields filled in while parsing this reply.
			responseData.setResponseStatus(true);
			responseData.setmMobileNo(this.mobileNo);
			responseData.setmCardExpDate(this.cardExpiryDate);
			responseData.setmCardHolderName(this.cardHolderName);
		}

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				listener.onReponseData(responseData);

			}
		};

		mainHandler.post(myRunnable);

	}

	public String getOtpError() {
		// An empty map means the reply never set Error, for example status true without otp, and
		// counts as failure.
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

	public String parseOtpResponse(String response) throws Exception {
		String message = "";
		try {
			JSONObject jsonObj = new JSONObject(response);
			// keys read: "status", "otp", "mobilenumber", "cardexpdate", "chname", "responseMessage"
			if (jsonObj.has("status")) {
				if (jsonObj.getString("status").equalsIgnoreCase("true")) {
					// Success needs an otp key to be present; its value is never read.
					if (jsonObj.has("otp")) {
						this.responseMap.put("Error", "false");
					}

					// A missing mobilenumber sets a failure message, but parsing continues, so the
					// expiry date and name are still read before that message is returned.
					if (jsonObj.has("mobilenumber"))
						mobileNo = jsonObj.getString("mobilenumber");
					else
						message = SdkUtils.getErrorMessage(this.context,
								20005);

					if (jsonObj.has("cardexpdate"))
						cardExpiryDate = jsonObj.getString("cardexpdate");
					if (jsonObj.has("chname"))
						cardHolderName = jsonObj.getString("chname");
				} else {
					// {"status":"false","responseMessage":"Card blocked"} returns "Card blocked",
					// while {"status":"false"} sets Error to true, which getOtpError reports with
					// the code 20005 message.
					if (jsonObj.has("responseMessage")) {
						message = jsonObj.getString("responseMessage");
						return message;
					}
					else {
						this.responseMap.put("Error", "true");
					}
				}
			} else {
				// A reply without status fails at once with the code 20005 message.
				message = SdkUtils.getErrorMessage(this.context, 20005);
				return message;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return message;
	}
}
