/*
 * Sends an encrypted XML login request and turns the server's reply into a LoginResponseData
 * delivered on the main thread. sendRequest validates input, records the payload's last six
 * characters in SessionState.transactionType, builds the nested envelope and hands it to sendXml;
 * the network base class later calls onXmlResponse. There, decryptResponse stores the decrypted
 * text under TxMessage in responseMap, and parseLoginMessage reads its JSON Status and Msg. An
 * empty result string means success throughout, and any non-empty string is the failure reason.
 * SessionState.transactionType is cleared after each reply, and busy and timestamp are updated
 * just before the listener runs.
 */
package com.mivanor.wisepad.sdk.manager.login;

import android.content.Context;
import android.os.Handler;

import com.mivanor.sdk.network.XmlNetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.exception.ServerResponseException;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.ErrorLogger;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends XmlNetworkRequest {


	private MSWisepadControllerResponseListener responseListener = null;
	private Context context = null;
	private HashMap<String, String> responseMap = new HashMap<String, String>();
	private String appName = "mswipe";
	/**
	 * Filled by parseLoginMessage from Msg when Status is true, and passed to the listener as the
	 * success message.
	 */
	String successMessage = "";


	// Constructor methods
	public LoginRequest(Context context,
			MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;
	}

	public void sendRequest(String data,
			MSWisepadController.NETWORK_SOURCE source) throws SdkException, Exception {
		// These validation failures are thrown before the try block, so they reach the caller as
		// they are and are not rewrapped as ResponseException.
		if (data == null)
			throw new WisepadException(
					SdkUtils.getErrorMessage(this.context, 20042), 101, SdkUtils.getErrorMessage(this.context, 20001));
		// Payloads shorter than 10 characters are rejected, which also keeps the six-character
		// suffix taken below within bounds.
		if (data.length() < 10)
			throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20042), 101, SdkUtils.getErrorMessage(this.context,20001));
		if (this.responseListener == null){
			throw new WisepadException(SdkUtils.getErrorMessage(this.context,20002), 101, SdkUtils.getErrorMessage(this.context,20001));
		}

		// The device id is stored before the envelope is built, whatever happens to the request
		// afterwards.
		SdkUtils.storeDeviceId(this.context, source);
		
		try {
			// The last six characters become the transaction type; a 16-character payload yields
			// characters 10 through 15, and onXmlResponse resets this to an empty string.
			SessionState.transactionType = data.substring((data.length() -6), data.length());
			// The inner block wraps SessionState.amount as <zz><a>amount</a><b></b></zz> and is
			// encrypted separately with encryptSecure and the context.
			String additional2 = "<zz><a>"+SessionState.amount+"</a>";
			String additional3 = "<b></b>";
			String additional4 = "</zz>";
			String additional = additional2 + additional3 + additional4;

			String b64Data = "<b>"+SdkUtils.encrypt(data)+"</b>";
			String version = "<c>"+SdkUtils.encrypt(PreferenceStore.getVersion())+"</c>";
			// The finished envelope is <d
			// act="wm206"><a><b>enc(data)</b><c>enc(version)</c></a><b><c>secure(amount
			// block)</c></b></d>, with the closing tag appended after cardInfo.
			String xmlData = "<d act=\"wm206\"><a>"+b64Data+version+"</a>";
			String cardInfo = "<b><c>"+SdkUtils.encryptSecure(additional, this.context)+"</c></b>";


			xmlData += cardInfo + "</d>";

			sendXml(xmlData);
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace((new PrintWriter(errors)));
			ResponseException responseExcep = new ResponseException(SdkUtils.getErrorMessage(this.context,20004), 104, SdkUtils.getErrorMessage(this.context, 20001));
			responseExcep.setExceptionTrace(errors.toString());
			throw responseExcep;
		}
	}

	@Override
	public void onXmlResponse(String response, String status, String errorNo) {
		String errorMessage = "";
		// A non-empty errorNo from the network layer keeps its value and gets the message for code
		// 20037; otherwise it becomes "0".
		if (errorNo != null && errorNo.length() > 0) {
			errorMessage = SdkUtils.getErrorMessage(this.context, 20037);

		} else {
			errorNo = "0";
		}

		// An empty status means the transport succeeded and the body must be decoded; a non-empty
		// status is already the failure reason, so parsing is skipped.
		if (status.length() == 0) {
			try {

				this.responseMap.clear();
				String result = decryptResponse(response);
				// decryptResponse returns an empty string whenever it does not throw, so this
				// branch is the normal path that parses the decrypted JSON.
				if (result.length() == 0) {
					String txMessage = this.responseMap.get("TxMessage");
					if (txMessage == null)
						throw new ServerResponseException(SdkUtils.getErrorMessage(this.context, 20005), 103, SdkUtils.getErrorMessage(this.context, 20001));
					this.responseMap.clear();
					result = parseLoginMessage(txMessage);
				}
				// From here on an empty status means success, and each catch below supplies its
				// own error number, code and message.
				status = result;
			} catch (ServerResponseException exception) {
				errorNo = exception.getErrorNo() + "";
				errorMessage = exception.getErrorCode();
				status = exception.getMessage();
			} catch (ResponseException exception) {
				errorNo = exception.getErrorNo() + "";
				errorMessage = exception.getErrorCode();
				status = exception.getMessage();
			} catch (Exception exception) {
				errorMessage = SdkUtils.getErrorMessage(this.context,20009);
				status = SdkUtils.getErrorMessage(this.context,20010);

				errorNo = 101 + "";
			}
		}

		Handler mainHandler = new Handler(this.context.getMainLooper());
		final LoginResponseData responseData = new LoginResponseData();
		if (status.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(status);
			try {
				// A non-numeric errorNo makes parseInt throw, and the empty catch then leaves both
				// the error number and the error code unset.
				if (errorNo != null && errorNo.length() > 0)
					responseData.setErrorNo(Integer.parseInt(errorNo));
				responseData.setErrorCode(errorMessage);
			} catch (Exception e) {
			}
		} else {
			responseData.setResponseStatus(true);
			responseData.setResponseSuccessMessage(this.successMessage);
		}
		
		// Cleared on the calling thread before the listener is scheduled.
		SessionState.transactionType = "";

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// busy and timestamp are updated on the main thread in the same posted task,
				// immediately before the listener is called.
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();
				responseListener.onReponseData(responseData);
			}
		};

		mainHandler.post(myRunnable);
	}

	protected String decryptResponse(String response) throws Exception {

		try {
			StringBuffer stuff = new StringBuffer();
			// Collects the first five characters, or none when the reply is shorter than five, so
			// short replies never match "false".
			for (int a = 0; a < 5; a++) {
				if (response.length() < 5)
					break;
				stuff.append(response.charAt(a));
			}
			
			// a reply starting with "false" carries the failure text after that prefix
			if (stuff.toString().equalsIgnoreCase("false")) {
				// Skips the five-letter prefix plus one following character; "false|Invalid user"
				// becomes "Invalid user".
				response = response.substring(6);

				throw new ServerResponseException(response, 100, SdkUtils.getErrorMessage(this.context, 20001));
			}
			try {
				// The decrypted text, or an empty string when decryptSecure returns null, is
				// stored under TxMessage for onXmlResponse to read.
				String txMessage = SdkUtils.decryptSecure(response, this.context);
				responseMap.put("TxMessage", txMessage == null ? "" : txMessage);
			} catch (Exception e) {
				ErrorLogger.logException("com.mivanor.wisepad.sdk", e, true, true);
				e.printStackTrace();
				StringWriter errors = new StringWriter();
				e.printStackTrace((new PrintWriter(errors)));
				// Decryption failures are logged and rethrown as a ResponseException with error
				// number 102 and the stack trace text.
				ResponseException responseExcep = new ResponseException(
						SdkUtils.getErrorMessage(this.context,
								20003), 102, SdkUtils.getErrorMessage(this.context, 20001));
				responseExcep.setExceptionTrace(errors.toString());
				throw responseExcep;
			}
		} catch (ServerResponseException exception) {
			exception.printStackTrace();
			StringWriter errors = new StringWriter();
			exception.printStackTrace((new PrintWriter(errors)));
			exception.setExceptionTrace(errors.toString());
			throw exception;
		} catch (Exception exception) {
			exception.printStackTrace();

			throw exception;
		}
		return "";
	}

	/**
	 * Returns "" on success (with Msg kept as successMessage) or when Status is absent. On a false
	 * Status it returns Msg, or throws a ServerResponseException when Msg is missing.
	 */
	protected String parseLoginMessage(String data) throws Exception {
		String message = "";
		try {
			// {"Status":"false","Msg":"Locked"} returns "Locked",
			// {"Status":"TRUE","Msg":"Welcome"} returns "" and keeps "Welcome", and JSON without
			// Status returns "".
			JSONObject jsonObj = new JSONObject(data);
			// "Status": "true",
			// "Msg":

			if (jsonObj.has("Status")) {
				String code = jsonObj.getString("Status");
				if (code.equalsIgnoreCase("true")) {
					// A true Status without Msg makes getString throw a JSONException, which the
					// catch below turns into the code 20004 failure message.
					this.successMessage = jsonObj.getString("Msg");
				} else {
					if (jsonObj.has("Msg")) {
						message = jsonObj.getString("Msg");
						return message;
					}
					throw new ServerResponseException(SdkUtils.getErrorMessage(this.context, 20005), 103, SdkUtils.getErrorMessage(this.context, 20001));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			message = SdkUtils.getErrorMessage(this.context,20004);
			ErrorLogger.logException("com.mivanor.wisepad.sdk", e, true,
					true);
		}
		return message;
	}

}
