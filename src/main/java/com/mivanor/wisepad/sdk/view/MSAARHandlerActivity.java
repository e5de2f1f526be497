package com.mivanor.wisepad.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.LoginSessionManager;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleActivity;

/**
 * The card-sale entry a host app starts for result: it logs the merchant in, runs the card sale
 * screen and, when asked, the signature screen, then returns status, statusMessage, AuthCode and
 * RRNo to the host.
 */
public class MSAARHandlerActivity extends Activity {

	/** Request codes of the screens started from here (the same as MSEmiListView's). */
	static final int CARD_SALE_REQUEST_CODE = 4040014;
	static final int SIGNATURE_REQUEST_CODE = 4040013;

	private static final String TITLE = "card sale";
	/** The signature screen, started by name: this entry does not depend on its printer parts. */
	private static final String SIGNATURE_SCREEN = "com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity";

	private boolean signatureRequired = false;
	/** The approved sale's result, returned as it is when the signature screen gives nothing. */
	private Intent saleResult = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing or other orientation value leaves the orientation as the manifest sets it.
		String orientation = getIntent().getStringExtra("orientation");
		if ("portrait".equalsIgnoreCase(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if ("landscape".equalsIgnoreCase(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Read on every creation, not only the first, so a recreated screen still knows whether an
		// approved sale goes on to the signature screen.
		signatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);

		// A recreated screen is already past the login; its screens' results still arrive here.
		if (savedInstanceState == null) {
			login();
		} else {
			// Restored so that the signature fallback can still return the approved sale after the
			// screen was recreated while the signature screen was open.
			saleResult = savedInstanceState.getParcelable("saleResult");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May be null when no approved sale waits for a signature.
		outState.putParcelable("saleResult", saleResult);
	}

	private void login() {
		// Without the "production" extra the sale goes to LABS.
		MSWisepadController.GATEWAY_ENVIRONMENT environment = getIntent().getBooleanExtra("production", false)
				? MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION
				: MSWisepadController.GATEWAY_ENVIRONMENT.LABS;

		String source = getIntent().getStringExtra("networkSourceType");
		// SIM is used when networkSourceType is missing or is neither "wifi" nor "ethernet"
		// (either case).
		MSWisepadController.NETWORK_SOURCE networkSource = MSWisepadController.NETWORK_SOURCE.SIM;
		if ("wifi".equalsIgnoreCase(source)) {
			networkSource = MSWisepadController.NETWORK_SOURCE.WIFI;
		} else if ("ethernet".equalsIgnoreCase(source)) {
			networkSource = MSWisepadController.NETWORK_SOURCE.EHTERNET;
		}

		MSWisepadController controller = MSWisepadController.getSharedMSWisepadController(this, environment, networkSource, null);
		// The shared controller keeps the settings it was first made with, so this sale's are set
		// on it explicitly.
		MSWisepadController.setGatewaySource(environment);
		MSWisepadController.setNetworkSource(networkSource);

		// The username and password extras are passed as they are, null when missing.
		controller.authenticateMerchant(getIntent().getStringExtra("username"),
				getIntent().getStringExtra("password"), new LoginListener());
	}

	/** Saves the merchant's session and opens the card sale, or returns the login failure. */
	class LoginListener implements MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(MSDataStore data) {
			// The cast assumes this listener only ever gets LoginResponseData.
			LoginResponseData login = (LoginResponseData) data;
			if (!login.getResponseStatus()) {
				finishWithError(login.getResponseFailureReason());
				return;
			}
			try {
				// A failure here or in the preference writes ends the flow with the exception's
				// message, which may be null, before the card sale starts.
				new LoginSessionManager(MSAARHandlerActivity.this).saveLoginSession(login);
				PreferenceStore.setPrinterSupport(getIntent().getBooleanExtra("isPrinterSupported", false));
				PreferenceStore.setPrintSignature(getIntent().getBooleanExtra("isPrintSignatureOnReceipt", false));
			} catch (Exception e) {
				finishWithError(e.getMessage());
				return;
			}

			Intent intent = new Intent(MSAARHandlerActivity.this, MSCardSaleActivity.class);
			// The host's extra names differ in case from the card sale's: "Amount" becomes
			// "amount", and "Reciept" keeps its spelling because the card sale screen reads
			// "reciept".
			intent.putExtra("amount", getIntent().getStringExtra("Amount"));
			intent.putExtra("mobileNumber", getIntent().getStringExtra("MobileNumber"));
			intent.putExtra("reciept", getIntent().getStringExtra("Reciept"));
			intent.putExtra("notes", getIntent().getStringExtra("Notes"));
			intent.putExtra("production", getIntent().getBooleanExtra("production", false));
			intent.putExtra("title", TITLE);
			intent.putExtra("isSignatureRequired", signatureRequired);
			startActivityForResult(intent, CARD_SALE_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CARD_SALE_REQUEST_CODE) {
			// The card sale ended without a result intent, for example by leaving without
			// setResult; the host gets a cancel.
			if (data == null) {
				finishWithError("transaction cancelled");
			} else if (resultCode == RESULT_OK && data.getBooleanExtra("status", false) && signatureRequired) {
				// Kept as the answer for when the signature screen returns nothing usable.
				saleResult = data;
				Intent intent = new Intent().setClassName(this, SIGNATURE_SCREEN);
				intent.putExtra("Title", TITLE);
				// MSCardSaleActivity adds cardSaleResponseData only when isSignatureRequired was
				// true, so it is present here.
				intent.putExtra("cardSaleResponseData", data.getSerializableExtra("cardSaleResponseData"));
				startActivityForResult(intent, SIGNATURE_REQUEST_CODE);
			} else {
				setResult(resultCode, data);
				finish();
			}
		} else if (requestCode == SIGNATURE_REQUEST_CODE) {
			// The card was charged whatever the signature screen did: without its answer the
			// approved sale's own result goes back.
			if (resultCode == RESULT_OK && data != null) {
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_OK, saleResult);
			}
			finish();
		}
	}

	/**
	 * Both statusMessage and errMsg carry the same message, which may be null; the result code is
	 * always RESULT_CANCELED.
	 */
	private void finishWithError(String message) {
		Intent intent = new Intent();
		intent.putExtra("status", false);
		intent.putExtra("statusMessage", message);
		intent.putExtra("errMsg", message);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
