package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.AutoReversalResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Asks the gateway to reverse a card sale it approved but the card then declined (act-XML wm222),
 * for CardSaleController. The AutoReversalResponseData tells whether the sale was reversed; a
 * connection failure keeps its number (803, 804) in errorNo.
 */
public class AutoReversalManager extends TrxGatewayRequest {

	private static final String METHOD = "wm222";

	public AutoReversalManager(Context context, MSWisepadControllerResponseListener listener) {
		// AS_SENT, the same rule as the other gateway requests here.
		super(context, listener, Rules.AS_SENT);
		// CardSaleController frees the session when it reports the sale
		this.releasesBusy = false;
	}

	/**
	 * Sends the reversal under the user and session token the sale left in SessionState
	 * (systemTraceNumber and transactionType), with the device id the sale stored. date, amount,
	 * stan and fo39Tag are the approved sale's values, lastDigits the card's last four digits,
	 * offlineDeclineTag the card's reason for declining. A failure to send is reported to the
	 * listener as well, so the sale's result always reaches the app.
	 */
	public void processAutoReversal(String date, String amount, String lastDigits, String stan,
			String fo39Tag, String offlineDeclineTag, String merchantTag) {
		// Tags <b> to <h> follow the parameter order. Keep this order, since the gateway reads the
		// fields by tag.
		String fields = tag("b", date) + tag("c", amount) + tag("d", lastDigits) + tag("e", stan)
				+ tag("f", fo39Tag) + tag("g", offlineDeclineTag) + tag("h", merchantTag);
		try {
			// User and token come from SessionState, not from parameters. The reversal must be
			// sent before the sale's values there change.
			sendDocument(METHOD, SessionState.systemTraceNumber, SessionState.transactionType, payload(fields));
		} catch (ResponseException e) {
			// Only a ResponseException is caught. The listener still gets a result, so
			// CardSaleController can finish reporting the sale.
			postFailure(e);
		}
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		AutoReversalResponseData data = new AutoReversalResponseData();
		if (success) {
			data.setResponseSuccessMessage(value("c"));
			// Response code in <b>, message in <c>. On failure both are left unset.
			data.setResponseCode(value("b"));
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20016;
	}

	@Override
	protected int refusedErrorCode() {
		return 20012;
	}
}
