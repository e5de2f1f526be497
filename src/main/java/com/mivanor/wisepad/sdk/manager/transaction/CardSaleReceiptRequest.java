package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Uploads the receipt of an approved card sale with the customer's signature (a Base64 PNG from
 * CardSaleReceiptView) to the gateway (act-XML wm223); the result is a CardSaleReceiptResponseData.
 */
public class CardSaleReceiptRequest extends TrxGatewayRequest {

	private static final String METHOD = "wm223";

	public CardSaleReceiptRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener, Rules.AS_SENT);
	}

	/** Receipt of a sale made through this SDK, identified by the sale's card and EMV values. */
	public void sendReceipt(String userId, String sessionToken, String last4Digits, String trxAmount,
			String stan, String tvr, String tsi, String certif, boolean pinVerified, String signatureData,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

		// pinVerified is sent as "true" or "false". The order number and email fields stay empty.
		send(userId, sessionToken, last4Digits, trxAmount, stan, tvr, tsi, certif,
				String.valueOf(pinVerified), signatureData, "", "", networkSource);
	}

	/**
	 * Receipt of a sale identified by the merchant's order number; emailEnabled asks the gateway to
	 * mail the receipt too.
	 */
	public void sendReceipt(String userId, String sessionToken, String last4Digits, String orderNumber,
			boolean emailEnabled, String signatureData, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

		// Amount, STAN and the EMV fields stay empty. The gateway identifies the sale by the order
		// number instead.
		send(userId, sessionToken, last4Digits, "", "", "", "", "", "", signatureData,
				orderNumber, String.valueOf(emailEnabled), networkSource);
	}

	private void send(String userId, String sessionToken, String last4Digits, String trxAmount,
			String stan, String tvr, String tsi, String certif, String pinVerified, String signatureData,
			String orderNumber, String emailEnabled, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		// <h> and <j> are written without tag() because they only hold "true", "false" or "". <j>
		// is empty for the first overload and <h> for the second.
		String fields = tag("b", last4Digits) + tag("c", trxAmount) + tag("d", stan) + tag("e", tvr)
				+ tag("f", tsi) + tag("g", certif) + "<h>" + pinVerified + "</h>" + tag("i", orderNumber)
				+ "<j>" + emailEnabled + "</j>"
				// Base64 needs no escaping; an unsigned receipt sends an empty signature
				+ "<k>" + (signatureData == null ? "" : signatureData) + "</k>";
		sendAct(METHOD, userId, sessionToken, fields, networkSource);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		CardSaleReceiptResponseData data = new CardSaleReceiptResponseData();
		if (success) {
			String message = value("c");
			// An empty <c> is replaced by message 20021, so the app never sees a blank success
			// message.
			data.setResponseSuccessMessage(message.length() > 0 ? message : msg(20021));
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20020;
	}

	@Override
	protected int refusalMessageCode() {
		return 20022;
	}

	@Override
	protected int refusedErrorCode() {
		return 20019;
	}
}
