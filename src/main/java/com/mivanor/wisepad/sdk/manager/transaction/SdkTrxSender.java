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
 * Looks up, for CardSaleController on SDK builds, the gateway's record of the sale in progress
 * (act-XML wm221) by the terminal's key serial and the sale's invoice, so a sale whose reply was
 * lost or left incomplete can be settled; the answer is an InvoiceTransactionDetailsResponseData.
 */
public class SdkTrxSender extends XmlNetworkRequest {

	private static final String METHOD = "wm221";
	/** After a connection loss the lookup itself is tried this many times in all. */
	private static final int MAX_ATTEMPTS = 3;
	private static final long RETRY_DELAY_MS = 3000L;

	private MSWisepadControllerResponseListener listener = null;
	private Context context = null;
	private CardSaleController.TransactionState state = CardSaleController.TransactionState.NONE;
	private HashMap<String, String> responseValues = new HashMap<String, String>();
	private String request = null;
	private int attempts = 0;

	public SdkTrxSender(Context context, MSWisepadControllerResponseListener listener, CardSaleController.TransactionState state) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.state = state;
	}

	/**
	 * Sends the lookup under the user and session token the sale left in SessionState
	 * (systemTraceNumber and transactionType). The gateway answers "Invalid invoice or Ref. No." when
	 * it has no such sale; CardSaleController resends the sale on that text.
	 */
	public void fetchInvoiceTrx(String kserial) throws Exception {

		String userId = SessionState.systemTraceNumber;
		String sessionToken = SessionState.transactionType;

		if (sessionToken == null || sessionToken.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (userId == null || userId.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (listener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}

		try {
			String payload = "<zz><a>" + SessionState.amount + "</a>";
			payload = payload + "<b>" + escapeXml(kserial) + "</b>";
			payload = payload + "<c>" + escapeXml(SessionState.invoiceNo) + "</c>";
			payload = payload + "</zz>";

			StringBuffer sb = new StringBuffer();
			sb.append("<d act=\"" + METHOD + "\"><a>");
			sb.append("<b>" + SdkUtils.encrypt(userId) + "</b>");
			sb.append("<c>" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "</c>");
			sb.append("<d>" + SdkUtils.encrypt(sessionToken) + "</d>");
			sb.append("</a>");
			sb.append("<b><c>" + SdkUtils.encryptSecure(payload, context) + "</c></b>");
			sb.append("</d>");

			request = sb.toString();
			attempts = 1;
			sendRequest(request);

		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20026));
			ex.setExceptionStackTrace(sw.toString());
			throw ex;
		}
	}

	@Override
	protected void handleResponse(String response, String errorMessage, String errorNo) {

		// The sale's own reply was just lost to the network: the lookup gets a few more tries before
		// the sale is reported as unknown. This runs on the request's background thread.
		if (state == CardSaleController.TransactionState.NETWORK_INTERUPTED_TRX
				&& ("803".equals(errorNo) || "804".equals(errorNo)) && attempts < MAX_ATTEMPTS) {
			attempts++;
			try {
				Thread.sleep(RETRY_DELAY_MS);
			} catch (InterruptedException e) {
			}
			sendRequest(request);
			return;
		}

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
				errorCode = SdkUtils.getErrorMessage(context, 20026);
				errorMessage = SdkUtils.getErrorMessage(context, 20027);
			}
		}

		final InvoiceTransactionDetailsResponseData data = new InvoiceTransactionDetailsResponseData();

		// The record is filled whenever the gateway sent one, also for a declined sale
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

		// CardSaleController frees the session when it reports the sale
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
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

	/** "" when the sale was found approved; otherwise the gateway's message. */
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
			return msg == null || msg.length() == 0 ? SdkUtils.getErrorMessage(context, 20027) : msg;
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
