/*
 * Validates the change-password inputs, sends them as an act-XML request with the passwords inside
 * a payload encrypted by encryptSecure, and turns the gateway's reply into a
 * ChangePasswordResponseData for the listener on the main thread. changePassword runs on the
 * caller's thread and throws for bad input or a send failure. onXmlResponse runs when the reply
 * arrives: it decrypts the reply through MerchantLoginRequest.decryptResponse, reads its JSON with
 * parseReply, then clears the SessionState fields that changePassword set. successMessage carries
 * the reply's Msg from parseReply to onXmlResponse, so an instance should serve one request at a
 * time.
 */
package com.mivanor.wisepad.sdk.manager.auth;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mivanor.sdk.network.XmlNetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.ErrorLogger;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the merchant's password as an act-XML request (wm212) and reports the outcome as a
 * ChangePasswordResponseData on the main thread.
 */
public class ChangePasswordRequest extends XmlNetworkRequest {

	private MSWisepadControllerResponseListener responseListener = null;
	private Context context = null;
	/**
	 * Set by parseReply only when Status is true and read in the success branch of onXmlResponse;
	 * stays "" when the reply has no Msg.
	 */
	private String successMessage = "";

	public ChangePasswordRequest(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;
	}

	public void changePassword(String userName, String oldPassword, String newPassword, String confirmPassword,
			MSWisepadController.NETWORK_SOURCE source) throws Exception {
		// Validation runs before storeDeviceId and before SessionState is touched, so a rejected
		// call sends nothing and leaves the shared state as it was; each of the three checks uses
		// error number 101.
		if (userName == null || userName.trim().length() == 0)
			throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20042), 101, SdkUtils.getErrorMessage(this.context, 20001));
		// both passwords must be given and the new one confirmed
		if (oldPassword == null || oldPassword.length() == 0 || newPassword == null || newPassword.length() == 0
				|| !newPassword.equals(confirmPassword))
			throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20011), 101, SdkUtils.getErrorMessage(this.context, 20001));
		if (this.responseListener == null)
			throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20002), 101, SdkUtils.getErrorMessage(this.context, 20001));

		SdkUtils.storeDeviceId(this.context, source);

		try {
			// Both SessionState values are cleared again in onXmlResponse once the reply has been
			// handled.
			SessionState.systemTraceNumber = userName;
			SessionState.transactionType = "";

			// The passwords are HTML-encoded so characters such as < or & cannot break the XML,
			// and the whole payload is then encrypted with encryptSecure; the user name and
			// version travel separately under encrypt.
			String payload = "<zz><a>" + SessionState.amount + "</a>"
					+ "<b>" + escape(oldPassword) + "</b>"
					+ "<c>" + escape(newPassword) + "</c>"
					+ "<d>" + escape(confirmPassword) + "</d>"
					+ "</zz>";

			String xmlData = "<d act=\"wm212\"><a>"
					+ "<b>" + SdkUtils.encrypt(userName) + "</b>"
					+ "<c>" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "</c>"
					+ "</a>"
					+ "<b><c>" + SdkUtils.encryptSecure(payload, this.context) + "</c></b></d>";

			sendXml(xmlData);
		} catch (Exception e) {
			// Any failure while building or sending is rethrown as ResponseException 104 with the
			// captured trace; storeDeviceId sits outside this try, so its exceptions reach the
			// caller unwrapped.
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			ResponseException responseExcep = new ResponseException(SdkUtils.getErrorMessage(this.context, 20004), 104, SdkUtils.getErrorMessage(this.context, 20001));
			responseExcep.setExceptionTrace(errors.toString());
			throw responseExcep;
		}
	}

	@Override
	public void onXmlResponse(String response, String status, String errorNo) {
		String errorMessage = "";
		// A non-empty errorNo from the transport selects the text of message 20037 as the error
		// code; an empty one becomes "0" so the later parseInt succeeds.
		if (errorNo != null && errorNo.length() > 0) {
			errorMessage = SdkUtils.getErrorMessage(this.context, 20037);
		} else {
			errorNo = "0";
		}

		// A non-empty status already holds a failure text, so the reply is decrypted and parsed
		// only when status is empty; parseReply returns "" on success, which keeps status empty.
		if (status.length() == 0) {
			try {
				status = parseReply(MerchantLoginRequest.decryptResponse(this.context, response, 20011));
			} catch (ResponseException exception) {
				errorNo = exception.getErrorNo() + "";
				errorMessage = exception.getErrorCode();
				status = exception.getMessage();
			} catch (Exception exception) {
				ErrorLogger.logException("com.mivanor.wisepad.sdk", exception, true, true);
				errorMessage = SdkUtils.getErrorMessage(this.context, 20001);
				status = SdkUtils.getErrorMessage(this.context, 20011);
				errorNo = 101 + "";
			}
		}

		final ChangePasswordResponseData responseData = new ChangePasswordResponseData();
		if (status.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(status);
			try {
				responseData.setErrorNo(Integer.parseInt(errorNo));
			} catch (NumberFormatException e) {
				// A non-numeric errorNo is reported as 100 instead of aborting the callback.
				responseData.setErrorNo(100);
			}
			responseData.setErrorCode(errorMessage);
		} else {
			responseData.setResponseStatus(true);
			responseData.setResponseSuccessMessage(this.successMessage);
		}

		SessionState.transactionType = "";
		SessionState.systemTraceNumber = "";

		// The busy flag and the listener are handled on the main thread, after the SessionState
		// fields above have been cleared on the calling thread.
		new Handler(this.context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// the controller raised the busy flag for this request
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();
				responseListener.onReponseData(responseData);
			}
		});
	}

	/** Returns "" when Status is "true" (keeping Msg as the success message), else the failure text. */
	private String parseReply(String data) {
		try {
			JSONObject json = new JSONObject(data);
			if (json.optString("Status").equalsIgnoreCase("true")) {
				this.successMessage = json.optString("Msg");
				return "";
			}
			String message = json.optString("Msg");
			return message.length() > 0 ? message : SdkUtils.getErrorMessage(this.context, 20011);
		} catch (JSONException e) {
			ErrorLogger.logException("com.mivanor.wisepad.sdk", e, true, true);
			return SdkUtils.getErrorMessage(this.context, 20005);
		}
	}

	private static String escape(String value) {
		return TextUtils.htmlEncode(value == null ? "" : value);
	}
}
