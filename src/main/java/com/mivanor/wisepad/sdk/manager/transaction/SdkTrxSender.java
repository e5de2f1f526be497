package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Looks up, for CardSaleController on SDK builds, the gateway's record of the sale in progress
 * (act-XML wm221) by the terminal's key serial and the sale's invoice, so a sale whose reply was
 * lost or left incomplete can be settled; the answer is an InvoiceTransactionDetailsResponseData.
 */
public class SdkTrxSender extends TrxGatewayRequest {

	private static final String METHOD = "wm221";
	/** After a connection loss the lookup itself is tried this many times in all. */
	private static final int MAX_ATTEMPTS = 3;
	/**
	 * With MAX_ATTEMPTS at 3, that is at most two resends and 6 s of sleep before the failure is
	 * posted.
	 */
	private static final long RETRY_DELAY_MS = 3000L;

	private CardSaleController.TransactionState state = CardSaleController.TransactionState.NONE;
	private int attempts = 0;

	public SdkTrxSender(Context context, MSWisepadControllerResponseListener listener, CardSaleController.TransactionState state) {
		super(context, listener, Rules.AS_SENT);
		this.state = state;
		// CardSaleController frees the session when it reports the sale
		this.releasesBusy = false;
	}

	/**
	 * Sends the lookup under the user and session token the sale left in SessionState
	 * (systemTraceNumber and transactionType), with the device id the sale stored. The gateway
	 * answers "Invalid invoice or Ref. No." when it has no such sale; CardSaleController resends
	 * the sale on that text.
	 */
	public void fetchInvoiceTrx(String kserial) throws Exception {
		// encryptParts stores each request's user id and token here, so these are the ones the
		// sale last sent with.
		String userId = SessionState.systemTraceNumber;
		String sessionToken = SessionState.transactionType;
		checkSession(userId, sessionToken);
		// Each lookup starts with the full retry budget; the first send counts as attempt 1.
		attempts = 1;
		// sendDocument rather than sendAct, so the device id is not stored again.
		sendDocument(METHOD, userId, sessionToken, payload(tag("b", kserial) + tag("c", SessionState.invoiceNo)));
	}

	@Override
	protected void onResponse(String response, String errorOrStatus, String errorNo) {
		// The sale's own reply was just lost to the network: the lookup gets a few more tries before
		// the sale is reported as unknown. This runs on the request's background thread.
		if (state == CardSaleController.TransactionState.NETWORK_INTERUPTED_TRX
				&& ("803".equals(errorNo) || "804".equals(errorNo)) && attempts < MAX_ATTEMPTS) {
			// Counted before the resend. start() sends the stored document again, and this method
			// runs once more with its answer.
			attempts++;
			try {
				// Blocks the background thread; an interrupt is ignored and the resend still
				// happens.
				Thread.sleep(RETRY_DELAY_MS);
			} catch (InterruptedException e) {
			}
			// the same document again
			start();
			return;
		}
		super.onResponse(response, errorOrStatus, errorNo);
	}

	/** The record is filled whenever the gateway sent one, also for a declined sale. */
	@Override
	protected MSDataStore createResult(boolean success) {
		InvoiceTransactionDetailsResponseData data = new InvoiceTransactionDetailsResponseData();
		InvoiceStatusRequest.fillRecord(data, responseValues);
		if (success) {
			data.setResponseSuccessMessage(value("c"));
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20027;
	}

	@Override
	protected int unreadableErrorCode() {
		// Through sendErrorCode, this code also marks a request that could not be encrypted.
		return 20026;
	}
}
