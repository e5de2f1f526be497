package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TrxGatewayRequest;

/**
 * Voids a cash or bank sale on the gateway (act wm244), found by invoice number, reference number
 * and RRN; reports a VoidTransactionResponseData with the gateway's message.
 */
public class CashVoidRequest extends TrxGatewayRequest {

    public CashVoidRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context, listener, Rules.CASH);
    }

    /** Payload: b invoice number, c reference number, d RRN. */
    public void requestVoid(String referenceId, String sessionToken, String invoiceNo, String referenceNo,
                            String rrn, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        checkSession(referenceId, sessionToken);
        // The fields are joined in b, c, d order. Empty or null arguments are not checked here and
        // go to tag as given.
        String fields = tag("b", invoiceNo) + tag("c", referenceNo) + tag("d", rrn);
        sendAct("wm244", referenceId, sessionToken, fields, networkSource);
    }

    @Override
    protected int failureMessageCode() {
        // This is the message code the base class uses when the void fails.
        return 20023;
    }

    /** Reply &lt;zz&gt;: a the gateway's message. */
    @Override
    protected MSDataStore createResult(boolean success) {
        VoidTransactionResponseData data = new VoidTransactionResponseData();
        // On failure the holder goes back with no message set here.
        if (success) {
            data.setResponseSuccessMessage(value("a"));
        }
        return data;
    }
}
