package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Voids a card sale with the OTP sent through VoidOtpInitRequest (act-XML wm235); reports a
 * VoidTransactionResponseData.
 */
public class VoidOtpRequest extends TrxGatewayRequest {

	/** The kind of transaction being voided. */
	public enum Type {
		TRX_VOID
	}

	public VoidOtpRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener);
	}

	/** The slots of RequestTask.execute for a card void, then the OTP. */
	public void execute(String userId, String sessionToken, String trxDate, String amount, String last4Digits,
			String stanNo, String voucherNo, String preauthCurrencyCode, String currencyCode, String otp,
			MSWisepadController.NETWORK_SOURCE networkSource, Type type) throws Exception {
		// The session is checked before any payload is built, so a rejected session sends nothing.
		checkSession(userId, sessionToken);
		// The OTP is appended as element h after the elements built by RequestTask.voidFields, so
		// those fields must not use h themselves.
		String fields = RequestTask.voidFields(trxDate, amount, last4Digits, stanNo, voucherNo, currencyCode)
				+ tag("h", otp);
		sendAct("wm235", userId, sessionToken, fields, networkSource);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		// The result is built by the same RequestTask.voidResult used for a card void, with reply
		// element c.
		return RequestTask.voidResult(success, value("c"));
	}

	@Override
	protected int failureMessageCode() {
		return 20023;
	}
}
