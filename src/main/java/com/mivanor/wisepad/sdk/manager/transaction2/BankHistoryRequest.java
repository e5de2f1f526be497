package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * History of the bank (cheque) sales of a day (SOAP wm246); reports a
 * BankHistoryDetailsResponseData with the sales.
 */
public class BankHistoryRequest extends SaleHistoryRequest {

    public BankHistoryRequest(Context context, MSWisepadControllerResponseListener listener) {
        // wm246 is the SOAP action. 20035 goes to SaleHistoryRequest and differs from the failure
        // code below; CashHistoryRequest keeps its own pair.
        super(context, listener, "wm246", 20035);
    }

    @Override
    protected int failureMessageCode() {
        return 20033;
    }

    @Override
    HistoryResponseData newHistory() {
        return new BankHistoryDetailsResponseData();
    }
}
