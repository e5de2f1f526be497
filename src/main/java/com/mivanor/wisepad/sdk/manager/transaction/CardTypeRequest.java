package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Asks the gateway for the type and scheme of a card number (act-XML wm225); the result is a
 * CardTypeResponseData. MSWisepadController.getCardScheme claimed the session; the result
 * releases it.
 */
public class CardTypeRequest extends TrxGatewayRequest {

	private static final String METHOD = "wm225";

	public CardTypeRequest(Context context, MSWisepadControllerResponseListener listener) {
		// Rules.AS_SENT: a refusal text stays untrimmed, a missing zz element or status is error
		// 100 rather than 103, and no receipt element is read.
		super(context, listener, Rules.AS_SENT);
	}

	/** cardNumber may be the full number or its leading digits (the BIN). */
	public void requestCardType(String userId, String sessionToken, String cardNumber) throws Exception {
		// Throws before anything is stored or sent, so a bad session never reaches the listener as
		// a result.
		checkSession(userId, sessionToken);
		// The caller passes no network source: the one in use is taken
		sendAct(METHOD, userId, sessionToken, tag("b", cardNumber), PreferenceStore.getNetworkSource());
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		CardTypeResponseData data = new CardTypeResponseData();
		if (success) {
			data.setResponseSuccessMessage(value("c"));
			data.setCardType(value("d"));
			data.setCardScheme(value("e"));
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20005;
	}

	@Override
	protected int refusalMessageCode() {
		// Used when the status is false and the c element is empty.
		return 20035;
	}
}
