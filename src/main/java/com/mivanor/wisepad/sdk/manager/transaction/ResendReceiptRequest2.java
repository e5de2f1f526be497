/*
 * Checks the optional mobile number and email, then sends wm237 with the sale's <b>, <c> and <d>
 * from receiptFields plus <e> mobile and <f> email. It uses the default card rules, so posting the
 * result frees the session.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.util.Patterns;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.exception.ValidationException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Asks the gateway to send a card sale's receipt again, to the given mobile number and email
 * (act-XML wm237; an empty one means the sale's own); reports a ResendReceiptResponsedata.
 */
public class ResendReceiptRequest2 extends TrxGatewayRequest {

	public ResendReceiptRequest2(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener);
	}

	public void resend(String userId, String sessionToken, String invoiceNo, String referenceNo, String rrNo,
			String mobileNo, String emailId, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		// A null or blank value becomes "", which skips the check below and is sent as an empty
		// tag.
		mobileNo = mobileNo == null ? "" : mobileNo.trim();
		emailId = emailId == null ? "" : emailId.trim();
		// Allows an optional leading + and 8 to 15 digits. For example, "+12345678" passes, while
		// "1234567" (seven digits) or any hyphen fails.
		if (mobileNo.length() > 0 && !mobileNo.matches("\\+?[0-9]{8,15}")) {
			// Thrown to the caller after checkSession, so nothing is sent and the listener gets no
			// result.
			throw new ValidationException(msg(20043), 101, msg(20012));
		}
		if (emailId.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
			throw new ValidationException(msg(20044), 101, msg(20012));
		}
		String fields = ResendReceiptRequest.receiptFields(invoiceNo, referenceNo, rrNo)
				+ tag("e", mobileNo) + tag("f", emailId);
		sendAct("wm237", userId, sessionToken, fields, networkSource);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		// The success message is always the SDK's text 20039, not the gateway's <c>.
		return ResendReceiptRequest.resendResult(success, msg(20039));
	}

	@Override
	protected int failureMessageCode() {
		return 20040;
	}
}
