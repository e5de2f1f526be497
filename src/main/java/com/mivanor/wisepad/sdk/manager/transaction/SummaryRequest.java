package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.exception.ResponseException2;
import com.mivanor.wisepad.sdk.exception.ValidationException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Summary of the card ("C"), QR ("M") or pay-by-link ("I") sales of a date range (SOAP wm238):
 * the reply is a JSON array with the count and amount of the sales of each day, reported with
 * the totals in a SummaryDetailsResponseData.
 */
public class SummaryRequest extends TrxGatewayRequest {

	private final ArrayList<HistoryData> summaryList = new ArrayList<HistoryData>();
	private String totalAmount = "0.00";
	private String totalCount = "0";

	public SummaryRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener);
	}

	/** toDate "" asks for the from date alone. */
	public void requestSummary(String userId, String sessionToken, String fromDate, String toDate, String saleType,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		if (!"C".equals(saleType) && !"M".equals(saleType) && !"I".equals(saleType)) {
			throw new ValidationException(msg(20034), 101, msg(20012));
		}
		sendSoap("wm238", userId, sessionToken, tag("b", fromDate) + tag("c", toDate) + tag("d", saleType), networkSource);
	}

	/** Rows: TrxDate, TrxAmount, TrxCount; an amount or count that is not a number fails the reply. */
	@Override
	void readReply(String reply) throws Exception {
		JSONArray rows = readRows(reply);
		summaryList.clear();
		BigDecimal amount = BigDecimal.ZERO;
		int count = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			HistoryData item = new HistoryData();
			item.setTrxDate(row.optString("TrxDate", ""));
			item.trxDate = item.getTrxDate();
			item.setTrxAmount(row.optString("TrxAmount", "0"));
			item.setTrxCount(row.optString("TrxCount", "0"));
			amount = amount.add(new BigDecimal(item.getTrxAmount().replace(",", "").trim()));
			count += Integer.parseInt(item.getTrxCount().trim());
			summaryList.add(item);
		}
		if (summaryList.isEmpty()) {
			throw new ResponseException2(msg(20035), 100, msg(20001));
		}
		totalAmount = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
		totalCount = String.valueOf(count);
	}

	@Override
	MSDataStore createResult(boolean success) {
		SummaryDetailsResponseData data = new SummaryDetailsResponseData();
		if (success) {
			data.setSummaryData(summaryList);
			data.setTotalAmount(totalAmount);
			data.setTotalCount(totalCount);
		}
		return data;
	}

	@Override
	int failureMessageCode() {
		return 20034;
	}
}
