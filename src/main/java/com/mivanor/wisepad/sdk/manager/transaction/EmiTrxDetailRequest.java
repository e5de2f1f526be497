package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.EMIData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.exception.ResponseException2;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import java.util.HashMap;

/**
 * Asks the gateway which EMI plans it offers for a card (by its first six digits) and an amount
 * (act-XML wm226); the plans come back as the EMIData rows of an EMITransactionDetailsResponseData.
 */
public class EmiTrxDetailRequest extends TrxGatewayRequest {

	private static final String METHOD = "wm226";

	public EmiTrxDetailRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener, Rules.AS_SENT);
	}

	/**
	 * MSWisepadController names the last two values invoice and reference number; the EMI screen
	 * (MSEmiListView) passes the card's first six digits and the sale amount in them.
	 */
	public void requestDetails(String userId, String sessionToken, String cardFirstSixDigits, String amount,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		// Both values go out as given; the amount is not reformatted here.
		sendAct(METHOD, userId, sessionToken, tag("b", cardFirstSixDigits) + tag("c", amount), networkSource);
	}

	/** Element of the reply holding one EMI plan; it repeats once per plan. */
	@Override
	protected String rowTag() {
		return "r";
	}

	/** A reply without any plan (no plan for this card and amount) is a failure. */
	@Override
	protected void readReply(String reply) throws Exception {
		// The parent's checks run first, so an ErrMsg or a false status is reported ahead of "no
		// plan".
		super.readReply(reply);
		if (rowValues.isEmpty()) {
			// Reported like any refusal: error 100 with refusedErrorCode(), and message 20035.
			throw new ResponseException2(msg(20035), 100, msg(refusedErrorCode()));
		}
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		EMITransactionDetailsResponseData data = new EMITransactionDetailsResponseData();
		if (success) {
			data.setResponseSuccessMessage(value("c"));
			// One EMIData per r element, in reply order; a missing child becomes "".
			for (HashMap<String, String> row : rowValues) {
				EMIData emi = new EMIData();
				emi.emiTenure = valueOf(row, "a");
				emi.emiRate = valueOf(row, "b");
				emi.emiAmt = valueOf(row, "c");
				emi.cashBackRate = valueOf(row, "d");
				emi.cashBackAmt = valueOf(row, "e");
				emi.emiBankCode = valueOf(row, "f");
				data.getEmiTxtArrayListData().add(emi);
			}
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20038;
	}
}
