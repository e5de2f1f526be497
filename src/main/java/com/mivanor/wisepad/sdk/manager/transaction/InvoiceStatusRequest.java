package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.XmlNetworkRequest;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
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

import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the gateway for the status of an order's card transaction by the merchant's invoice number
 * and the gateway's reference number (act-XML wm227); the answer is an
 * InvoiceTransactionDetailsResponseData, successful when the transaction was approved.
 */
public class InvoiceStatusRequest extends XmlNetworkRequest {

	private static final String METHOD = "wm227";

	private MSWisepadControllerResponseListener listener = null;
	private Context context = null;
	private HashMap<String, String> responseValues = new HashMap<String, String>();

	public InvoiceStatusRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	public void verifyStatus(String userId, String sessionToken, String invoiceNo, String referenceNo) throws Exception {

		if (sessionToken == null || sessionToken.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (userId == null || userId.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (listener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}

		// The caller passes no network source: the one in use is taken
		SdkUtils.storeDeviceId(context, PreferenceStore.getNetworkSource());

		try {
			SessionState.transactionType = sessionToken;
			SessionState.systemTraceNumber = userId;

			String payload = "<zz><a>" + SessionState.amount + "</a>";
			payload = payload + "<b>" + escapeXml(invoiceNo) + "</b>";
			payload = payload + "<c>" + escapeXml(referenceNo) + "</c>";
			payload = payload + "</zz>";

			StringBuffer request = new StringBuffer();
			request.append("<d act=\"" + METHOD + "\"><a>");
			request.append("<b>" + SdkUtils.encrypt(userId) + "</b>");
			request.append("<c>" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "</c>");
			request.append("<d>" + SdkUtils.encrypt(sessionToken) + "</d>");
			request.append("</a>");
			request.append("<b><c>" + SdkUtils.encryptSecure(payload, context) + "</c></b>");
			request.append("</d>");

			sendRequest(request.toString());

		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20001));
			ex.setExceptionStackTrace(sw.toString());
			throw ex;
		}
	}

	@Override
	protected void handleResponse(String response, String errorMessage, String errorNo) {

		String errorCode = "";
		if (errorNo != null && errorNo.length() > 0) {
			errorCode = SdkUtils.getErrorMessage(context, 20037);
		} else {
			errorNo = "0";
		}

		if (errorMessage == null || errorMessage.length() == 0) {
			try {
				responseValues.clear();
				parseReplyXml(readTxMessage(response));
				errorMessage = getResultMessage();
				if (errorMessage.length() > 0) {
					errorNo = "100";
					errorCode = SdkUtils.getErrorMessage(context, 20001);
				}
			} catch (ResponseException2 e) {
				errorNo = e.getErrorNo() + "";
				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
			} catch (ResponseException e) {
				errorNo = e.getErrorNo() + "";
				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				errorNo = "101";
				errorCode = SdkUtils.getErrorMessage(context, 20001);
				errorMessage = SdkUtils.getErrorMessage(context, 20029);
			}
		}

		final InvoiceTransactionDetailsResponseData data = new InvoiceTransactionDetailsResponseData();

		// The record is filled whenever the gateway sent one, also for a declined transaction
		fillRecord(data);

		if (errorMessage.length() > 0) {
			data.setResponseStatus(false);
			data.setResponseFailureReason(errorMessage);
			data.setErrorCode(errorCode);
			try {
				data.setErrorNo(Integer.parseInt(errorNo));
			} catch (NumberFormatException e) {
			}
		} else {
			data.setResponseStatus(true);
			data.setResponseSuccessMessage(value("c"));
		}

		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// MSWisepadController.verifyTransactionStatus claimed the session; it is released here
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();
				listener.onReponseData(data);
			}
		});
	}

	private void fillRecord(InvoiceTransactionDetailsResponseData data) {
		data.setInvoiceNO(value("d"));
		data.setReferenceNo(value("e"));
		data.setTxnDate(value("f"));
		data.setAmount(value("g"));
		data.setResponseMsg(value("h"));
		data.setMerchant(value("i"));
		data.setCardHolder(value("j"));
		data.setTransactionNo(value("k"));
		data.setAuthCode(value("l"));
		data.setRRNO(value("m"));
		data.setCardHolderMobile(value("n"));
		data.setMerchantMobile(value("o"));
		data.setBatchNo(value("p"));
		data.setCard_Last_Digits(value("q"));
		data.setCustDeviceId(value("r"));
		data.setTransType(value("s"));
		data.setVoucherNo(value("t"));
	}

	/** "" when the transaction was found approved; otherwise the gateway's message. */
	private String getResultMessage() {

		if (responseValues.get("zz") == null) {
			return SdkUtils.getErrorMessage(context, 20005);
		}

		String msg = responseValues.get("ErrMsg");
		if (msg != null) {
			return msg.length() == 0 ? SdkUtils.getErrorMessage(context, 20005) : msg;
		}

		msg = responseValues.get("a");
		if (msg == null) {
			return SdkUtils.getErrorMessage(context, 20005);
		} else if (msg.trim().equalsIgnoreCase("false")) {
			msg = responseValues.get("c");
			return msg == null || msg.length() == 0 ? SdkUtils.getErrorMessage(context, 20029) : msg;
		}
		return "";
	}

	/**
	 * The reply is either "false" plus one separator and the gateway's error text, or the
	 * encrypted reply document, which is returned decrypted.
	 */
	private String readTxMessage(String response) throws Exception {

		if (response == null) {
			throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		}

		if (response.length() >= 5 && response.substring(0, 5).equalsIgnoreCase("false")) {
			String msg = response.length() > 6 ? response.substring(6) : SdkUtils.getErrorMessage(context, 20005);
			throw new ResponseException2(msg, 100, SdkUtils.getErrorMessage(context, 20001));
		}

		try {
			String txMessage = SdkUtils.decryptSecure(response, context);
			return txMessage == null ? "" : txMessage;
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20003), 102, SdkUtils.getErrorMessage(context, 20001));
			ex.setExceptionStackTrace(sw.toString());
			throw ex;
		}
	}

	/** Collects the text of the fields directly under the first zz into responseValues. */
	private void parseReplyXml(String xml) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));

		// 0 before zz, 1 inside zz, 2 inside one of its fields, -1 after zz
		int depth = 0;
		String field = null;

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT && depth >= 0) {

			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName().trim();
				if (depth == 0 && name.equalsIgnoreCase("zz")) {
					responseValues.put("zz", "");
					depth = 1;
				} else if (depth == 1) {
					field = name;
					responseValues.put(field, "");
					depth = 2;
				}
			} else if (event == XmlPullParser.TEXT && depth == 2) {
				responseValues.put(field, parser.getText() == null ? "" : parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				String name = parser.getName().trim();
				if (depth == 2 && name.equals(field)) {
					depth = 1;
				} else if (depth == 1 && name.equalsIgnoreCase("zz")) {
					depth = -1;
				}
			}

			event = parser.next();
		}
	}

	private String value(String key) {
		String text = responseValues.get(key);
		return text == null ? "" : text;
	}

	private static String escapeXml(String value) {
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
}
