package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Asks the gateway for the merchant's last card transaction (act-XML wm220) and reports it as a
 * LastTransactionResponseData; app builds also use it to recover a sale whose reply was lost.
 */
public class AppTrxSender extends TrxGatewayRequest {

	private static final String METHOD = "wm220";

	public AppTrxSender(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener, Rules.AS_SENT);
	}

	public void requestLastTransaction(String userId, String sessionToken, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		// "" as terminalId: the gateway looks at every terminal of the merchant.
		requestLastTransaction(userId, sessionToken, "", networkSource);
	}

	/** terminalId narrows the lookup to one terminal of the merchant; "" means any. */
	public void requestLastTransaction(String userId, String sessionToken, String terminalId, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		// Set on every call because fetchLastTrx on the same object clears it, and the flag lasts
		// for the object's life.
		releasesBusy = true;
		send(userId, sessionToken, terminalId, networkSource);
	}

	/**
	 * Used by CardSaleController after a lost sale reply: userId and sessionToken are the values the
	 * sale kept in SessionState.systemTraceNumber and SessionState.transactionType. Only the app's
	 * own lookup frees the session; during a sale recovery CardSaleController does.
	 */
	public void fetchLastTrx(String userId, String sessionToken, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		// CardSaleController reports the recovered sale and frees the session itself. Freeing it
		// here as well would end the session before that report.
		releasesBusy = false;
		send(userId, sessionToken, "", networkSource);
	}

	private void send(String userId, String sessionToken, String terminalId, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		// Checked before anything is sent, so a bad session never reaches the gateway.
		checkSession(userId, sessionToken);
		// The terminal goes in <b>. The reply answers with the fields <c> to <u> and the receipt
		// <v>.
		sendAct(METHOD, userId, sessionToken, tag("b", terminalId), networkSource);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		LastTransactionResponseData data = new LastTransactionResponseData();
		if (success) {
			// Fields are read only on success. A failed lookup gives an empty
			// LastTransactionResponseData.
			data.setResponseSuccessMessage(value("c"));
			data.setTrxDate(value("d"));
			data.setCardHolderName(value("e"));
			data.setCardLastFourDigits(value("f"));
			data.setTrxAmount(value("g"));
			data.setTrxType(value("h"));
			data.setTrxNotes(value("i"));
			data.setVoucherNo(value("j"));
			data.setAuthNo(value("k"));
			data.setRRNo(value("l"));
			data.setStanNo(value("m"));
			data.setTrxStatus(value("n"));
			data.setTerminalMessage(value("o"));
			data.setMID(value("p"));
			data.setTID(value("q"));
			data.setBatchNo(value("r"));
			data.setReceiptNo(value("s"));
			data.setCardType(value("t"));
			data.setKSN(value("u"));
			// Without a receipt in the reply the receipt stays null: CardSaleController then builds
			// one from the fields above.
			data.setReceiptData(receiptValues.isEmpty() ? null : receipt());
		}
		return data;
	}

	/** The receipt &lt;v&gt; of the reply, with the tag names of the card sale's receipt element. */
	private ReceiptData receipt() {
		// Starts from the fields every card sale receipt has. The three below are named
		// differently in this reply's receipt.
		ReceiptData receipt = cardReceipt();
		receipt.certif = receiptValue("CERTIF");
		receipt.appVersion = receiptValue("APPVERSION");
		receipt.isPinVarifed = receiptValue("ISPINVERIFIED");
		return receipt;
	}

	/** Element of the reply that carries the transaction's receipt, if the gateway sends one. */
	@Override
	protected String receiptTag() {
		// receipt() reads its values from this element.
		return "v";
	}

	@Override
	protected int failureMessageCode() {
		// Message code for a request that could not be completed.
		return 20027;
	}

	@Override
	protected int refusedErrorCode() {
		// Error code for a request the gateway refused.
		return 20026;
	}
}
