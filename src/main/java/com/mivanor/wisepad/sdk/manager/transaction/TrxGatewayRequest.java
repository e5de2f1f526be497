package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.ResponseException2;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Common part of the void, detail, OTP, resend, summary and offline card sale requests: sends an
 * act-XML document or a SOAP 1.2 call to the gateway web service, reads the reply and posts the
 * result to the listener on the main thread.
 */
abstract class TrxGatewayRequest extends NetworkRequest {

	/** Direct children of the reply's first &lt;zz&gt;, by tag name. */
	final HashMap<String, String> responseValues = new HashMap<String, String>();
	/** Children of the receipt element &lt;l&gt; of the reply, by upper-case tag name. */
	final LinkedHashMap<String, String> receiptValues = new LinkedHashMap<String, String>();
	final Context context;
	final MSWisepadControllerResponseListener listener;
	/** SOAP method of the call ("" for act-XML): its reply sits in &lt;methodResult&gt;. */
	private String soapMethod = "";

	TrxGatewayRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The result holder; on success filled from the reply. Status, failure reason and error
	 * numbers are set afterwards by onResponse.
	 */
	abstract MSDataStore createResult(boolean success);

	/** Message code reported when the reply cannot be read. */
	abstract int failureMessageCode();

	/** Message code reported when the gateway refuses without a message of its own. */
	int refusalMessageCode() {
		return failureMessageCode();
	}

	/** Rejects an empty session token or user id and a missing listener, as the other requests do. */
	void checkSession(String userId, String sessionToken) {
		if (sessionToken == null || sessionToken.length() == 0) {
			throw new WisepadException(msg(20007), 106, msg(20001));
		} else if (userId == null || userId.length() == 0) {
			throw new WisepadException(msg(20014), 107, msg(20001));
		} else if (listener == null) {
			throw new WisepadException(msg(20002), 101, msg(20001));
		}
	}

	String msg(int code) {
		return SdkUtils.getErrorMessage(context, code);
	}

	/** &lt;name&gt;value&lt;/name&gt; with the value escaped (null as empty). */
	static String tag(String name, String value) {
		return "<" + name + ">" + escapeXml(value) + "</" + name + ">";
	}

	static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** Value of a direct child of the reply's &lt;zz&gt;, "" when absent. */
	String value(String tagName) {
		String value = responseValues.get(tagName);
		return value == null ? "" : value;
	}

	/** Value of a receipt field of the reply, "" when absent. */
	String receiptValue(String tagName) {
		String value = receiptValues.get(tagName.toUpperCase(Locale.US));
		return value == null ? "" : value;
	}

	/**
	 * Posts &lt;d act="wmN"&gt; with the payload &lt;zz&gt;&lt;a&gt;device id&lt;/a&gt;fields&lt;/zz&gt;.
	 */
	void sendAct(String act, String userId, String sessionToken, String fields,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		SdkUtils.storeDeviceId(context, networkSource);
		sendDocument(act, userId, sessionToken, "<zz>" + tag("a", SessionState.amount) + fields + "</zz>");
	}

	/**
	 * Posts &lt;d act="wmN"&gt;: header &lt;a&gt; with the user id, SDK version and session token
	 * (each encrypted), body &lt;b&gt;&lt;c&gt; with the payload encrypted with encryptSecure.
	 */
	void sendDocument(String act, String userId, String sessionToken, String payload) throws Exception {
		String[] parts = encryptParts(userId, sessionToken, payload);
		StringBuilder doc = new StringBuilder();
		doc.append("<d act=\"").append(act).append("\"><a>");
		doc.append("<b>").append(parts[0]).append("</b>");
		doc.append("<c>").append(parts[1]).append("</c>");
		doc.append("<d>").append(parts[2]).append("</d>");
		doc.append("</a><b><c>").append(parts[3]).append("</c></b></d>");
		soapMethod = "";
		sendRequest(doc.toString());
	}

	/**
	 * Calls SOAP 1.2 method wmN (namespace MSWIPEGATEWAY) with the same document as sendAct,
	 * written as escaped text inside &lt;p&gt;.
	 */
	void sendSoap(String method, String userId, String sessionToken, String fields,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		SdkUtils.storeDeviceId(context, networkSource);
		String[] parts = encryptParts(userId, sessionToken, "<zz>" + tag("a", SessionState.amount) + fields + "</zz>");
		StringBuilder soap = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		soap.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		soap.append("<soap12:Body>");
		soap.append("<").append(method).append(" xmlns=\"MSWIPEGATEWAY\"><p>&lt;d&gt;&lt;a&gt;");
		soap.append("&lt;b&gt;").append(parts[0]).append("&lt;/b&gt;");
		soap.append("&lt;c&gt;").append(parts[1]).append("&lt;/c&gt;");
		soap.append("&lt;d&gt;").append(parts[2]).append("&lt;/d&gt;");
		soap.append("&lt;/a&gt;&lt;b&gt;&lt;c&gt;").append(parts[3]).append("&lt;/c&gt;&lt;/b&gt;&lt;/d&gt;</p>");
		soap.append("</").append(method).append("></soap12:Body></soap12:Envelope>");
		soapMethod = method;
		url = PreferenceStore.getWebServiceUrl();
		soapRequest = true;
		postMethod = true;
		serverType = ServerType.MIVANOR;
		requestData = soap.toString();
		start();
	}

	/** The encrypted header values and payload; a failure while encrypting becomes error 104. */
	private String[] encryptParts(String userId, String sessionToken, String payload) throws Exception {
		SessionState.transactionType = sessionToken;
		SessionState.systemTraceNumber = userId;
		try {
			return new String[]{
					SdkUtils.encrypt(userId),
					SdkUtils.encrypt(PreferenceStore.getVersion()),
					SdkUtils.encrypt(sessionToken),
					SdkUtils.encryptSecure(payload, context)};
		} catch (Exception e) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			ResponseException ex = new ResponseException(msg(20004), 104, msg(20012));
			ex.setExceptionStackTrace(writer.toString());
			throw ex;
		}
	}

	@Override
	protected void onResponse(String response, String errorOrStatus, String errorNo) {
		String reason = errorOrStatus == null ? "" : errorOrStatus;
		int number = 0;
		String code = "";
		if (reason.length() > 0) {
			// transport failure: 803 no connection, 804 no answer in time, else the HTTP status
			code = msg(20037);
			try {
				number = Integer.parseInt(errorNo);
			} catch (Exception e) {
				number = 0;
			}
			if (number == 803 || number == 804) {
				reason = String.format(msg(number), errorNo);
			}
		} else {
			try {
				responseValues.clear();
				receiptValues.clear();
				readReply(decryptReply(response));
			} catch (ResponseException e) {
				reason = e.getMessage() == null || e.getMessage().length() == 0 ? msg(failureMessageCode()) : e.getMessage();
				number = e.getErrorNo();
				code = e.getErrorCode();
			} catch (Exception e) {
				e.printStackTrace();
				reason = msg(failureMessageCode());
				number = 101;
				code = msg(20001);
			}
		}

		final MSDataStore result = createResult(reason.length() == 0);
		if (reason.length() > 0) {
			result.setResponseStatus(false);
			result.setResponseFailureReason(reason);
			result.setErrorCode(code);
			result.setErrorNo(number);
		} else {
			result.setResponseStatus(true);
		}
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();
				listener.onReponseData(result);
			}
		});
	}

	/**
	 * The reply's encrypted text (the act-XML reply body, or the text of &lt;wmNResult&gt; of a
	 * SOAP reply), decrypted. A text starting with "false" is the gateway's refusal: its message
	 * follows after one separator character.
	 */
	String decryptReply(String response) throws Exception {
		String text = soapMethod.length() > 0 ? soapResult(response) : response;
		if (text == null) {
			throw new ResponseException2(msg(20005), 103, msg(20001));
		}
		text = text.trim();
		if (text.length() >= 5 && text.substring(0, 5).equalsIgnoreCase("false")) {
			String refusal = text.length() > 6 ? text.substring(6).trim() : "";
			throw new ResponseException2(refusal.length() > 0 ? refusal : msg(refusalMessageCode()), 100, msg(20001));
		}
		try {
			String plain = SdkUtils.decryptSecure(text, context);
			return plain == null ? "" : plain;
		} catch (Exception e) {
			throw new ResponseException(msg(20003), 102, msg(20001));
		}
	}

	/**
	 * Reads the decrypted reply, an XML document &lt;zz&gt;…&lt;/zz&gt;: an &lt;ErrMsg&gt; is the
	 * gateway's error, and &lt;a&gt;false&lt;/a&gt; a refusal whose message is &lt;c&gt;.
	 */
	void readReply(String reply) throws Exception {
		readZz(reply, responseValues, receiptValues);
		if (!responseValues.containsKey("zz")) {
			throw new ResponseException2(msg(20005), 103, msg(20001));
		}
		String error = responseValues.get("ErrMsg");
		if (error != null) {
			throw new ResponseException2(error.length() > 0 ? error : msg(20005), 100, msg(20001));
		}
		String status = responseValues.get("a");
		if (status == null) {
			throw new ResponseException2(msg(20005), 103, msg(20001));
		}
		if (status.trim().equalsIgnoreCase("false")) {
			String message = value("c");
			throw new ResponseException2(message.length() > 0 ? message : msg(refusalMessageCode()), 100, msg(20001));
		}
	}

	/**
	 * Reads a JSON array reply. A first row with "Error" is a status row: "True" makes its
	 * "ErrMsg" the gateway's error, otherwise there are no rows.
	 */
	JSONArray readRows(String reply) throws Exception {
		JSONArray rows = new JSONArray(reply);
		if (rows.length() > 0) {
			JSONObject first = rows.getJSONObject(0);
			if (first.has("Error")) {
				if (first.optString("Error").equalsIgnoreCase("true")) {
					String error = first.optString("ErrMsg", "");
					throw new ResponseException2(error.length() > 0 ? error : msg(refusalMessageCode()), 100, msg(20001));
				}
				return new JSONArray();
			}
		}
		return rows;
	}

	/**
	 * Fills values with the direct children of the first &lt;zz&gt; of xml (key "zz" marks that it
	 * was found) and receipt with the children of its &lt;l&gt;, by upper-case name.
	 */
	static void readZz(String xml, Map<String, String> values, Map<String, String> receipt) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		int zzDepth = -1;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (zzDepth < 0 && "zz".equalsIgnoreCase(name)) {
					zzDepth = parser.getDepth();
					values.put("zz", "");
				} else if (zzDepth > 0 && parser.getDepth() == zzDepth + 1) {
					if ("l".equals(name)) {
						// <l> is the receipt in sale replies but a plain field (the STAN) in others
						values.put(name, readReceipt(parser, receipt));
					} else {
						values.put(name, readText(parser));
					}
				}
			} else if (event == XmlPullParser.END_TAG && zzDepth > 0 && parser.getDepth() == zzDepth) {
				return;
			}
		}
	}

	/** Puts the children of the current element into receipt and returns its own text. */
	private static String readReceipt(XmlPullParser parser, Map<String, String> receipt) throws Exception {
		int depth = parser.getDepth();
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				receipt.put(parser.getName().toUpperCase(Locale.US), readText(parser));
			} else if ((event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) && parser.getDepth() == depth) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
		}
		return text.toString().trim();
	}

	/** Text of the current element up to its end tag; nested elements are skipped. */
	private static String readText(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
			if ((event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) && parser.getDepth() == depth) {
				text.append(parser.getText());
			}
		}
		return text.toString();
	}

	/** Text of the first &lt;soapMethodResult&gt; of a SOAP reply, null when there is none. */
	private String soapResult(String envelope) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(envelope == null ? "" : envelope));
		String resultTag = soapMethod + "Result";
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && resultTag.equalsIgnoreCase(parser.getName())) {
				return readText(parser);
			}
		}
		return null;
	}
}
