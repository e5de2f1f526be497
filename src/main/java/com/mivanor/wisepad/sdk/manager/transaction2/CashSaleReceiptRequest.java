package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TrxGatewayRequest;

/**
 * Uploads the signed receipt of a cash or bank sale (act wm242): the sale's invoice and voucher
 * numbers with the signature (base64 PNG); reports a CashSaleReceiptResponseData.
 */
public class CashSaleReceiptRequest extends TrxGatewayRequest {

    public CashSaleReceiptRequest(Context context, MSWisepadControllerResponseListener listener) {
        // This uses the same Rules.CASH as the cash sale and the sale lookup.
        super(context, listener, Rules.CASH);
    }

    /** Payload: b invoice number, c voucher number, d signature. */
    public void sendReceipt(String referenceId, String sessionToken, String invoiceNo, String voucherNo,
                            String signatureData, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        checkSession(referenceId, sessionToken);
        // The element order is b, c, d; the signature goes last.
        String fields = tag("b", invoiceNo) + tag("c", voucherNo) + tag("d", signatureData);
        sendAct("wm242", referenceId, sessionToken, fields, networkSource);
    }

    @Override
    protected int failureMessageCode() {
        return 20022;
    }

    /** Reply &lt;zz&gt;: a the gateway's message (optional). */
    @Override
    protected MSDataStore createResult(boolean success) {
        CashSaleReceiptResponseData data = new CashSaleReceiptResponseData();
        // A failed reply returns the data object with no message.
        if (success) {
            String message = value("a");
            // An empty a falls back to message 20021, so a success always carries text. length()
            // is called unguarded, so value must yield a non-null string.
            data.setResponseSuccessMessage(message.length() > 0 ? message : msg(20021));
        }
        return data;
    }
}
