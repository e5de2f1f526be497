package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.SummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.ResponseException2;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Common part of the gateway requests of this package and of the cash and bank requests
 * (transaction2): sends an act-XML document or a SOAP 1.2 call to the gateway web service, reads
 * the reply and posts the result to the listener on the main thread.
 */
public abstract class TrxGatewayRequest extends NetworkRequest {

	/**
	 * How a request reads the reply and reports its failures. The request families differ here
	 * and the listener sees the difference, so each keeps its own rules.
	 */
	protected enum Rules {
		/**
		 * Card requests (the default): a connection failure 803/804 gets the SDK's own text, the
		 * reply text is trimmed, the reply's &lt;zz&gt; carries the status &lt;a&gt; (a missing
		 * document or status is error 103), &lt;l&gt; may be a receipt, and a request that cannot
		 * be encrypted has error code 20012.
		 */
		CARD,
		/**
		 * Cash and bank requests: a connection failure keeps the transport's message, the reply
		 * text is trimmed, the &lt;zz&gt; has no status (its &lt;a&gt; is a value), &lt;l&gt; may
		 * be a receipt, a refusal without a message reports 20005, and the controller has not
		 * claimed the session (releasesBusy is false).
		 */
		CASH,
		/**
		 * Requests that take the reply as sent: a connection failure keeps the transport's
		 * message, a refusal text is not trimmed and without one reports 20005, every failed check
		 * of the &lt;zz&gt; is error 100 with refusedErrorCode(), and there is no receipt unless
		 * receiptTag() names one.
		 */
		AS_SENT
	}

	/** Direct children of the reply's first &lt;zz&gt;, by tag name. */
	protected final HashMap<String, String> responseValues = new HashMap<String, String>();
	/** Children of the receipt element (receiptTag()) of the reply, by upper-case tag name. */
	protected final LinkedHashMap<String, String> receiptValues = new LinkedHashMap<String, String>();
	/** Children of each row element (rowTag()) of the reply, one map per row, by tag name. */
	protected final ArrayList<HashMap<String, String>> rowValues = new ArrayList<HashMap<String, String>>();
	protected final Context context;
	protected final MSWisepadControllerResponseListener listener;
	private final Rules rules;
	/** Frees SessionState.busy (and stamps SessionState.timestamp) when the result is posted. */
	protected boolean releasesBusy;
	/** SOAP method of the call ("" for act-XML): its reply sits in &lt;methodResult&gt;. */
	private String soapMethod = "";

	protected TrxGatewayRequest(Context context, MSWisepadControllerResponseListener listener) {
		// Card rules unless a subclass names others.
		this(context, listener, Rules.CARD);
	}

	protected TrxGatewayRequest(Context context, MSWisepadControllerResponseListener listener, Rules rules) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.rules = rules;
		// Set once here; a subclass may change it after super (SdkTrxSender does).
		this.releasesBusy = rules != Rules.CASH;
	}

	/**
	 * The result holder; on success filled from the reply. Status, failure reason and error
	 * numbers are set afterwards.
	 */
	protected abstract MSDataStore createResult(boolean success);

	/** Message code reported when the reply cannot be read. */
	protected abstract int failureMessageCode();

	/** Message code reported when the gateway refuses without a message of its own. */
	protected int refusalMessageCode() {
		// Cash refusals report 20005; the others reuse their failure code unless overridden.
		return rules == Rules.CASH ? 20005 : failureMessageCode();
	}

	/** Message code reported for a refusal text ("false" and a separator) that carries no message. */
	protected int emptyRefusalMessageCode() {
		// Under AS_SENT this stays 20005 even where refusalMessageCode is overridden.
		// CardTypeRequest reports 20005 for a bare "false" text, but 20035 for a false status with
		// an empty c.
		return rules == Rules.AS_SENT ? 20005 : refusalMessageCode();
	}

	/** Message code of the error code reported when a check of the reply's &lt;zz&gt; fails. */
	protected int refusedErrorCode() {
		return 20001;
	}

	/** Message code of the error code reported when the reply cannot be read. */
	protected int unreadableErrorCode() {
		// sendErrorCode follows this for every family but CARD.
		return refusedErrorCode();
	}

	/** Message code of the error code reported when the request cannot be encrypted. */
	protected int sendErrorCode() {
		return rules == Rules.CARD ? 20012 : unreadableErrorCode();
	}

	/** Element of the reply's &lt;zz&gt; whose children are the receipt fields; null for none. */
	protected String receiptTag() {
		// Without a receipt tag, l is read as a plain value.
		return rules == Rules.AS_SENT ? null : "l";
	}

	/** Element of the reply's &lt;zz&gt; that repeats once per row (kept in rowValues); null for none. */
	protected String rowTag() {
		// Null never matches a tag, as equalsIgnoreCase(null) is false in readZz.
		return null;
	}

	/** Rejects an empty session token or user id and a missing listener, as the other requests do. */
	public static void checkSession(Context context, MSWisepadControllerResponseListener listener,
			String userId, String sessionToken) {
		// Checked in this order, and the first failure wins: token (106), user id (107), listener
		// (101).
		if (sessionToken == null || sessionToken.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (userId == null || userId.length() == 0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (listener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
	}

	protected void checkSession(String userId, String sessionToken) {
		checkSession(context, listener, userId, sessionToken);
	}

	protected String msg(int code) {
		return SdkUtils.getErrorMessage(context, code);
	}

	/** &lt;name&gt;value&lt;/name&gt; with the value escaped (null as empty). */
	protected static String tag(String name, String value) {
		// Only the value is escaped; the name is written as given.
		return "<" + name + ">" + escapeXml(value) + "</" + name + ">";
	}

	protected static String escapeXml(String value) {
		// For example "A&B<1>" becomes "A&amp;B&lt;1&gt;".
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
	protected String value(String tagName) {
		return valueOf(responseValues, tagName);
	}

	/** Value of key in values, "" when absent. */
	protected static String valueOf(Map<String, String> values, String key) {
		String value = values.get(key);
		return value == null ? "" : value;
	}

	/** Value of a receipt field of the reply, "" when absent. */
	protected String receiptValue(String tagName) {
		// Locale.US keeps the upper-casing independent of the device locale, matching the keys
		// readChildren stores.
		return valueOf(receiptValues, tagName.toUpperCase(Locale.US));
	}

	/** Value of a receipt field of the reply, or fallback when the gateway left it out or empty. */
	protected String receiptValue(String tagName, String fallback) {
		String value = receiptValue(tagName);
		// An empty field counts as left out.
		if (value.length() == 0) {
			return fallback == null ? "" : fallback;
		}
		return value;
	}

	/** The reply's receipt as ReceiptData, read with the tag names of the card sale's receipt element. */
	protected ReceiptData cardReceipt() {
		ReceiptData receipt = new ReceiptData();
		receipt.bankName = receiptValue("BANKNAME");
		receipt.merchantName = receiptValue("MERCHANTNAME");
		receipt.merchantAdd = receiptValue("MERCHANTADDRESS");
		receipt.dateTime = receiptValue("DATETIME");
		receipt.mId = receiptValue("MID");
		receipt.tId = receiptValue("TID");
		receipt.batchNo = receiptValue("BATCHNO");
		receipt.invoiceNo = receiptValue("INVOICENO");
		receipt.refNo = receiptValue("REFNO");
		receipt.saleType = receiptValue("SALETYPE");
		receipt.cardNo = receiptValue("CARDNO");
		receipt.trxType = receiptValue("TXTYPE");
		receipt.cardType = receiptValue("CARDTYPE");
		receipt.expDate = receiptValue("EXPDT");
		receipt.cardHolderName = receiptValue("CARDHOLDERNAME");
		receipt.currency = receiptValue("CURRENCY");
		receipt.baseAmount = receiptValue("BASEAMOUNT");
		receipt.tipAmount = receiptValue("TIPAMOUNT");
		receipt.totalAmount = receiptValue("TOTALAMOUNT");
		receipt.authCode = receiptValue("AUTHCODE");
		receipt.rrNo = receiptValue("RRNO");
		receipt.stan = receiptValue("STAN");
		receipt.appId = receiptValue("APPLICATIONIDENTIFIER");
		receipt.appName = receiptValue("APPLICATIONNAME");
		receipt.tvr = receiptValue("TVR");
		receipt.tsi = receiptValue("TSI");
		return receipt;
	}

	/** The payload &lt;zz&gt;&lt;a&gt;device id&lt;/a&gt;fields&lt;/zz&gt;. */
	protected static String payload(String fields) {
		return "<zz>" + tag("a", SessionState.amount) + fields + "</zz>";
	}

	/** Stores the device id of networkSource and posts &lt;d act="wmN"&gt; with payload(fields). */
	protected void sendAct(String act, String userId, String sessionToken, String fields,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		// Stored before the payload is built and encrypted.
		SdkUtils.storeDeviceId(context, networkSource);
		sendDocument(act, userId, sessionToken, payload(fields));
	}

	/**
	 * Posts &lt;d act="wmN"&gt;: header &lt;a&gt; with the user id, SDK version and session token
	 * (each encrypted), body &lt;b&gt;&lt;c&gt; with the payload encrypted with encryptSecure.
	 * start() sends the same document again.
	 */
	protected void sendDocument(String act, String userId, String sessionToken, String payload) {
		// May throw error 104 before any document exists; nothing is sent then, and soapMethod
		// keeps its old value.
		String[] parts = encryptParts(userId, sessionToken, payload);
		StringBuilder doc = new StringBuilder();
		doc.append("<d act=\"").append(act).append("\"><a>");
		doc.append("<b>").append(parts[0]).append("</b>");
		doc.append("<c>").append(parts[1]).append("</c>");
		doc.append("<d>").append(parts[2]).append("</d>");
		doc.append("</a><b><c>").append(parts[3]).append("</c></b></d>");
		// Cleared so replyText reads the answer as act-XML, even if this object made a SOAP call
		// before.
		soapMethod = "";
		sendRequest(doc.toString());
	}

	/**
	 * Calls SOAP 1.2 method wmN (namespace MSWIPEGATEWAY) with the same document as sendAct,
	 * written as escaped text inside &lt;p&gt;.
	 */
	protected void sendSoap(String method, String userId, String sessionToken, String fields,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		SdkUtils.storeDeviceId(context, networkSource);
		String[] parts = encryptParts(userId, sessionToken, payload(fields));
		StringBuilder soap = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		soap.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		soap.append("<soap12:Body>");
		// The inner document is written pre-escaped because it travels as the text of p; the
		// encrypted parts are appended as they are.
		soap.append("<").append(method).append(" xmlns=\"MSWIPEGATEWAY\"><p>&lt;d&gt;&lt;a&gt;");
		soap.append("&lt;b&gt;").append(parts[0]).append("&lt;/b&gt;");
		soap.append("&lt;c&gt;").append(parts[1]).append("&lt;/c&gt;");
		soap.append("&lt;d&gt;").append(parts[2]).append("&lt;/d&gt;");
		soap.append("&lt;/a&gt;&lt;b&gt;&lt;c&gt;").append(parts[3]).append("&lt;/c&gt;&lt;/b&gt;&lt;/d&gt;</p>");
		soap.append("</").append(method).append("></soap12:Body></soap12:Envelope>");
		// Set before start() so soapResult looks for the method name plus "Result", e.g.
		// wm238Result.
		soapMethod = method;
		url = PreferenceStore.getWebServiceUrl();
		soapRequest = true;
		postMethod = true;
		serverType = ServerType.MIVANOR;
		requestData = soap.toString();
		start();
	}

	/** The encrypted header values and payload; a failure while encrypting becomes error 104. */
	private String[] encryptParts(String userId, String sessionToken, String payload) {
		// Stored before encrypting, even if encryption then fails; SdkTrxSender reads them back
		// for its lookup.
		SessionState.transactionType = sessionToken;
		SessionState.systemTraceNumber = userId;
		try {
			return new String[]{
					SdkUtils.encrypt(userId),
					SdkUtils.encrypt(PreferenceStore.getVersion()),
					SdkUtils.encrypt(sessionToken),
					SdkUtils.encryptSecure(payload, context)};
		} catch (Exception e) {
			// The cause's stack trace travels as text in the exception, for postFailure.
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			ResponseException ex = new ResponseException(msg(20004), 104, msg(sendErrorCode()));
			ex.setExceptionStackTrace(writer.toString());
			throw ex;
		}
	}

	@Override
	protected void onResponse(String response, String errorOrStatus, String errorNo) {
		// A non-empty errorOrStatus is a transport failure: the reply is not read, and the maps
		// keep their contents.
		String reason = errorOrStatus == null ? "" : errorOrStatus;
		int number = 0;
		String code = "";
		if (reason.length() > 0) {
			// transport failure: 803 no connection, 804 no answer in time, else the HTTP status
			code = msg(20037);
			try {
				// A non-numeric errorNo becomes 0.
				number = Integer.parseInt(errorNo);
			} catch (Exception e) {
				number = 0;
			}
			if (rules == Rules.CARD && (number == 803 || number == 804)) {
				// msg(803) or msg(804) is a format string that receives the number text.
				reason = String.format(msg(number), errorNo);
			}
		} else {
			try {
				// Cleared before reading so a resend does not mix in values from an earlier reply.
				responseValues.clear();
				receiptValues.clear();
				rowValues.clear();
				readReply(decryptReply(response));
			} catch (ResponseException e) {
				// An exception without text falls back to the request's failure message.
				reason = e.getMessage() == null || e.getMessage().length() == 0 ? msg(failureMessageCode()) : e.getMessage();
				number = e.getErrorNo();
				code = e.getErrorCode();
			} catch (Exception e) {
				// Any other exception (XML, JSON, number format) is error 101 with
				// unreadableErrorCode().
				e.printStackTrace();
				reason = msg(failureMessageCode());
				number = 101;
				code = msg(unreadableErrorCode());
			}
		}
		// An empty reason is the only success signal postResult knows.
		postResult(reason, code, number, null);
	}

	/** Reports a request that could not be sent (e from sendDocument) as a failed result. */
	protected void postFailure(ResponseException e) {
		postResult(e.getMessage(), e.getErrorCode(), e.getErrorNo(), e.getExceptionStackTrace());
	}

	/** Posts the result, failed with reason when there is one, to the listener on the main thread. */
	private void postResult(String reason, String code, int number, String stackTrace) {
		// Built on the calling thread; only the busy release and the listener call go to the main
		// thread.
		final MSDataStore result = createResult(reason.length() == 0);
		if (reason.length() > 0) {
			result.setResponseStatus(false);
			result.setResponseFailureReason(reason);
			result.setErrorCode(code);
			result.setErrorNo(number);
			if (stackTrace != null) {
				result.setExceptoinStackTrace(stackTrace);
			}
		} else {
			result.setResponseStatus(true);
		}
		// busy is cleared and timestamped just before the listener runs, both on the main thread.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (releasesBusy) {
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
				}
				listener.onReponseData(result);
			}
		});
	}

	/** The reply's encrypted text: the act-XML reply body, or the text of &lt;wmNResult&gt; (null when absent). */
	protected String replyText(String response) throws Exception {
		return soapMethod.length() > 0 ? soapResult(response) : response;
	}

	/**
	 * The reply's encrypted text, decrypted. A text starting with "false" is the gateway's
	 * refusal: its message follows after one separator character.
	 */
	protected String decryptReply(String response) throws Exception {
		String text = replyText(response);
		if (text == null) {
			// A SOAP reply without its result element is error 103.
			throw new ResponseException2(msg(20005), 103, msg(20001));
		}
		// Under AS_SENT leading whitespace stays, so " false..." is not taken as a refusal and
		// goes on to decryption.
		if (rules != Rules.AS_SENT) {
			text = text.trim();
		}
		// Case-insensitive, and the sixth character is skipped unchecked as the separator.
		// "False:Bad token" refuses with "Bad token", while "false" or "false:" carries no
		// message.
		if (text.length() >= 5 && text.substring(0, 5).equalsIgnoreCase("false")) {
			String refusal = text.length() > 6 ? text.substring(6) : "";
			if (rules != Rules.AS_SENT) {
				refusal = refusal.trim();
			}
			throw new ResponseException2(refusal.length() > 0 ? refusal : msg(emptyRefusalMessageCode()), 100, msg(20001));
		}
		try {
			String plain = SdkUtils.decryptSecure(text, context);
			// A null decryption becomes "", so readReply always gets a string.
			return plain == null ? "" : plain;
		} catch (Exception e) {
			// The cause is dropped; error 102.
			throw new ResponseException(msg(20003), 102, msg(20001));
		}
	}

	/**
	 * Reads the decrypted reply, an XML document &lt;zz&gt;…&lt;/zz&gt;: an &lt;ErrMsg&gt; is the
	 * gateway's error, and (except for Rules.CASH) &lt;a&gt;false&lt;/a&gt; a refusal whose message
	 * is &lt;c&gt;.
	 */
	protected void readReply(String reply) throws Exception {
		readZz(reply, responseValues, receiptTag(), receiptValues, rowTag(), rowValues);
		// AS_SENT reports a missing zz or status as 100, the others as 103.
		int malformed = rules == Rules.AS_SENT ? 100 : 103;
		String code = msg(refusedErrorCode());
		// readZz puts "zz" only when it met the element.
		if (!responseValues.containsKey("zz")) {
			throw new ResponseException2(msg(20005), malformed, code);
		}
		// Checked before the status, so an ErrMsg wins even beside a true a. The key is
		// case-sensitive, as readZz keeps tag names as written.
		String error = responseValues.get("ErrMsg");
		if (error != null) {
			throw new ResponseException2(error.length() > 0 ? error : msg(20005), 100, code);
		}
		if (rules == Rules.CASH) {
			return;
		}
		String status = responseValues.get("a");
		if (status == null) {
			throw new ResponseException2(msg(20005), malformed, code);
		}
		// Trimmed and case-insensitive; any other value, "" included, passes.
		if (status.trim().equalsIgnoreCase("false")) {
			String message = value("c");
			throw new ResponseException2(message.length() > 0 ? message : msg(refusalMessageCode()), 100, code);
		}
	}

	/**
	 * Reads a JSON array reply. A first row with "Error" is a status row: "True" makes its
	 * "ErrMsg" the gateway's error, otherwise there are no rows.
	 */
	protected JSONArray readRows(String reply) throws Exception {
		JSONArray rows = new JSONArray(reply);
		if (rows.length() > 0) {
			JSONObject first = rows.getJSONObject(0);
			// A status row hides the whole array: when Error is not "true", every row, later ones
			// too, is dropped.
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
	 * Reads a JSON summary reply (rows TrxDate, TrxAmount, TrxCount, one per day) into summary,
	 * with the totals of the days. An amount or count that is not a number fails the reply; a
	 * reply without days is the gateway's "no data".
	 */
	protected void readSummary(String reply, SummaryDetailsResponseData summary) throws Exception {
		JSONArray rows = readRows(reply);
		ArrayList<HistoryData> days = new ArrayList<HistoryData>();
		BigDecimal amount = BigDecimal.ZERO;
		int count = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			HistoryData item = new HistoryData();
			item.setTrxDate(row.optString("TrxDate", ""));
			item.trxDate = item.getTrxDate();
			// A missing amount or count counts as "0".
			item.setTrxAmount(row.optString("TrxAmount", "0"));
			item.setTrxCount(row.optString("TrxCount", "0"));
			// Thousands commas are dropped, so "1,250.50" adds 1250.50. Anything else non-numeric
			// throws, and onResponse reports 101.
			amount = amount.add(new BigDecimal(item.getTrxAmount().replace(",", "").trim()));
			// An integer only: "3.0" fails the reply.
			count += Integer.parseInt(item.getTrxCount().trim());
			days.add(item);
		}
		// Also reached when readRows returned no rows because of a status row.
		if (days.isEmpty()) {
			throw new ResponseException2(msg(20035), 100, msg(20001));
		}
		// Set only after every row has parsed, so a failing row leaves summary untouched.
		summary.setSummaryData(days);
		// Rounded half up to two places: 1250.5 + 99.995 = 1350.495 gives "1350.50". toPlainString
		// never uses an exponent.
		summary.setTotalAmount(amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
		summary.setTotalCount(String.valueOf(count));
	}

	/**
	 * Fills values with the direct children of the first &lt;zz&gt; of xml (key "zz" marks that it
	 * was found), receipt with the children of its receiptTag element by upper-case name, and rows
	 * with one map per rowTag element (its children by name); either tag may be null.
	 */
	protected static void readZz(String xml, Map<String, String> values, String receiptTag,
			Map<String, String> receipt, String rowTag, List<HashMap<String, String>> rows) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// -1 until the first zz is met; any later zz is ignored.
		int zzDepth = -1;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// The first zz at any depth, matched case-insensitively.
				if (zzDepth < 0 && "zz".equalsIgnoreCase(name)) {
					zzDepth = parser.getDepth();
					values.put("zz", "");
				} else if (zzDepth > 0 && parser.getDepth() == zzDepth + 1) {
					// Checked before the receipt tag, so a tag named as both is a row.
					if (name.equalsIgnoreCase(rowTag)) {
						HashMap<String, String> row = new HashMap<String, String>();
						readChildren(parser, row, false);
						rows.add(row);
					} else if (name.equalsIgnoreCase(receiptTag)) {
						// <l> is the receipt in sale replies but a plain field (the STAN) in others
						values.put(name, readChildren(parser, receipt, true));
					} else {
						// A repeated child overwrites the earlier one.
						values.put(name, readText(parser));
					}
				}
			} else if (event == XmlPullParser.END_TAG && zzDepth > 0 && parser.getDepth() == zzDepth) {
				// Stops at the end of the first zz; the rest of the document is not read.
				return;
			}
		}
	}

	/** Puts the children of the current element into children and returns its own text. */
	private static String readChildren(XmlPullParser parser, Map<String, String> children, boolean upperCase) throws Exception {
		int depth = parser.getDepth();
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				String name = parser.getName();
				// Repeated child names overwrite; for receipts the name is upper-cased with
				// Locale.US.
				children.put(upperCase ? name.toUpperCase(Locale.US) : name, readText(parser));
			} else if ((event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) && parser.getDepth() == depth) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
		}
		// The element's own text is trimmed, unlike readText's, so a receipt element's value can
		// differ from a plain one by whitespace.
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
			// Text inside nested elements is left out, and the text is not trimmed.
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
			// Compared case-insensitively; the first match wins.
			if (event == XmlPullParser.START_TAG && resultTag.equalsIgnoreCase(parser.getName())) {
				return readText(parser);
			}
		}
		return null;
	}
}
