package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * Asks the gateway to send the merchant the OTP that authorises a void (act-XML wm234); the OTP
 * then goes to VoidOtpRequest. Reports an OTPResponseData.
 */
public class VoidOtpInitRequest extends TrxGatewayRequest {

	public VoidOtpInitRequest(Context context, MSWisepadControllerResponseListener listener) {
		super(context, listener);
	}

	public void initiate(String userId, String sessionToken) throws Exception {
		checkSession(userId, sessionToken);
		MSWisepadController.NETWORK_SOURCE networkSource = PreferenceStore.getNetworkSource();
		// The request has no payload elements of its own. The network source comes from the stored
		// preference rather than from the caller, unlike VoidOtpRequest.
		sendAct("wm234", userId, sessionToken, "", networkSource);
	}

	@Override
	protected MSDataStore createResult(boolean success) {
		OTPResponseData data = new OTPResponseData();
		// A failed reply still yields an OTPResponseData, only without the success message.
		if (success) {
			data.setResponseSuccessMessage(value("c"));
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20023;
	}
}
