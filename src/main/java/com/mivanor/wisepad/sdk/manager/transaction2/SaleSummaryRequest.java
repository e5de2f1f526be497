package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.exception.ResponseException2;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cash and bank sale summary: a SOAP call for a date range whose reply is a JSON array with
 * the count and amount of the sales of each day; the totals are added up here.
 */
abstract class SaleSummaryRequest extends CashGatewayRequest {

    final ArrayList<HistoryData> summaryList = new ArrayList<HistoryData>();
    String totalAmount = "0.00";
    String totalCount = "0";
    private final String method;

    SaleSummaryRequest(Context context, MSWisepadControllerResponseListener listener, String method) {
        super(context, listener);
        this.method = method;
    }

    /** Payload: b from date, c to date ("" for the from date alone). */
    public void requestSummary(String referenceId, String sessionToken, String fromDate, String toDate,
                               MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        checkSession(referenceId, sessionToken);
        sendSoap(method, referenceId, sessionToken, tag("b", fromDate) + tag("c", toDate), networkSource);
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
    int unreadableReplyCode() {
        return 20034;
    }
}
