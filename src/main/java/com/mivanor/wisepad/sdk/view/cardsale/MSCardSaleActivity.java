package com.mivanor.wisepad.sdk.view.cardsale;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.CustomProgressSDKAnimView;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

/**
 * The card sale screen: reads the card on the reader, sends the sale (or the EMI sale the extras
 * ask for) to the gateway with the card the reader left in SessionState, and returns the answer:
 * status, statusMessage, RRNo, AuthCode, TVR, TSI, receiptDetail (and cardSaleResponseData when a
 * signature follows), or status false with errMsg and errNo.
 */
public class MSCardSaleActivity extends CardSaleActivity {

	/**
	 * Every text extra defaults to "" through extra(), so the rest of the screen never sees null
	 * for them.
	 */
	private String amount = "";
	private String mobileNumber = "";
	private String receipt = "";
	private String notes = "";
	private boolean signatureRequired = false;
	private boolean emiSale = false;
	private String cardFirstSixDigit = "";
	private String emiPeriod = "";
	private String emiBankCode = "";

	/** Set once the sale is sent; from then on the screen only waits for the gateway. */
	private boolean saleSent = false;

	private TextView statusText = null;
	private ImageButton swipeButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The sale screen shares the EMI sale's layout: its top bar, swipe and card details parts.
		setContentView(R.layout.ms_emi_creditsale_view);

		amount = extra("amount");
		mobileNumber = extra("mobileNumber");
		receipt = extra("reciept");
		notes = extra("notes");
		signatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);
		emiSale = getIntent().getBooleanExtra("isEmiSale", false);
		cardFirstSixDigit = extra("cardFirstSixDigit");
		emiPeriod = extra("emiperiod");
		emiBankCode = extra("emibankcode");
		// A missing title falls back to the same text MSAARHandlerActivity sends.
		title = getIntent().getStringExtra("title") == null ? "card sale" : getIntent().getStringExtra("title");

		((TextView) findViewById(R.id.topbar_LBL_heading)).setText(title);
		((TextView) findViewById(R.id.creditsale_totalamountview_LBL_totalamount)).setText(amount);
		// No tenure choice here: an EMI sale's period and bank come in the extras.
		findViewById(R.id.creditsale_RLT_tenurelayout).setVisibility(View.GONE);
		findViewById(R.id.creditsale_RLT_swipelayout).setVisibility(View.VISIBLE);
		View cancel = findViewById(R.id.topbar_LNR_topbar_cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSale();
			}
		});
		statusText = (TextView) findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);
		swipeButton = (ImageButton) findViewById(R.id.creditsale_swiperview_BTN_swipe);
		swipeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatus(getString(R.string.connecting));
				// After an error the swipe button starts the card check again without waiting for
				// a new connection event.
				performAction(PendingAction.CHECKCARD);
			}
		});
		showStatus(getString(R.string.connecting));

		// The reader connects by itself once the device service is bound (CardSaleActivity binds
		// it one second after onStart); the card check starts when it reports CONNECTED.
		autoConnect = true;
		promptOnSwipe = false;
	}

	private String extra(String name) {
		String value = getIntent().getStringExtra(name);
		return value == null ? "" : value;
	}

	@Override
	public void onConnectionChanged(WisePadConnection state) {
		// Once the sale is sent, reader events no longer change the screen, start a card check or
		// re-enable the swipe button.
		if (saleSent) {
			return;
		}
		if (state == WisePadConnection.WisePadConnection_CONNECTED) {
			showStatus(getString(R.string.device_connected));
			// Every CONNECTED event before the sale starts a card check, including after a
			// reconnection.
			startCardCheck();
		} else if (state == WisePadConnection.WisePadConnection_CONNECTING) {
			showStatus(getString(R.string.connecting_device));
		} else if (state == WisePadConnection.WisePadConnection_DEVICE_DETECTED) {
			showStatus(getString(R.string.device_detected));
		} else if (state == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND) {
			showErrorMessage(getString(R.string.device_not_found));
		} else if (state == WisePadConnection.WisePadConnection_NOT_CONNECTED
				|| state == WisePadConnection.WisePadConnection_DIS_CONNECTED) {
			showErrorMessage(getString(R.string.device_disconnected));
		} else if (state == WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED) {
			showErrorMessage(getString(R.string.creditsaleswiperfragment_enable_bluetooth));
		} else if (state == WisePadConnection.WisePadConnection_FAIL_TO_START_BT) {
			showErrorMessage(getString(R.string.fail_to_start_bluetooth_v2));
		} else if (state == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) {
			showErrorMessage(getString(R.string.no_paired_wisePad_found_please_pair_the_wisePad_from_your_phones_bluetooth_settings_and_try_again));
		}
	}

	@Override
	public void showStatus(String message) {
		statusText.setText(message);
	}

	/** Shows the error and lets the person start the card check again with the swipe button. */
	@Override
	public void showErrorMessage(String message) {
		statusText.setText(message);
		if (!saleSent) {
			swipeButton.setEnabled(true);
			swipeButton.setBackgroundResource(R.drawable.ms_button_next_active);
		}
	}

	@Override
	public void onWaitingForCard() {
		// Disabled while the reader waits, so a tap cannot start a second card check;
		// showErrorMessage enables it again.
		swipeButton.setEnabled(false);
		swipeButton.setBackgroundResource(R.drawable.ms_button_next_inactive);
	}

	@Override
	public void onAmountRequested() {
		// Without a device controller no amount is set.
		if (deviceController != null) {
			// The reader gets the same SdkUtils.removeChar(amount, ',') value that sendSale sends
			// to the gateway, so both amounts agree.
			deviceController.setAmount(SdkUtils.removeChar(amount, ','), MSWisepadDeviceControllerResponseListener.TransactionType.GOODS);
		}
	}

	@Override
	public void onCardAccepted() {
		// Guards against a second acceptance, for example a PIN entered after the card was already
		// accepted, sending the sale twice.
		if (saleSent) {
			return;
		}
		// An EMI plan was chosen for one card (its first six digits): another card's transaction is
		// ended unsent, and the swipe button reads the next card.
		String cardNo = cardData.getCreditCardNo() == null ? "" : cardData.getCreditCardNo();
		if (emiSale && !cardNo.startsWith(cardFirstSixDigit)) {
			// saleSent stays false, so showErrorMessage enables the swipe button again.
			cancelOnlineProcess();
			showErrorMessage("invalid card");
			return;
		}
		sendSale();
	}

	/** A mag-stripe Amex card's PIN came from the on-screen dialog: the sale goes ahead. */
	@Override
	public void onPinEntered() {
		onCardAccepted();
	}

	private void sendSale() {
		// Set before the gateway call so that cancel, back and reader events are already blocked
		// while the request runs.
		saleSent = true;
		showCardDetails();

		MSWisepadController controller = MSWisepadController.getSharedMSWisepadController(this,
				PreferenceStore.getGatewayEnvironment(), PreferenceStore.getNetworkSource(), null);
		String saleAmount = SdkUtils.removeChar(amount, ',');
		if (emiSale) {
			controller.processEMISaleOnline(PreferenceStore.getReferenceId(), PreferenceStore.getSessionToken(),
					saleAmount, "0.00", mobileNumber, receipt, "", notes, false, false, "", emiPeriod, emiBankCode,
					"", "", "", "", "", "", "", "", "", "", "", "", new SaleListener());
		} else {
			controller.processCardSaleOnline(PreferenceStore.getReferenceId(), PreferenceStore.getSessionToken(),
					saleAmount, "0.00", mobileNumber, receipt, "", notes, false, false, "", 0.0, 0.0,
					"", "", "", "", "", "", "", "", "", "", "", "", new SaleListener());
		}
	}

	private void showCardDetails() {
		findViewById(R.id.creditsale_RLT_swipelayout).setVisibility(View.GONE);
		findViewById(R.id.creditsale_RLT_carddetails).setVisibility(View.VISIBLE);
		String holder = cardData.getCardHolderName() == null ? "" : cardData.getCardHolderName();
		((TextView) findViewById(R.id.creditsale_details_LBL_swipe_amtmsg)).setText(amount);
		((TextView) findViewById(R.id.creditsale_details_LBL_CardHolderName)).setText(holder.toLowerCase());
		((TextView) findViewById(R.id.creditsale_details_LBL_CardNo)).setText("**** " + cardData.getLast4Digits());
		((TextView) findViewById(R.id.creditsale_details_LBL_ExpiryDate)).setText("xx/xx");
		((CustomProgressSDKAnimView) findViewById(R.id.creditsale_details_LNL_progress)).start2();
	}

	/** Returns the gateway's answer to the sale to the caller and closes the screen. */
	class SaleListener implements MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(MSDataStore data) {
			// The cast assumes the gateway answers a sale with CardSaleResponseData.
			CardSaleResponseData sale = (CardSaleResponseData) data;
			Intent result = new Intent();
			if (sale.getResponseStatus()) {
				result.putExtra("status", true);
				result.putExtra("statusMessage", "transaction approved");
				result.putExtra("RRNo", sale.getRRNO());
				result.putExtra("AuthCode", sale.getAuthCode());
				result.putExtra("TVR", sale.getTVR());
				result.putExtra("TSI", sale.getTSI());
				result.putExtra("receiptDetail", sale.getStrReceiptData());
				// The signature screen takes the whole sale.
				if (signatureRequired) {
					// MSAARHandlerActivity reads this back with getSerializableExtra, so
					// CardSaleResponseData has to stay Serializable.
					result.putExtra("cardSaleResponseData", sale);
				}
				// RESULT_OK goes only with status true; MSAARHandlerActivity checks both before
				// the signature.
				setResult(RESULT_OK, result);
			} else {
				result.putExtra("status", false);
				result.putExtra("statusMessage", sale.getResponseFailureReason());
				result.putExtra("errMsg", sale.getResponseFailureReason());
				result.putExtra("errNo", sale.getFO39Tag());
				setResult(RESULT_CANCELED, result);
			}
			finish();
		}
	}

	/** Before the sale is sent the person may leave; after it the answer has to be waited for. */
	private void cancelSale() {
		if (saleSent) {
			// The screen stays open; only the gateway's answer closes it.
			Toast.makeText(this, getString(R.string.processing), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra("status", false);
		result.putExtra("statusMessage", "transaction cancelled");
		result.putExtra("errMsg", "transaction cancelled");
		// errNo "0" marks a cancel made before anything was sent.
		result.putExtra("errNo", "0");
		setResult(RESULT_CANCELED, result);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelSale();
			// Back is always consumed: before the sale it cancels, after it only shows the
			// processing toast.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
