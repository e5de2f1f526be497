package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.XmlNetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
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
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the gateway for the merchant's last card transaction (act-XML wm220) and reports it as a
 * LastTransactionResponseData; app builds also use it to recover a sale whose reply was lost.
 */
public class AppTrxSender extends XmlNetworkRequest {

	private static final String METHOD = "wm220";
	/** Element of the reply that carries the transaction's receipt, if the gateway sends one. */
	private static final String RECEIPT_TAG = "v";

	private MSWisepadControllerResponseListener listener = null;
	private Context context = null;
	private HashMap<String, String> responseValues = new HashMap<String, String>();
	private HashMap<String, String> receiptValues = null;
	/** Only the app's own lookup frees the session; during a sale recovery CardSaleController does. */
	private boolean releaseBusy = true;

	public AppTrxSender(Context context, MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	public void requestLastTransaction(String userId, String sessionToken, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		requestLastTransaction(userId, sessionToken, "", networkSource);
	}

	/** terminalId narrows the lookup to one terminal of the merchant; "" means any. */
	public void requestLastTransaction(String userId, String sessionToken, String terminalId, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		releaseBusy = true;
		send(userId, sessionToken, terminalId, networkSource);
	}

	/**
	 * Used by CardSaleController after a lost sale reply: userId and sessionToken are the values the
	 * sale kept in SessionState.systemTraceNumber and SessionState.transactionType.
	 */
	public void fetchLastTrx(String userId, String sessionToken, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		releaseBusy = false;
		send(userId, sessionToken, "", networkSource);
	}

	private void send(String userId, String sessionToken, String terminalId, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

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
			payload = payload + "<b>" + escapeXml(terminalId) + "</b>";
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
			ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20026));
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
				receiptValues = null;
				parseReplyXml(readTxMessage(response));
				errorMessage = getResultMessage();
				if (errorMessage.length() > 0) {
					errorNo = "100";
					errorCode = SdkUtils.getErrorMessage(context, 20026);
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

		final LastTransactionResponseData data = new LastTransactionResponseData();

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
			data.setTrxDate(value("d"));
			data.setCardHolderName(value("e"));
			data.setCardLastFourDigits(value("f"));
			data.setTrxAmount(value("g"));
			data.setTrxType(value("h"));
			data.setTrxNotes(value("i"));
			data.setVoucherNo(value("j"));
			data.setAuthNo(value("k"));
			data.setRRNo(value("l"));
			data.setStanNo(value("m"));
			data.setTrxStatus(value("n"));
			data.setTerminalMessage(value("o"));
			data.setMID(value("p"));
			data.setTID(value("q"));
			data.setBatchNo(value("r"));
			data.setReceiptNo(value("s"));
			data.setCardType(value("t"));
			data.setKSN(value("u"));
			// Without a receipt in the reply the receipt stays null: CardSaleController then builds
			// one from the fields above.
			data.setReceiptData(receiptValues == null ? null : toReceiptData(receiptValues));
		}

		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (releaseBusy) {
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
				}
				listener.onReponseData(data);
			}
		});
	}

	/** "" on success; otherwise the gateway's message, or the invalid-reply message. */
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

	/**
	 * Collects the fields directly under the first zz into responseValues, and the children of the
	 * receipt element into receiptValues (keys in upper case).
	 */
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
				} else if (depth == 2 && field.equalsIgnoreCase(RECEIPT_TAG)) {
					if (receiptValues == null) {
						receiptValues = new HashMap<String, String>();
					}
					String text = parser.nextText();
					receiptValues.put(name.toUpperCase(Locale.US), text == null ? "" : text);
				}

			} else if (event == XmlPullParser.TEXT && depth == 2 && !field.equalsIgnoreCase(RECEIPT_TAG)) {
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

	/** The receipt uses the tag names of the card sale's receipt element. */
	private static ReceiptData toReceiptData(HashMap<String, String> r) {

		ReceiptData receipt = new ReceiptData();
		receipt.bankName = get(r, "BANKNAME");
		receipt.merchantName = get(r, "MERCHANTNAME");
		receipt.merchantAdd = get(r, "MERCHANTADDRESS");
		receipt.dateTime = get(r, "DATETIME");
		receipt.mId = get(r, "MID");
		receipt.tId = get(r, "TID");
		receipt.batchNo = get(r, "BATCHNO");
		receipt.invoiceNo = get(r, "INVOICENO");
		receipt.refNo = get(r, "REFNO");
		receipt.saleType = get(r, "SALETYPE");
		receipt.cardNo = get(r, "CARDNO");
		receipt.trxType = get(r, "TXTYPE");
		receipt.cardType = get(r, "CARDTYPE");
		receipt.expDate = get(r, "EXPDT");
		receipt.cardHolderName = get(r, "CARDHOLDERNAME");
		receipt.currency = get(r, "CURRENCY");
		receipt.baseAmount = get(r, "BASEAMOUNT");
		receipt.tipAmount = get(r, "TIPAMOUNT");
		receipt.totalAmount = get(r, "TOTALAMOUNT");
		receipt.authCode = get(r, "AUTHCODE");
		receipt.rrNo = get(r, "RRNO");
		receipt.stan = get(r, "STAN");
		receipt.certif = get(r, "CERTIF");
		receipt.appId = get(r, "APPLICATIONIDENTIFIER");
		receipt.appName = get(r, "APPLICATIONNAME");
		receipt.tvr = get(r, "TVR");
		receipt.tsi = get(r, "TSI");
		receipt.appVersion = get(r, "APPVERSION");
		receipt.isPinVarifed = get(r, "ISPINVERIFIED");
		return receipt;
	}

	private static String get(HashMap<String, String> map, String key) {
		String text = map.get(key);
		return text == null ? "" : text;
	}

	private String value(String key) {
		return get(responseValues, key);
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
