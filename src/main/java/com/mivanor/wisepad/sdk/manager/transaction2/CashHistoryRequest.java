package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * History of the cash sales of a day (SOAP wm245); reports a CashHistoryDetailsResponseData with
 * the sales.
 */
public class CashHistoryRequest extends SaleHistoryRequest {

    public CashHistoryRequest(Context context, MSWisepadControllerResponseListener listener) {
        // wm245 is the SOAP action. 20036 goes to SaleHistoryRequest and is distinct from the
        // failure code 20031 below.
        super(context, listener, "wm245", 20036);
    }

    @Override
    protected int failureMessageCode() {
        return 20031;
    }

    @Override
    HistoryResponseData newHistory() {
        return new CashHistoryDetailsResponseData();
    }
}
