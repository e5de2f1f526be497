package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.GatewayRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryData;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * History of the merchant's card sales (SOAP wm224, like the history requests): the decrypted
 * reply is a JSON array of sales, reported as the HistoryData rows of a
 * CardHistoryDetailsResponseData.
 */
public class CardHistoryRequest extends GatewayRequest {

	private static final String METHOD = "wm224";

	private MSWisepadControllerResponseListener listener = null;
	private Context context = null;
	private ArrayList<HistoryData> historyList = new ArrayList<HistoryData>();

	public CardHistoryRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.webServiceUrl = PreferenceStore.getWebServiceUrl();
	}

	/** searchDate selects the day, as the caller writes it; "" leaves the choice to the gateway. */
	public void requestHistory(String userId, String sessionToken, String searchDate,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

		if (sessionToken == null || sessionToken.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (userId == null || userId.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (listener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}

		SdkUtils.storeDeviceId(context, networkSource);

		try {
			SessionState.transactionType = sessionToken;
			SessionState.systemTraceNumber = userId;

			String payload = "<zz><a>" + SessionState.amount + "</a>";
			payload = payload + "<b>" + escapeXml(searchDate) + "</b>";
			payload = payload + "</zz>";

			StringBuffer soap = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			soap.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			soap.append("<soap12:Body>");
			soap.append("<" + METHOD + " xmlns=\"MSWIPEGATEWAY\">");
			// The document inside <p> is entity-escaped, so the gateway receives it as text
			soap.append("<p>&lt;d&gt;&lt;a&gt;");
			soap.append("&lt;b&gt;" + SdkUtils.encrypt(userId) + "&lt;/b&gt;");
			soap.append("&lt;c&gt;" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
			soap.append("&lt;d&gt;" + SdkUtils.encrypt(sessionToken) + "&lt;/d&gt;");
			soap.append("&lt;/a&gt;");
			soap.append("&lt;b&gt;&lt;c&gt;" + SdkUtils.encryptSecure(payload, context) + "&lt;/c&gt;&lt;/b&gt;");
			soap.append("&lt;/d&gt;</p>");
			soap.append("</" + METHOD + "></soap12:Body></soap12:Envelope>");

			secureTransport = true;
			isSoapRequest = true;
			requestString = soap.toString();
			start();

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
	protected void onRequestComplete(String response, String errorMessage, String errorNo) {

		String errorCode = "";
		if (errorNo != null && errorNo.length() > 0) {
			errorCode = SdkUtils.getErrorMessage(context, 20037);
		} else {
			errorNo = "0";
		}

		if (errorMessage == null || errorMessage.length() == 0) {
			try {
				historyList.clear();
				parseHistory(readResult(response));
				errorMessage = "";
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
				errorMessage = SdkUtils.getErrorMessage(context, 20033);
			}
		}

		final CardHistoryDetailsResponseData data = new CardHistoryDetailsResponseData();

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
			data.setHistoryData(historyList);
		}

		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();
				listener.onReponseData(data);
			}
		});
	}

	/**
	 * Returns the decrypted text of the first wm224Result element. A text starting with "false"
	 * carries the gateway's error after one separator character.
	 */
	private String readResult(String response) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(response));

		String result = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT && result == null) {
			if (event == XmlPullParser.START_TAG && (METHOD + "Result").equalsIgnoreCase(parser.getName().trim())) {
				result = parser.nextText();
			} else {
				event = parser.next();
			}
		}

		if (result == null || result.length() == 0) {
			throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		}

		if (result.length() >= 5 && result.substring(0, 5).equalsIgnoreCase("false")) {
			String msg = result.length() > 6 ? result.substring(6) : SdkUtils.getErrorMessage(context, 20033);
			throw new ResponseException2(msg, 100, SdkUtils.getErrorMessage(context, 20001));
		}

		try {
			String decrypted = SdkUtils.decryptSecure(result, context);
			return decrypted == null ? "" : decrypted;
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20003), 102, SdkUtils.getErrorMessage(context, 20001));
			ex.setExceptionStackTrace(sw.toString());
			throw ex;
		}
	}

	/**
	 * Reads the JSON array of sales. A first row with "Error" is a status row: "True" makes its
	 * ErrMsg the failure, otherwise there are no sales. An empty array is an empty history.
	 */
	private void parseHistory(String json) throws Exception {

		JSONArray rows = new JSONArray(json);

		if (rows.length() > 0 && rows.getJSONObject(0).has("Error")) {
			JSONObject status = rows.getJSONObject(0);
			if (status.optString("Error").equalsIgnoreCase("true")) {
				String msg = status.optString("ErrMsg", "");
				throw new ResponseException2(msg.length() > 0 ? msg : SdkUtils.getErrorMessage(context, 20033), 100, SdkUtils.getErrorMessage(context, 20001));
			}
			return;
		}

		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			HistoryData item = new HistoryData();
			item.setTrxDate(row.optString("TrxDate", ""));
			item.trxDate = item.getTrxDate();
			item.setTrxAmount(row.optString("TrxAmount", ""));
			item.cardLastFourDigits = row.optString("CardLastFourDigits", "");
			item.trxType = row.optString("TrxType", "");
			item.trxNotes = row.optString("Notes", "");
			item.TrxStatus = row.optString("TrxStatus", "");
			item.TerminalMessage = row.optString("TerminalMessage", "");
			item.stanSale = row.optString("StanNo", "");
			item.voucherSale = row.optString("VoucherNo", "");
			item.authNo = row.optString("AuthNo", "");
			item.rrNo = row.optString("RRNo", "");
			item.merchantInvoce = row.optString("InvoiceNo", "");
			historyList.add(item);
		}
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
