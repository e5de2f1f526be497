package com.mivanor.wisepad.sdk.manager.transaction2;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TrxGatewayRequest;

/**
 * The cash and bank sale summary: a SOAP call for a date range whose reply is a JSON array with
 * the count and amount of the sales of each day; the totals are added up here.
 */
abstract class SaleSummaryRequest extends TrxGatewayRequest {

    private final String method;
    /** The summary read from the reply. */
    private SummaryDetailsResponseData summary;

    SaleSummaryRequest(Context context, MSWisepadControllerResponseListener listener, String method) {
        super(context, listener, Rules.CASH);
        this.method = method;
    }

    /** A new, empty result holder of this summary's type. */
    abstract SummaryDetailsResponseData newSummary();

    /** Payload: b from date, c to date ("" for the from date alone). */
    public void requestSummary(String referenceId, String sessionToken, String fromDate, String toDate,
                               MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
        checkSession(referenceId, sessionToken);
        sendSoap(method, referenceId, sessionToken, tag("b", fromDate) + tag("c", toDate), networkSource);
    }

    @Override
    protected void readReply(String reply) throws Exception {
        // Each reply gets a new holder, so nothing read from an earlier reply carries over into
        // the totals.
        summary = newSummary();
        readSummary(reply, summary);
    }

    @Override
    protected MSDataStore createResult(boolean success) {
        // A failure gets a fresh empty holder instead of the summary of a reply that may have
        // failed while it was being read.
        return success ? summary : newSummary();
    }

    @Override
    protected int failureMessageCode() {
        return 20034;
    }
}
