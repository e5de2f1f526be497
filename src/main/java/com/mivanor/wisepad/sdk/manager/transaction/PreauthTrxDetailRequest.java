/*
 * Sends the wm228 lookup through the shared sendAct path of TrxGatewayRequest and turns the
 * reply's <zz> children into the pre-auth record. Rules.AS_SENT means a refusal text is kept
 * untrimmed and no receipt element is read.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Looks up a pre-authorised card sale, for its completion, by the merchant's invoice number, the
 * gateway's reference number and the RRN (act-XML wm228); the result is a
 * PreauthTransactionDetailsResponsedata.
 */
public class PreauthTrxDetailRequest extends TrxGatewayRequest {

	private static final String METHOD = "wm228";

	public PreauthTrxDetailRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener, Rules.AS_SENT);
	}

	public void requestDetails(String userId, String sessionToken, String invoiceNo, String referenceNo,
			String rrNo, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		// Reuses the resend payload, so the invoice number goes in <b>, the reference number in
		// <c> and the RRN in <d>; sendAct stores the device id of networkSource before encrypting.
		sendAct(METHOD, userId, sessionToken, ResendReceiptRequest.receiptFields(invoiceNo, referenceNo, rrNo),
				networkSource);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		PreauthTransactionDetailsResponsedata data = new PreauthTransactionDetailsResponsedata();
		// On failure the record stays empty, and postResult then sets the status, reason and error
		// numbers.
		if (success) {
			data.setResponseSuccessMessage(value("c"));
			data.setInvoiceNo(value("d"));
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
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20024;
	}

	@Override
	protected int refusalMessageCode() {
		// Used for <a>false</a> without a <c> message; a bare "false" reply text reports 20005
		// instead, through emptyRefusalMessageCode.
		return 20030;
	}
}
