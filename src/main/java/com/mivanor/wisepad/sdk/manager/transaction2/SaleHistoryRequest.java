package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.data.HistoryResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.exception.ResponseException2;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TrxGatewayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cash and bank sale history: a SOAP call for one day's sales whose reply is a JSON array of
 * sales, read into HistoryData rows.
 */
abstract class SaleHistoryRequest extends TrxGatewayRequest {

    /** The sales of the reply, oldest first as the gateway sends them. */
    private final ArrayList<HistoryData> historyList = new ArrayList<HistoryData>();
    private final String method;
    /**
     * This is the message code used when a reply has no rows. The subclass chooses it.
     */
    private final int noDataCode;

    SaleHistoryRequest(Context context, MSWisepadControllerResponseListener listener, String method,
                       int noDataCode) {
        super(context, listener, Rules.CASH);
        this.method = method;
        this.noDataCode = noDataCode;
    }

    /** A new, empty result holder of this history's type. */
    abstract HistoryResponseData newHistory();

    /** Payload: b the day (as the caller writes it; "" lets the gateway choose its current day). */
    public void requestHistory(String referenceId, String sessionToken, String date,
                               MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        checkSession(referenceId, sessionToken);
        // The day is the only payload element.
        sendSoap(method, referenceId, sessionToken, tag("b", date), networkSource);
    }

    /**
     * Rows: TrxDate, TrxAmount, TrxType, InvoiceNo (kept as stanSale), VoucherNo, ReceiptNo (the
     * merchant's number, merchantInvoce), Notes, TrxStatus, ChequeNo, RRNo; absent keys are "".
     */
    @Override
    protected void readReply(String reply) throws Exception {
        JSONArray rows = readRows(reply);
        // The list is cleared first, so a request that is used again does not keep the rows of an
        // earlier reply.
        historyList.clear();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            HistoryData item = new HistoryData();
            item.setTrxDate(row.optString("TrxDate", ""));
            // The date is set both through the setter and on the public field, so readers of
            // either one see it.
            item.trxDate = item.getTrxDate();
            item.setTrxAmount(row.optString("TrxAmount", ""));
            item.trxType = row.optString("TrxType", "");
            item.stanSale = row.optString("InvoiceNo", "");
            item.voucherSale = row.optString("VoucherNo", "");
            item.merchantInvoce = row.optString("ReceiptNo", "");
            item.trxNotes = row.optString("Notes", "");
            item.TrxStatus = row.optString("TrxStatus", "");
            item.chequeNo = row.optString("ChequeNo", "");
            item.rrNo = row.optString("RRNo", "");
            historyList.add(item);
        }
        // An empty array is reported as a failure with error number 100 and the noDataCode
        // message, never as an empty list.
        if (historyList.isEmpty()) {
            throw new ResponseException2(msg(noDataCode), 100, msg(20001));
        }
    }

    @Override
    protected MSDataStore createResult(boolean success) {
        HistoryResponseData data = newHistory();
        // A failure result carries no rows.
        if (success) {
            data.setHistoryData(historyList);
        }
        return data;
    }
}
