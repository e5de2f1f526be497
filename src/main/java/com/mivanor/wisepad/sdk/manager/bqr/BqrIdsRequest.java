/*
 * Builds a SOAP 1.2 request for wm213 with its act-XML escaped into the text of a p element, and
 * sends it through inherited SoapRequest fields. The reply is turned into a list of BQRIdsListData
 * that is posted to the listener on the main thread. requestBqrIds throws for missing inputs but
 * posts build failures to the listener instead of throwing. onResponse reads the first wm213Result
 * through extractResult, which handles the "false" prefix and decryption, and then parseIds reads
 * the JSON array; each stage returns an error text, where "" means go on.
 */
package com.mivanor.wisepad.sdk.manager.bqr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.mivanor.sdk.network.SoapRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.BQRIdsListData;
import com.mivanor.wisepad.sdk.data.BQRIdsResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the merchant's BQR (UPI QR) ids of a scheme with the wm213 SOAP request and reports them
 * as a BQRIdsResponseData list on the main thread.
 */
public class BqrIdsRequest extends SoapRequest {

	private Context context = null;
	private MSWisepadControllerResponseListener listener = null;

	public BqrIdsRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		// The service address is read once, when the request object is created.
		this.serviceUrl = PreferenceStore.getWebServiceUrl();
	}

	/**
	 * Validation errors are thrown to the caller; a failure while building the request is posted to
	 * the listener as error 104.
	 */
	public void requestBqrIds(String systemTrace, String transactionType, String scheme,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		// transactionType is checked before systemTrace, giving errors 106 and 107 respectively;
		// both are thrown before anything is sent.
		if (transactionType.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		}
		if (systemTrace.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		}

		try {
			// Unlike in the auth requests, storeDeviceId sits inside the try, so its failures are
			// also posted as error 104.
			SdkUtils.storeDeviceId(context, networkSource);
			SessionState.transactionType = transactionType;
			SessionState.systemTraceNumber = systemTrace;

			String zz = "<zz><a>" + SessionState.amount + "</a><b>" + (scheme == null ? "" : scheme) + "</b></zz>";

			StringBuffer xmlRequest = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			xmlRequest.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			xmlRequest.append("<soap12:Body>");
			// The inner d document is written with &lt; and &gt;, so it travels as the text
			// content of p rather than as child elements of the envelope.
			xmlRequest.append("<wm213 xmlns=\"MSWIPEGATEWAY\"><p>&lt;d&gt;");
			xmlRequest.append("&lt;a&gt;");
			xmlRequest.append("&lt;b&gt;" + SdkUtils.encrypt(systemTrace) + "&lt;/b&gt;");
			xmlRequest.append("&lt;c&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
			xmlRequest.append("&lt;d&gt;" + SdkUtils.encrypt(transactionType) + "&lt;/d&gt;");
			xmlRequest.append("&lt;/a&gt;");
			xmlRequest.append("&lt;b&gt;&lt;c&gt;" + SdkUtils.encryptSecure(zz, context) + "&lt;/c&gt;&lt;/b&gt;");
			xmlRequest.append("&lt;/d&gt;</p></wm213></soap12:Body></soap12:Envelope>");

			// start() takes no arguments, so these inherited fields carry the request and must all
			// be set before it is called.
			requestActive = true;
			hasRequestBody = true;
			serverType = ServerType.MIVANOR;
			requestData = xmlRequest.toString();
			start();
		} catch (Exception e) {
			final BQRIdsResponseData response = new BQRIdsResponseData();
			response.setResponseStatus(false);
			response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20004));
			response.setExceptoinStackTrace("");
			response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
			response.setErrorNo(104);
			// The failure reaches the caller only through the listener, with an empty stack trace.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onReponseData(response);
				}
			});
		}
	}

	@Override
	public void onResponse(String response, String error, String errorNo) {
		ArrayList<BQRIdsListData> ids = new ArrayList<BQRIdsListData>();
		// A non-empty error from the transport skips parsing. A null decrypted text with no error
		// means that no wm213Result element was found, and it is treated as a malformed reply.
		if (error.length() == 0) {
			try {
				String[] result = extractResult(response);
				error = result[0];
				if (error.length() == 0) {
					if (result[1] == null) {
						error = SdkUtils.getErrorMessage(context, 20005);
					} else {
						error = parseIds(result[1], ids);
					}
				}
			} catch (Exception ex) {
				// A failure of the pull parser on the SOAP text, or any other exception while
				// extracting, becomes the text of 20005.
				error = SdkUtils.getErrorMessage(context, 20005);
			}
		}

		final BQRIdsResponseData responseData = new BQRIdsResponseData();
		if (error.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(error);
			try {
				// Only a given, numeric errorNo is copied; otherwise the number keeps the default
				// of BQRIdsResponseData, and no error code is set.
				if (errorNo != null && errorNo.length() > 0)
					responseData.setErrorNo(Integer.parseInt(errorNo));
			} catch (NumberFormatException e) {
			}
		} else {
			// An empty array reaches this point as a success with an empty list.
			responseData.setmBQRIdsList(ids);
			responseData.setResponseStatus(true);
		}

		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onReponseData(responseData);
			}
		});
	}

	/**
	 * Reads the first wm213Result element: returns {error, decrypted text}. A text starting with
	 * "false" carries the server's message after a one-character separator; no element leaves the
	 * decrypted text null.
	 */
	private String[] extractResult(String response) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(response));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Tag names are trimmed and compared ignoring case; only the first matching element is
			// read, since each branch below returns.
			if (eventType == XmlPullParser.START_TAG && "wm213Result".equalsIgnoreCase(parser.getName().trim())) {
				String text = parser.nextText();
				if (text == null)
					text = "";
				// For example, "false:No ids" gives the message "No ids", while a bare "false",
				// alone or with one more character, falls back to the text of 20005.
				if (text.length() >= 5 && text.substring(0, 5).equalsIgnoreCase("false")) {
					return new String[] {text.length() > 6 ? text.substring(6) : SdkUtils.getErrorMessage(context, 20005), null};
				}
				try {
					String decrypted = SdkUtils.decryptSecure(text, context);
					return new String[] {"", decrypted == null ? "" : decrypted};
				} catch (Exception ex) {
					// A decryption failure gives the text of 20003 as the error, with no data.
					return new String[] {SdkUtils.getErrorMessage(context, 20003), null};
				}
			}
			eventType = parser.next();
		}
		return new String[] {"", null};
	}

	/**
	 * The decrypted reply is a JSON array with one object per BQR id, or a first object with Error
	 * "True" and its ErrMsg. Returns "" on success, otherwise the failure message.
	 */
	private String parseIds(String json, ArrayList<BQRIdsListData> ids) {
		try {
			JSONArray array = new JSONArray(json);
			if (array.length() > 0) {
				JSONObject first = array.getJSONObject(0);
				// Only the first object can turn the whole reply into a failure, and only when its
				// Error value is "True" in any case.
				if (first.has("Error") && first.optString("Error").equalsIgnoreCase("True")) {
					String message = first.optString("ErrMsg");
					return message.length() > 0 ? message : SdkUtils.getErrorMessage(context, 20005);
				}
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// Any object that carries an Error key is skipped, so
				// [{"Error":"False"},{"TID":"T1"}] yields one entry, for T1.
				if (item.has("Error"))
					continue;
				BQRIdsListData data = new BQRIdsListData();
				data.setTID(item.optString("TID"));
				data.setVPA(item.optString("VPA"));
				data.setAddress(item.optString("Address"));
				data.setCity(item.optString("City"));
				data.setState(item.optString("State"));
				data.setPinCode(item.optString("PinCode"));
				data.setBankAccount(item.optString("BankAccount"));
				data.setBank(item.optString("Bank"));
				data.setSoftposId(item.optString("SoftposId"));
				data.setResponseStatus(true);
				ids.add(data);
			}
			return "";
		} catch (JSONException e) {
			// A non-object element makes getJSONObject throw, so the whole reply fails even if ids
			// were already added, and onResponse then ignores the partial list.
			return SdkUtils.getErrorMessage(context, 20005);
		}
	}
}
