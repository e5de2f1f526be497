package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Looks up one card sale by its date, amount and card's last four digits (act-XML wm230, or
 * wm231 for a void authorised by OTP) and reports it as a TransactionDetailsResponseData.
 */
public class TransactionDetailRequest extends TrxGatewayRequest {

	/** What the sale is looked up for; sent in the payload so the gateway checks it is allowed. */
	public enum Mode {
		TRX_VOID
	}

	public TransactionDetailRequest(Context context, MSWisepadControllerResponseListener listener) {
		// Rules.CARD makes l a receipt element, but readZz also stores its own trimmed text, so
		// value("l") still gives the STAN.
		super(context, listener);
	}

	/**
	 * The void screen passes the sale's date ("yyyy-M-d"), amount and last four digits; the
	 * controller's parameter names for these slots are invoiceNumber, referenceNo and rrnNumber.
	 * authNo may be "".
	 */
	public void requestDetails(String userId, String sessionToken, String trxDate, String amount,
			String last4Digits, String authNo, MSWisepadController.NETWORK_SOURCE networkSource, Mode mode) throws Exception {
		// Differs from requestDetailsWithOtp only in the act.
		send("wm230", userId, sessionToken, trxDate, amount, last4Digits, authNo, networkSource, mode);
	}

	/** The same lookup, for a void that is then confirmed with an OTP. */
	public void requestDetailsWithOtp(String userId, String sessionToken, String trxDate, String amount,
			String last4Digits, String authNo, MSWisepadController.NETWORK_SOURCE networkSource, Mode mode) throws Exception {
		send("wm231", userId, sessionToken, trxDate, amount, last4Digits, authNo, networkSource, mode);
	}

	private void send(String act, String userId, String sessionToken, String trxDate, String amount,
			String last4Digits, String authNo, MSWisepadController.NETWORK_SOURCE networkSource, Mode mode) throws Exception {
		// Runs before the payload is built, so a bad session sends nothing.
		checkSession(userId, sessionToken);
		// An authNo of "" or null goes out as an empty e.
		String fields = tag("b", trxDate) + tag("c", amount) + tag("d", last4Digits) + tag("e", authNo)
				+ tag("f", (mode == null ? Mode.TRX_VOID : mode).name());
		sendAct(act, userId, sessionToken, fields, networkSource);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		TransactionDetailsResponseData data = new TransactionDetailsResponseData();
		if (success) {
			// Fields d to s are read only on success.
			data.setResponseSuccessMessage(value("c"));
			data.setReceiptNo(value("d"));
			data.setTrxDate(value("e"));
			data.setTrxAmount(value("f"));
			data.setCardHolderName(value("g"));
			data.setCardLastFourDigits(value("h"));
			data.setCardType(value("i"));
			data.setAuthNo(value("j"));
			data.setRRNo(value("k"));
			data.setStanNo(value("l"));
			data.setVoucherNo(value("m"));
			data.setTrxStatus(value("n"));
			data.setTrxType(value("o"));
			data.setTrxNotes(value("p"));
			data.setMID(value("q"));
			data.setTID(value("r"));
			data.setBatchNo(value("s"));
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20005;
	}

	@Override
	protected int refusalMessageCode() {
		// Used when the status is false and c is empty.
		return 20035;
	}
}
