package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.BankSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.SummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Summary of the bank (cheque) sales of a date range (SOAP wm248); reports a
 * BankSummaryDetailsResponseData with the days and the totals.
 */
public class BankSummaryRequest extends SaleSummaryRequest {

    public BankSummaryRequest(Context context, MSWisepadControllerResponseListener listener) {
        // Only the SOAP action and the result type are set here. Everything else comes from
        // SaleSummaryRequest.
        super(context, listener, "wm248");
    }

    @Override
    SummaryDetailsResponseData newSummary() {
        return new BankSummaryDetailsResponseData();
    }
}
