package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TrxGatewayRequest;

/**
 * Looks up one cash or bank sale on the gateway (act wm243) by invoice number, reference number,
 * voucher number and RRN; reports a CashSaleTrxDetailsResponseData.
 */
public class CashSaleTrxDetailRequest extends TrxGatewayRequest {

    public CashSaleTrxDetailRequest(Context context, MSWisepadControllerResponseListener listener) {
        super(context, listener, Rules.CASH);
    }

    /**
     * Payload: b invoice number, c reference number, d voucher number ("" when not known),
     * e "Cash" for a cash sale or "Cheque" for a bank sale, f RRN.
     */
    public void requestDetails(String referenceId, String sessionToken, String invoiceNo, String referenceNo,
                               String voucherNo, boolean cashSale, String rrn,
                               MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        checkSession(referenceId, sessionToken);
        // The element order is b, c, d, e, f. e is the literal "Cash" or "Cheque", chosen by the
        // flag. A voucher number that is not known is sent as "".
        String fields = tag("b", invoiceNo) + tag("c", referenceNo) + tag("d", voucherNo)
                + tag("e", cashSale ? "Cash" : "Cheque") + tag("f", rrn);
        sendAct("wm243", referenceId, sessionToken, fields, networkSource);
    }

    @Override
    protected int failureMessageCode() {
        // This is the same failure message code as CashSaleRequest.
        return 20032;
    }

    /**
     * Reply &lt;zz&gt;: a invoice number, b voucher number, c date, d amount, e RRN, f reference
     * (receipt) number, g status, h cheque number.
     */
    @Override
    protected MSDataStore createResult(boolean success) {
        CashSaleTrxDetailsResponseData data = new CashSaleTrxDetailsResponseData();
        // A failed reply returns an empty CashSaleTrxDetailsResponseData. On success, every field
        // is read from reply elements a..h in order.
        if (success) {
            data.setInvoiceNo(value("a"));
            data.setVoucherNo(value("b"));
            data.setTrxDate(value("c"));
            data.setTrxAmount(value("d"));
            data.setRRNo(value("e"));
            data.setReferenceNo(value("f"));
            data.setTrxStatus(value("g"));
            data.setChequeNo(value("h"));
        }
        return data;
    }
}
