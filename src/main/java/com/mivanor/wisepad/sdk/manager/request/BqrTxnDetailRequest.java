/*
 * Requests the details of one QR transaction using the same SOAP pattern as the list request,
 * under the wm156 method. requestTxnDetail validates its inputs, fills SessionState and
 * requestBody, then calls start(). processResponse decrypts the wm156Result text with
 * parseTxnResponse, then parseTxnFields reads that decrypted XML. The parse stores type, date,
 * auth code, reference number and voucher number in public fields, and error values plus a "d"
 * marker in responseMap. getErrorMessage checks that marker and "ErrMsg" before processResponse
 * copies the five fields into the BQRResponseData posted to the listener on the main thread.
 */
package com.mivanor.wisepad.sdk.manager.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.data.BQRResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BqrTxnDetailRequest extends NetworkRequest{
	
	/**
	 * Keys used are "TxMessage" from the outer parse, and "d", "Error" and "ErrMsg" from
	 * parseTxnFields.
	 */
	public HashMap<String, String> responseMap = new HashMap<String, String>();

	/**
	 * These start as "" and are set only when the matching tag appears, so a missing tag sends ""
	 * to the listener. They are not reset between replies on one instance.
	 */
	public  String trnxType = "";
	public  String trnxDate = "";
	public  String authcode = "";
	public  String rrno = "";
	public  String vocherno = "";

	Context context = null;
	private MSWisepadControllerResponseListener listener = null;
	
	public BqrTxnDetailRequest(Context context,
			MSWisepadControllerResponseListener listener){
		
		super(context);
		
		this.context = context;

		this.listener = listener;

		this.serviceUrl = PreferenceStore.getWebServiceUrl();
	}
	
	/**
	 * The checks and the failure path match the list request, but no network source is taken and
	 * no device id is stored.
	 */
	public void requestTxnDetail(String systemTraceNum, String transactionType, final String terminalId){
		try {
			if (transactionType.length() == 0) {
				WisepadException wde = new WisepadException(
						SdkUtils.getErrorMessage(context, 20007), 106,
						SdkUtils.getErrorMessage(context, 20001));
				throw wde;
			}

			if (systemTraceNum.length() == 0) {
				WisepadException wde = new WisepadException(
						SdkUtils.getErrorMessage(context, 20014), 107,
						SdkUtils.getErrorMessage(context, 20001));
				throw wde;
			}

			SessionState.transactionType = transactionType;

			SessionState.systemTraceNumber = systemTraceNum;

			this.isPostRequest = true;

			String ttmp = "<zz><a>" + terminalId + "</a>";
			ttmp += "</zz>";

			StringBuffer request = new StringBuffer(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			request.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			request.append("<soap12:Body>");
			// Uses the same escaped payload layout as the list request, under wm156.
			request.append("<wm156 xmlns=\"MSWIPEGATEWAY\"><p>&lt;d&gt;");
			request.append("&lt;a&gt;");
			request.append("&lt;b&gt;" + SdkUtils.encrypt(systemTraceNum)
					+ "&lt;/b&gt;");
			request.append("&lt;c&gt;"
					+ SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
			request.append("&lt;d&gt;"
					+ SdkUtils.encrypt(transactionType) + "&lt;/d&gt;");
			request.append("&lt;/a&gt;");
			request.append("&lt;b&gt;&lt;c&gt;"
					+ SdkUtils.encryptSecure(ttmp, context) + "&lt;/c&gt;&lt;/b&gt;");
			request.append("&lt;/d&gt;</p></wm156></soap12:Body></soap12:Envelope>");

			this.isSoapRequest = true;
			this.isPostRequest = true;
			this.serverType = ServerType.MIVANOR;

			requestBody = request.toString();

			start();

		} catch (Exception e) {
			// The listener gets error number 104 no matching which check failed.
			Handler uiHandler = new Handler(Looper.getMainLooper());

			final BQRResponseData response = new BQRResponseData();

			response.setResponseStatus(false);
			response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20004));
			response.setExceptoinStackTrace("");
			response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
			response.setErrorNo(104);

			uiHandler.post(new Runnable()
			{
				public void run()
				{
					listener.onReponseData(response);
				}
			});
		}
	}

	@Override
	public void processResponse(String response, String exec, String exec_message) {

		String errorMessage = "";

		if (exec.length() == 0) {
			try {
				responseMap.clear();

				errorMessage = parseTxnResponse(response);

				if (errorMessage.length() == 0) {
					String txMessage = responseMap.get("TxMessage");

					if (null == txMessage) {
						errorMessage = SdkUtils.getErrorMessage(context, 20005);
					} else {

						// Removes "TxMessage" so getErrorMessage sees only keys that
						// parseTxnFields set from the decrypted body.
						responseMap.clear();
						errorMessage = parseTxnFields(txMessage);

						if (errorMessage.length() == 0) {
							errorMessage = getErrorMessage(null);
						}
					}
				}
			} catch (Exception s) {
				errorMessage = SdkUtils.getErrorMessage(context, 20005);
			}
		} else {
			errorMessage = exec;
		}

		Handler uiHandler = new Handler(context.getMainLooper());

		final BQRResponseData data = new BQRResponseData();

		// On success all five fields are copied, including any left as "".
		if (errorMessage.length() > 0) {
			data.setResponseStatus(false);
			data.setResponseFailureReason(errorMessage);
		} else {
			data.setTrnx_type(trnxType);
			data.setTrnx_date(trnxDate);
			data.setAuthcode(authcode);
			data.setRrno(rrno);
			data.setVocherno(vocherno);
			data.setResponseStatus(true);
		}

		uiHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onReponseData(data);
			}
		});
	}

	/**
	 * A body with no <d> start tag fails with message 20005 even if it parsed. For example, a body
	 * with <d> but no ErrMsg returns "" and counts as success.
	 */
	public String getErrorMessage(StringBuffer pre_summary) {

		String error = "";
		
		String finalZZ = responseMap.get("d");

		if (null == finalZZ) {
			error = SdkUtils.getErrorMessage(context, 20005);
		} else {

			error = responseMap.get("ErrMsg");

			if (null != error) {
				error = (error.length() == 0) ? SdkUtils.getErrorMessage(context, 20005) : error;
			} else
				error = "";
		}

		return error;
	}

	/**
	 * Works the same as the list parser, but looks for wm156Result.
	 */
	public String parseTxnResponse(String xml) throws Exception {

		String result = "";

		String data = "";

		XmlPullParser parser = Xml.newPullParser();

		try {
			StringReader reader = new StringReader(xml);
			parser.setInput(reader);

			int eventType = parser.getEventType();
			boolean isParsingComplete = false;

			while (!isParsingComplete) {
				switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					isParsingComplete = true;
					break;
				case XmlPullParser.START_TAG:
					if ("wm156Result"
							.equalsIgnoreCase(parser.getName().trim())) {
						eventType = parser.next();

						if (eventType == XmlPullParser.TEXT) {
							data = parser.getText();
						} else {
							data = "";
						}

						StringBuffer checkError = new StringBuffer();
						for (int i = 0; i < 5; i++) {
							if (data.length() >= 5) {
								checkError.append(data.charAt(i));
							} else {
								break;
							}
						}

						if (checkError.toString().equalsIgnoreCase("false")) {
							// For example, "false:Bad trace" returns "Bad trace". The sixth
							// character is skipped as a separator whatever it is.
							result = data.substring(6);
						} else {
							try {
								String txMsg = SdkUtils.decryptSecure(data, context);
								responseMap.put("TxMessage", (txMsg == null) ? ""
										: txMsg);
							} catch (Exception s) {
								result = SdkUtils.getErrorMessage(context, 20003);
								;
							}
						}
						isParsingComplete = true;
					}
					break;
				}

				if (eventType != XmlPullParser.END_DOCUMENT) {

					eventType = parser.next();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * tagCheck stays 0 until the first start tag named d, which sets the "d" marker. Fields count
	 * only after that tag and after a later <zz>. Start tags before <zz> are ignored.
	 */
	public String parseTxnFields(String target) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		StringReader reader;

		try {
			reader = new StringReader(target);
			parser.setInput(reader);

			int eventType = parser.getEventType();
			boolean isZZ = false;
			int tagCheck = 0;

			String fieldName;
			String fieldValue;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					fieldName = parser.getName().toString();

					// This block runs before the tagCheck == 0 block, so the <d> that sets
					// tagCheck is not itself read as a field. A later <d> inside <zz> is read as
					// the date.
					if (tagCheck == 1) {
						if (fieldName.equalsIgnoreCase("zz")) {
							isZZ = true;
						} else if (isZZ) {
							if (fieldName.equalsIgnoreCase("a")) {
								// nextText moves the parser to the end tag, so <a> and <b> are
								// read only to step past their text.
								fieldValue = parser.nextText();
							} else if (fieldName.equalsIgnoreCase("b")) {
								fieldValue = parser.nextText();
							} else if (fieldName.equalsIgnoreCase("c")) {
								fieldValue = parser.nextText();
								trnxType = fieldValue;
							} else if (fieldName.equalsIgnoreCase("d")) {
								fieldValue = parser.nextText();
								trnxDate = fieldValue;
							} else if (fieldName.equalsIgnoreCase("e")) {
								fieldValue = parser.nextText();
								authcode = fieldValue;
							} else if (fieldName.equalsIgnoreCase("f")) {
								fieldValue = parser.nextText();
								rrno = fieldValue;
							} else if (fieldName.equalsIgnoreCase("g")) {
								fieldValue = parser.nextText();
								vocherno = fieldValue;
							} else if (fieldName.equalsIgnoreCase("Error")) {
								fieldValue = parser.nextText();
								fieldValue = (fieldValue == null) ? "false"
										: fieldValue;
								responseMap.put("Error", fieldValue);
							} else if (fieldName.equalsIgnoreCase("ErrMsg")) {
								fieldValue = parser.nextText();
								fieldValue = (fieldValue == null) ? "false"
										: fieldValue;
								responseMap.put("ErrMsg", fieldValue);
							}
						}
					}

					// Tag names are trimmed and compared ignoring case. Only the first d raises
					// tagCheck, since it is checked only while it is 0.
					if (tagCheck == 0) {
						String tagName = parser.getName().toString().trim();
						if (tagName.equalsIgnoreCase("d")) {
							tagCheck++;
							responseMap.put("d", "");
						}

					}
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		// Always returns "". Errors reach processResponse through responseMap, by way of
		// getErrorMessage, or as thrown exceptions.
		return "";
	}
}
