package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import java.util.Map;

/**
 * Asks the gateway for the status of an order's card transaction by the merchant's invoice number
 * and the gateway's reference number (act-XML wm227); the answer is an
 * InvoiceTransactionDetailsResponseData, successful when the transaction was approved.
 * MSWisepadController.verifyTransactionStatus claimed the session; the result releases it.
 */
public class InvoiceStatusRequest extends TrxGatewayRequest {

	private static final String METHOD = "wm227";

	public InvoiceStatusRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener, Rules.AS_SENT);
	}

	public void verifyStatus(String userId, String sessionToken, String invoiceNo, String referenceNo) throws Exception {
		checkSession(userId, sessionToken);
		// The caller passes no network source: the one in use is taken
		sendAct(METHOD, userId, sessionToken, tag("b", invoiceNo) + tag("c", referenceNo),
				PreferenceStore.getNetworkSource());
	}

	/** The record is filled whenever the gateway sent one, also for a declined transaction. */
	@Override
	protected MSDataStore createResult(boolean success) {
		InvoiceTransactionDetailsResponseData data = new InvoiceTransactionDetailsResponseData();
		// This runs before the success check. On a refusal, readZz has already read the whole zz
		// before the exception, so a declined transaction still carries its record.
		fillRecord(data, responseValues);
		if (success) {
			// Only the message depends on success.
			data.setResponseSuccessMessage(value("c"));
		}
		return data;
	}

	/** The transaction record of a wm227 or wm221 reply: &lt;d&gt; to &lt;t&gt; of its &lt;zz&gt;. */
	static void fillRecord(InvoiceTransactionDetailsResponseData data, Map<String, String> values) {
		data.setInvoiceNO(valueOf(values, "d"));
		data.setReferenceNo(valueOf(values, "e"));
		data.setTxnDate(valueOf(values, "f"));
		data.setAmount(valueOf(values, "g"));
		data.setResponseMsg(valueOf(values, "h"));
		data.setMerchant(valueOf(values, "i"));
		data.setCardHolder(valueOf(values, "j"));
		data.setTransactionNo(valueOf(values, "k"));
		data.setAuthCode(valueOf(values, "l"));
		data.setRRNO(valueOf(values, "m"));
		data.setCardHolderMobile(valueOf(values, "n"));
		data.setMerchantMobile(valueOf(values, "o"));
		data.setBatchNo(valueOf(values, "p"));
		data.setCard_Last_Digits(valueOf(values, "q"));
		data.setCustDeviceId(valueOf(values, "r"));
		data.setTransType(valueOf(values, "s"));
		data.setVoucherNo(valueOf(values, "t"));
	}

	@Override
	protected int failureMessageCode() {
		return 20029;
	}
}
