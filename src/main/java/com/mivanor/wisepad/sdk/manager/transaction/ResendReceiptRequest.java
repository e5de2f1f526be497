package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Asks the gateway to send a card sale's receipt again to the contact details stored with the sale
 * (act-XML wm236); reports a ResendReceiptResponsedata.
 */
public class ResendReceiptRequest extends TrxGatewayRequest {

	public ResendReceiptRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener);
	}

	/** The sale is named by its invoice number, reference number and RRN. */
	public void resend(String userId, String sessionToken, String invoiceNo, String referenceNo, String rrNo,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		sendAct("wm236", userId, sessionToken, receiptFields(invoiceNo, referenceNo, rrNo), networkSource);
	}

	/** Payload naming the sale: b invoice number, c reference number, d RRN. */
	static String receiptFields(String invoiceNo, String referenceNo, String rrNo) {
		// The b, c, d order is shared with wm228 and wm237 (PreauthTrxDetailRequest,
		// ResendReceiptRequest2).
		return tag("b", invoiceNo) + tag("c", referenceNo) + tag("d", rrNo);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		// The success message is the SDK's text 20039, not the gateway's c.
		return resendResult(success, msg(20039));
	}

	/** A ResendReceiptResponsedata; on success its message is message. */
	static ResendReceiptResponsedata resendResult(boolean success, String message) {
		ResendReceiptResponsedata data = new ResendReceiptResponsedata();
		// On failure the message stays unset; postResult supplies the reason.
		if (success) {
			data.setResponseSuccessMessage(message);
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20040;
	}
}
