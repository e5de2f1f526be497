package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.exception.ValidationException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Summary of the card ("C"), QR ("M") or pay-by-link ("I") sales of a date range (SOAP wm238):
 * the reply is a JSON array with the count and amount of the sales of each day, reported with
 * the totals in a SummaryDetailsResponseData.
 */
public class SummaryRequest extends TrxGatewayRequest {

	/** The summary read from the reply. */
	private final SummaryDetailsResponseData summary = new SummaryDetailsResponseData();

	public SummaryRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener);
	}

	/** toDate "" asks for the from date alone. */
	public void requestSummary(String userId, String sessionToken, String fromDate, String toDate, String saleType,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		// Case-sensitive; checked after the session, before anything is sent.
		if (!"C".equals(saleType) && !"M".equals(saleType) && !"I".equals(saleType)) {
			throw new ValidationException(msg(20034), 101, msg(20012));
		}
		// A SOAP call, so the reply is read from wm238Result.
		sendSoap("wm238", userId, sessionToken, tag("b", fromDate) + tag("c", toDate) + tag("d", saleType), networkSource);
	}

	@Override
	protected void readReply(String reply) throws Exception {
		// Replaces the XML reading: there is no zz element or status, only the JSON rows.
		readSummary(reply, summary);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		// readSummary fills the holder only after every day has parsed; a failed reply gets a
		// fresh empty one.
		return success ? summary : new SummaryDetailsResponseData();
	}

	@Override
	protected int failureMessageCode() {
		return 20034;
	}
}
