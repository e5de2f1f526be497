package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Voids a card sale (act-XML wm232) or a pre-authorisation (wm233) found earlier with
 * TransactionDetailRequest; reports a VoidTransactionResponseData.
 */
public class RequestTask extends TrxGatewayRequest {

	/** The kind of transaction being voided. */
	public enum Type {
		TRX_VOID,
		TRX_PREAUTH
	}

	/**
	 * failureMessageCode reads this when the reply arrives, so execute sets it before sending.
	 */
	private Type type = Type.TRX_VOID;

	public RequestTask(Context context, MSWisepadControllerResponseListener listener) {
		// Rules.CARD: the reply's l element is read as a receipt, and 803/804 get the SDK's own
		// text.
		super(context, listener);
	}

	/**
	 * The void screen passes the sale's date, amount, last four digits, STAN and voucher number
	 * (the controller names these slots invoiceNumber, referenceNo, rrnNumber, authNumber and
	 * amount). The currency code sits in the ninth slot for a card void and in the eighth for a
	 * pre-auth void, the other slot being ""; an empty code means the merchant's currency.
	 */
	public void execute(String userId, String sessionToken, String trxDate, String amount, String last4Digits,
			String stanNo, String voucherNo, String preauthCurrencyCode, String currencyCode,
			MSWisepadController.NETWORK_SOURCE networkSource, Type type) throws Exception {
		checkSession(userId, sessionToken);
		// A null type is a card void.
		this.type = type == null ? Type.TRX_VOID : type;
		// Only the slot for this type is read; the other is ignored.
		String currency = this.type == Type.TRX_PREAUTH ? preauthCurrencyCode : currencyCode;
		sendAct(this.type == Type.TRX_PREAUTH ? "wm233" : "wm232", userId, sessionToken,
				voidFields(trxDate, amount, last4Digits, stanNo, voucherNo, currency), networkSource);
	}

	/** Payload of a void: b..f the transaction's identifying values, g the currency code. */
	static String voidFields(String trxDate, String amount, String last4Digits, String stanNo,
			String voucherNo, String currency) {
		// A null or "" currency falls back to the session's currency code.
		if (currency == null || currency.length() == 0) {
			currency = SessionState.currencyCode;
		}
		return tag("b", trxDate) + tag("c", amount) + tag("d", last4Digits) + tag("e", stanNo)
				+ tag("f", voucherNo) + tag("g", currency);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		return voidResult(success, value("c"));
	}

	/** A VoidTransactionResponseData; on success its message is the gateway's &lt;c&gt;. */
	static VoidTransactionResponseData voidResult(boolean success, String message) {
		VoidTransactionResponseData data = new VoidTransactionResponseData();
		if (success) {
			// value("c") is never null; an empty message gets the fixed text instead.
			data.setResponseSuccessMessage(message.length() > 0 ? message : "the transaction was voided successfully.");
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		// Same code as a failed pre-auth lookup in PreauthTrxDetailRequest.
		return type == Type.TRX_PREAUTH ? 20024 : 20023;
	}
}
