/*
 * Checks a one-time password against the server with a signed JSON POST and, when it is accepted,
 * hands the listener the otptoken from the reply. validateOtp validates the serial and device
 * references, builds the body and a SHA-256 "key" header, and starts the request; the
 * JsonNetworkRequest base then calls onJsonResponse. parseValidateOtpResponse records the token
 * and an Error flag in responseMap, and getValidateOtpError turns the map into a failure text,
 * where an empty string means success.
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

public class OtpValidator extends JsonNetworkRequest {

	// Hashmap object
	private HashMap<String, String> responseMap = new HashMap<String, String>();
	private Context context = null;
	private MSWisepadControllerResponseListener listener = null;
	/**
	 * Set by parseValidateOtpResponse from otptoken and returned in the result on success.
	 */
	private String token = ""; //otptoken

	// Constructor method
	public OtpValidator(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.listener = responseListener;
	}

	public void validateOtp(String deviceRef, String serialNo, String mOtp, String mobileNo) throws Exception {
		try {
			// Validation errors are rethrown to the caller by the WisepadException catch below,
			// while other setup failures go to the listener.
			if (serialNo.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20007), 106, SdkUtils.getErrorMessage(this.context, 20001));
			} else if (deviceRef.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20014), 107, SdkUtils.getErrorMessage(this.context, 20001));
			}

			this.isPostRequest = true;
			this.isJsonRequest = true;
			JSONObject jb = new JSONObject();
			jb.put("mobilenr", mobileNo);
			jb.put("otp", mOtp);

			String secret = PreferenceStore.getEncryptionKey();
			// The header key is the hex SHA-256 of the stored encryption key, the mobile number
			// and the OTP, joined in that order.
			super.requestHeaders.put("key", SdkUtils.sha256Hex(secret + mobileNo + mOtp));

			String msg = jb.toString();

			String url = PreferenceStore.getMcardUrl();
			url += "validateotp";

			this.requestBody = msg;
			this.requestUrl = url;
			this.start();

		} catch (WisepadException e) {
			throw new WisepadException(e.getLocalizedMessage(), e.getErrorNo(), e.getErrorCode());

		} catch (Exception e) {
			// Failures other than validation are posted to the listener as error 104.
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
		if (status.length() == 0) {
			try {
				String errMsg;
				if (response == null) {
					errMsg = SdkUtils.getErrorMessage(this.context, 20005);
				} else {
					this.responseMap.clear();
					errMsg = parseValidateOtpResponse(response);
					// An empty result means the parser found no failure text, so
					// getValidateOtpError decides from the Error flag.
					if (errMsg.length() == 0) {
						errMsg = getValidateOtpError();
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
			// A zero error number from the transport is reported as 100, so each failure carries a
			// nonzero number: "0" gives 100 and "5" gives 5.
			if (Integer.parseInt(errorNo) == 0) {
				responseData.setErrorNo(100);
			} else {
				responseData.setErrorNo(Integer.parseInt(errorNo));
			}
		} else {
			responseData.setResponseStatus(true);
			// The token is the one parsed from this reply.
			responseData.setmToken(this.token);
		}

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				listener.onReponseData(responseData);

			}
		};

		mainHandler.post(myRunnable);

	}

	public String getValidateOtpError() {
		// A map with no Error entry, for example status true without otptoken, is treated as
		// failure with the code 20005 message.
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

	public String parseValidateOtpResponse(String response) throws Exception {
		String message = "";
		try {
			JSONObject jsonObj = new JSONObject(response);
			// keys read: "status", "otptoken", "responseMessage"
			if (jsonObj.has("status")) {
				if (jsonObj.getString("status").equalsIgnoreCase("true")) {
					// {"status":"true","otptoken":"t1"} stores t1 and sets Error to false;
					// {"status":"false","responseMessage":"Wrong OTP"} returns "Wrong OTP".
					if (jsonObj.has("otptoken")) {
						this.responseMap.put("Error", "false");
						this.token = jsonObj.getString("otptoken");
					}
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
				// A reply without status fails at once.
				message = SdkUtils.getErrorMessage(this.context, 20005);
				return message;
			}
		} catch (Exception e) {
			// Parse errors propagate and become the code 20005 message in onJsonResponse.
			e.printStackTrace();
			throw e;
		}
		return message;
	}
}
