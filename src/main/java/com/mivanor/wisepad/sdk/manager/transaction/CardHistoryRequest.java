package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History of the merchant's card sales (SOAP wm224, like the history requests): the decrypted
 * reply is a JSON array of sales, reported as the HistoryData rows of a
 * CardHistoryDetailsResponseData.
 */
public class CardHistoryRequest extends TrxGatewayRequest {

	private static final String METHOD = "wm224";

	/**
	 * Reused for every request on this object. readReply clears it first, so an earlier reply's
	 * rows are not carried into a new history.
	 */
	private final ArrayList<HistoryData> historyList = new ArrayList<HistoryData>();

	public CardHistoryRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener, Rules.AS_SENT);
	}

	/** searchDate selects the day, as the caller writes it; "" leaves the choice to the gateway. */
	public void requestHistory(String userId, String sessionToken, String searchDate,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		// The day goes in <b>. The reply comes back as wm224Result.
		sendSoap(METHOD, userId, sessionToken, tag("b", searchDate), networkSource);
	}

	/** An empty wm224Result is no reply at all. */
	@Override
	protected String replyText(String response) throws Exception {
		String text = super.replyText(response);
		// An empty string is turned into null, so an empty wm224Result is handled exactly like a
		// missing one.
		return text == null || text.length() == 0 ? null : text;
	}

	/**
	 * Reads the JSON array of sales. A status row without an error means there are no sales; an
	 * empty array is an empty history.
	 */
	@Override
	protected void readReply(String reply) throws Exception {
		JSONArray rows = readRows(reply);
		// Cleared before filling, so nothing from an earlier reply survives. The rows are added in
		// the order the gateway sent them.
		historyList.clear();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			HistoryData item = new HistoryData();
			// optString with "" means a key missing from a row gives an empty field, never an
			// exception.
			item.setTrxDate(row.optString("TrxDate", ""));
			// The date read back from the setter also goes into the public field, so both hold the
			// same text.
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

	@Override
	protected MSDataStore createResult(boolean success) {
		CardHistoryDetailsResponseData data = new CardHistoryDetailsResponseData();
		if (success) {
			// Only a successful reply hands out rows. A failure leaves the history unset.
			data.setHistoryData(historyList);
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20033;
	}

	@Override
	protected int emptyRefusalMessageCode() {
		// A refusal that carries no message gets the same text as a failure.
		return 20033;
	}
}
