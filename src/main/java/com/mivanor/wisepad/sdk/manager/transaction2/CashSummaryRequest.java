package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.SummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Summary of the cash sales of a date range (SOAP wm247); reports a CashSummaryDetailsResponseData
 * with the days and the totals.
 */
public class CashSummaryRequest extends SaleSummaryRequest {

    public CashSummaryRequest(Context context, MSWisepadControllerResponseListener listener) {
        // wm247 is the SOAP method that requestSummary sends. The reply is read into the holder
        // that newSummary returns.
        super(context, listener, "wm247");
    }

    @Override
    SummaryDetailsResponseData newSummary() {
        // This is called afresh for each reply and for each failure result, so every result gets
        // its own holder.
        return new CashSummaryDetailsResponseData();
    }
}
