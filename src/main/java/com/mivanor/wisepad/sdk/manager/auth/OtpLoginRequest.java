package com.mivanor.wisepad.sdk.manager.auth;

import android.content.Context;

import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

/**
 * First step of the OTP login (act-XML wm211): the merchant login with user name and password,
 * after which the gateway sends an OTP that sendAuthenticateOTP confirms. The reply, the saved
 * session and the LoginResponseData are those of MerchantLoginRequest.
 */
public class OtpLoginRequest extends MerchantLoginRequest {

	public OtpLoginRequest(Context context, MSWisepadControllerResponseListener responseListener) {
		// Only the act name differs. Validation, payload, parsing and session saving are inherited
		// unchanged.
		super(context, responseListener, "wm211");
	}
}
