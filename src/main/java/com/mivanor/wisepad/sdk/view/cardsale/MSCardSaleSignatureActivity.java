/*
 * Shows an approved card-sale receipt, collects the cardholder's signature when the sale needs
 * one, uploads the signed receipt through the gateway controller and can print it. onCreate reads
 * the serialized CardSaleResponseData from the launching intent and derives the contactless,
 * signatureRequired and iccCard flags. When printing is supported it also binds a printer or
 * device service, and then populateReceiptView fills the screen and wires the buttons. The submit
 * button sends the receipt with processCardSaleReceipt, and ReceiptResponseListener hands the
 * outcome back to the caller through setResult before finishing. Printing takes one of three
 * routes chosen by device type. The service connections, PrinterStatusListener and
 * DeviceResponseListener share the printPending, printInProgress, pendingAction and dialog2 state,
 * and they print a waiting receipt once the printer reports it is connected.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.simplyprint.SimplyPrintController;
import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialog;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;
import com.mivanor.wisepad.sdk.manager.services.PrinterEventListener;
import com.mivanor.wisepad.sdk.tlv.PrinterReceiptBuilder;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;
import com.mivanor.wisepad.sdk.tlv.SmartPosReceiptBuilder;
import com.mivanor.wisepad.sdk.tlv.WisePosReceiptBuilder;
import com.mivanor.wisepad.sdk.view.SdkBaseActivity;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.Printer2;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Activity started with a "Title" string extra and a "cardSaleResponseData" serializable extra; it
 * reports back to its caller only through the RESULT_OK intent built in ReceiptResponseListener.
 */
public class MSCardSaleSignatureActivity extends SdkBaseActivity {

	/**
	 * Shown while the receipt upload runs; ReceiptResponseListener dismisses it and sets it back
	 * to null when the reply arrives.
	 */
	private ProcessingDialog progressDialog = null;
	/**
	 * Heading for the top bar and the title of every dialog this screen opens; onCreate replaces
	 * it with the "Title" extra.
	 */
	private String title = "";
	private boolean responseStatus = false;
	/**
	 * True when the receipt's trxType equals "CLess", ignoring case; it lets submit go ahead even
	 * when no signature was drawn.
	 */
	private boolean contactless = false;
	private boolean signatureRequired = false;
	/**
	 * Set when the card scheme result is ICC_CARD; it turns on the TLV arrow toggle and the
	 * "please remove the card" text.
	 */
	private boolean iccCard = false;

	private SessionState config = null;
	/**
	 * Starts as an empty ReceiptData, so the print builders still get an object if reading the
	 * extras fails; onCreate normally replaces it with the response's own receipt data.
	 */
	private ReceiptData receiptData = new ReceiptData();
	/**
	 * Byte buffers built for the printer service or the device controller; each print call creates
	 * a new list that holds a single receipt.
	 */
	private ArrayList<byte[]> pendingPrintData;
	/**
	 * Printer2 receipt objects built by printViaSmartPos for the WISEPOS_PLUS device type; each
	 * call replaces the list with one entry.
	 */
	ArrayList<Printer2> printers;
	private MSPrinterService printerService;

	/**
	 * The one status dialog this screen keeps a handle to; dismissDialog closes the old one before
	 * a new one is assigned, so only one is tracked at a time.
	 */
	private Dialog dialog2;
	private ImageView arrowImage;
	private RelativeLayout tlvDataLayout;
	private ImageView positionImage;

	/**
	 * For the back key this returns before super.onKeyDown runs, so the default back handling is
	 * skipped; all other keys go through the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Filled by onPairingResult when several printers are paired; PairedDevicesTask lists the
	 * names in this order, so a chooser position maps straight back to an index here.
	 */
	private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();

	/**
	 * Compared case-insensitively with "backbutton", "onlinesubmit" and "stopbluetooth"; an empty
	 * string means nothing is waiting. WaitForPrinterTask resets it to "" when it ends or is
	 * cancelled.
	 */
	private String pendingAction = "";
	/**
	 * Printer callbacks cancel this task when pendingAction is "backbutton" or "onlinesubmit",
	 * which ends the wait before its full count.
	 */
	private WaitForPrinterTask waitTask = null;

	public boolean isPrinting = false;

	PrintRespCode printRespCode = null;

	private boolean reprintPending = false;
	boolean emvPrint = false;

	/**
	 * Set to true as soon as bindService is called, not when the connection arrives, so the print
	 * methods can see true while printerService or deviceController is still null; they check for
	 * null before sending data.
	 */
	private boolean serviceBound = false;

	/**
	 * True means a print waits for the printer to connect; the connected callbacks in both
	 * listeners read it and reset it to false after printing.
	 */
	private boolean printPending = false;
	/**
	 * Set when a print buffer is built and cleared by every print result, error and connection
	 * change the listeners receive.
	 */
	private boolean printInProgress = false;
	/**
	 * While this is true, showMessageDialog shows nothing.
	 */
	private boolean dialogsSuppressed = false;
	private LinearLayout printActionLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// feature is requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ms_creditsale_singnatureview);

		config = SessionState.getInstance();

		// Binds early only when printer support is on; otherwise serviceBound stays false and the
		// first print attempt does the binding.
		if (PreferenceStore.isPrinterSupport()) {
			bindDeviceService();
		}

		// Gets the shared gateway controller; the GatewayListener passed here ignores every
		// connection event it receives.
		wisepadController = MSWisepadController
				.getSharedMSWisepadController(this,
						PreferenceStore.getGatewayEnvironment(),
						PreferenceStore.getNetworkSource(),
						new GatewayListener());
		enabled = false;
		if (title == null) {
			title = "Card sale";
		}
		arrowImage = (ImageView) findViewById(R.id.creditsale_approved_IMG_arrow);
		tlvDataLayout = (RelativeLayout) findViewById(R.id.creditsale_approved_REL_tlv_data);
		// Any exception while reading the extras is swallowed, and the flags keep their defaults
		// (all false, and printPending follows signatureRequired below).
		try {
			title = getIntent().getStringExtra("Title");
			responseData = (CardSaleResponseData) getIntent()
					.getSerializableExtra("cardSaleResponseData");
			// A trxType of "CLess", in any letter case, marks a contactless sale, which later lets
			// submit skip the drawn-signature check.
			if (responseData.getReceiptData().trxType.equalsIgnoreCase("CLess")) {
				contactless = true;
			}
			signatureRequired = responseData.isSignatureRequired();
			responseStatus = responseData.getResponseStatus();
			if (responseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
				iccCard = true;
				arrowImage.setVisibility(View.VISIBLE);
				// Tapping the arrow toggles the TLV panel: the first tap shows it with an up
				// arrow, the second hides it with a down arrow, tracked by tlvExpanded.
				arrowImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!tlvExpanded) {
							tlvExpanded = true;
							tlvDataLayout.setVisibility(View.VISIBLE);
							arrowImage.setImageResource(R.drawable.ms_arrow_up);
						} else {
							tlvExpanded = false;
							tlvDataLayout.setVisibility(View.GONE);
							arrowImage
									.setImageResource(R.drawable.ms_arrow_down);
						}
					}
				});
			}
			// The response's receipt data object replaces the default one, and the certificate is
			// then copied onto it so the print builders see it.
			receiptData = responseData.getReceiptData();
			receiptData.certif = responseData.getCertif();
			// For a magnetic-stripe card with the MAG_AMEXCARD scheme result, the receipt's
			// PIN-verified field is forced to the string "false".
			if (responseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_AMEXCARD) {
				receiptData.isPinVarifed = "false";
			}

		} catch (Exception e) {

		}
		// With no signature to draw, printPending starts true, so a printer that connects prints
		// the receipt without waiting for a tap on the print action.
		if (!signatureRequired) {
			printPending = true;
		} else {
			printPending = false;
		}
		// Has to run after the extras are read, because it reads responseData and the iccCard and
		// signatureRequired flags.
		populateReceiptView();
	}

	private CardSaleReceiptView receiptView = null;
	private CardSaleResponseData responseData = null;

	/**
	 * Display strings built in populateReceiptView; the card number and expiry are masked, and the
	 * amount carries the currency code.
	 */
	String cardNumber = "";
	String expiryDate = "";
	String amountText = "";

	/**
	 * Fills the receipt and detail views from responseData, then wires submit, clear and print
	 * action. It also installs the ReceiptResponseListener that the submit button hands to the
	 * gateway controller.
	 */
	public void populateReceiptView() {
		responseListener = new ReceiptResponseListener();

		receiptView = (CardSaleReceiptView) findViewById(R.id.cardsalereceiptview_CSRV_receipt);
		receiptView.setCardSaleResponseData(responseData,
				PreferenceStore.getCurrencyCode());
		String emvCardExpdate = responseData.getEmvCardExpdate();
		responseData.getExpiryDate();
		String last4Digits = responseData.getLast4Digits();
		String amount = responseData.getTrxAmount();

		if (iccCard) {
			((TextView) findViewById(R.id.creditsale_TXT_removecard))
					.setText(getResources()
							.getString(
									R.string.creditsalesignatureactivity_please_remove_the_card));
			// The trimmed EMV expiry is split by its length: "27/09" (5 characters) gives yy "27"
			// and mm "09", "2709" (4 characters) gives the same, and any other length leaves both
			// as "xx".
			emvCardExpdate = emvCardExpdate.trim();
			String str = emvCardExpdate;
			String mm = "xx";
			String yy = "xx";
			if (str.length() == 5) {
				mm = str.substring(3, 5);
				yy = str.substring(0, 2);
			} else if (str.length() == 4) {
				mm = str.substring(2, 4);
				yy = str.substring(0, 2);
			}

			// Only the last four digits are shown, e.g. last4Digits "1234" gives "xxxx xxxx xxxx
			// 1234".
			cardNumber = "xxxx xxxx xxxx " + last4Digits;
			// the expiry date is always masked
			expiryDate = "xx/xx";
			// The amount is prefixed with the static SessionState currency code and a space before
			// the formatted amount.
			amountText = SessionState.currencyCode + " "
					+ SdkUtils.formatAmount(amount);
		} else {
			((TextView) findViewById(R.id.creditsale_TXT_removecard))
					.setText(getResources()
							.getString(
									R.string.creditsalesignatureactivity_card_swiped_successfully));
			cardNumber = "xxxx xxxx xxxx " + last4Digits;
			expiryDate = "xx/xx";
			amountText = SessionState.currencyCode + " "
					+ SdkUtils.formatAmount(amount);
		}

		((LinearLayout) findViewById(R.id.topbar_LNR_topbar_menu))
				.setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.topbar_IMG_cancel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {}
				});
		((TextView) findViewById(R.id.topbar_LBL_heading)).setText(title);
		((TextView) findViewById(R.id.topbar_LBL_heading))
				.setTypeface(config.fontMedium);
		((RelativeLayout) findViewById(R.id.top_bar_REL_content))
				.setBackgroundColor(getResources().getColor(R.color.green));

		((TextView) findViewById(R.id.creditsale_approved_TXT_apprcode))
				.setText(responseData.getAuthCode());
		((TextView) findViewById(R.id.creditsale_approved_TXT_rrefcode))
				.setText(responseData.getRRNO());
		((TextView) findViewById(R.id.creditsale_approved_TXT_cardnum))
				.setText(cardNumber);
		((TextView) findViewById(R.id.creditsale_approved_TXT_expdate))
				.setText(expiryDate);
		((TextView) findViewById(R.id.creditsale_approved_TXT_amt))
				.setText(amountText);

		// The sale date is converted between the two patterns given to reformatDate, and the same
		// text fills both the date label and its dummy label.
		String date = responseData.getDate();

		date = SdkUtils.reformatDate(date, "dd/MM/yy, hh:mm a",
				"dd-MMM-yyyy hh:mma");

		((TextView) findViewById(R.id.creditsale_approved_TXT_date))
				.setText(date);
		((TextView) findViewById(R.id.creditsale_approved_TXT_date_dummy))
				.setText(date);

		((TextView) findViewById(R.id.creditsale_approved_TXT_appname))
				.setText(responseData.getApplicationName().toLowerCase());
		((TextView) findViewById(R.id.creditsale_approved_TXT_appid))
				.setText(responseData.getAppIdentifier());
		((TextView) findViewById(R.id.creditsale_approved_TXT_tvr))
				.setText(responseData.getTVR());
		((TextView) findViewById(R.id.creditsale_approved_TXT_tsi))
				.setText(responseData.getTSI());

		// The card-type string is matched, ignoring case, against a fixed set of scheme names,
		// some of which have several spellings; a name that matches none leaves the layout's
		// default image.
		ImageView cardType = (ImageView) findViewById(R.id.creditsale_IMG_card_type);
		String cardName = responseData.getCardType();
		if (cardName.equalsIgnoreCase("RUPAYDMS")
				|| cardName.equalsIgnoreCase("RUPAY")
				|| cardName.equalsIgnoreCase("RUPAYSMS")) {
			cardType.setImageResource(R.drawable.ms_alerts_rupay);
		} else if (cardName.equalsIgnoreCase("MASTERCARD")
				|| cardName.equalsIgnoreCase("MASTER")) {
			cardType.setImageResource(R.drawable.ms_alerts_mastercard);
		} else if (cardName.equalsIgnoreCase("VISA")) {
			cardType.setImageResource(R.drawable.ms_alerts_visa);
		} else if (cardName.equalsIgnoreCase("MAESTRO")) {
			cardType.setImageResource(R.drawable.ms_alerts_maestro);
		} else if (cardName.equalsIgnoreCase("AMEX")) {
			cardType.setImageResource(R.drawable.ms_alerts_amex);
		}
		// Submit is blocked only when a signature is required, none is drawn and the sale is not
		// contactless; in every other case the receipt and signature view go to
		// processCardSaleReceipt.
		submitButton = (ImageButton) findViewById(R.id.creditsale_BTN_submitsignature);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signatureRequired && !receiptView.isSignatureDrawn()
						&& !contactless) {
					SdkUtils.showInfoDialog(
							MSCardSaleSignatureActivity.this,
							title,
							getString(R.string.creditsalesignatureactivity_please_sign_the_receipt_to_proceed));
				} else {
					paused = true;
					wisepadController.processCardSaleReceipt(
							PreferenceStore.getReferenceId(),
							PreferenceStore.getSessionToken(), responseData,
							receiptView, responseListener);
					// The progress dialog is created after the upload call and is closed by
					// ReceiptResponseListener when the reply comes back.
					progressDialog = new ProcessingDialog(
							MSCardSaleSignatureActivity.this);
					progressDialog.show();
				}
			}
		});
		ImageButton clearButton = (ImageButton) findViewById(R.id.creditsale_BTN_clear);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				receiptView.clearSignature();
			}
		});
		// Without a required signature there is nothing to clear, so the clear button is hidden.
		if (!signatureRequired) {
			clearButton.setVisibility(View.GONE);
		}

		// Route chosen for every print: WISEPOS_NEO prints through the device controller,
		// WISEPOS_PLUS through the smart POS builder, and any other type through the printer
		// service.
		printActionLayout = (LinearLayout) findViewById(R.id.creditsale_LIN_print_action);
		printActionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The only case that does not print is print-signature on, signature required and
				// none drawn; that case shows the sign-first dialog instead.
				if (PreferenceStore.isPrintSignature()) {
					if (signatureRequired) {
						if (receiptView.isSignatureDrawn()) {
							if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
								printViaDeviceController();
							} else if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
								printViaSmartPos(receiptView);
							} else {
								printViaPrinterService();
							}
						} else {
							// Any open status dialog is closed first so that dialog2 does not lose
							// track of a dialog still on screen.
							dismissDialog();
							SdkUtils.showInfoDialog(MSCardSaleSignatureActivity.this, title, getString(R.string.creditsalesignatureactivity_please_sign_the_receipt_to_proceed));
						}
					} else {
						if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
							printViaDeviceController();
						} else if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
							printViaSmartPos(receiptView);
						} else {
							printViaPrinterService();
						}
					}
				} else {
					if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
						printViaDeviceController();
					} else if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
						printViaSmartPos(receiptView);
					} else {
						printViaPrinterService();
					}
				}
			}
		});

		// The print action starts hidden and disabled unless the print-signature preference is on
		// and a signature is required; the printer connection callbacks show and enable it again
		// later.
		if (!PreferenceStore.isPrintSignature() || !signatureRequired) {
			printActionLayout.setEnabled(false);
			printActionLayout.setVisibility(View.GONE);
		}

		positionImage = (ImageView) findViewById(R.id.topbar_IMG_position2);
		positionImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Casts the binder to the printer service's binder and installs PrinterStatusListener; any
	 * exception is swallowed, which leaves printerService null so the print paths skip sending.
	 */
	private ServiceConnection printerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			try {
				MSPrinterService.PrinterBinder binder = (MSPrinterService.PrinterBinder) rawBinder;
				printerService = binder.getService();
				printerService.setListener(new PrinterStatusListener());
			} catch (Exception e) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes printViaPrinterService and printViaSmartPos build
			// receipts without sending them until the service connects again.
			printerService = null;
		}
	};

	public MSWisepadDeviceController deviceController = null;
	/**
	 * Once bound, initialises the device controller with a DeviceResponseListener, which delivers
	 * the connection, error and print results this screen acts on.
	 */
	private ServiceConnection deviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			try {
				MSWisepadDeviceController.LocalBinder binder = (MSWisepadDeviceController.LocalBinder) rawBinder;
				deviceController = binder.getService();
				if (deviceController != null) {
					deviceController.initMswipeWisepadDeviceController(new DeviceResponseListener(), true, false, false, false, null);
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			deviceController = null;
		}
	};

	/**
	 * Picks the service by device type: WISEPOS_NEO binds MSWisepadDeviceController with
	 * deviceConnection, any other type binds MSPrinterService with printerConnection.
	 * BIND_AUTO_CREATE starts the service if it is not running.
	 */
	void bindDeviceService() {

		if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
			Intent intent = new Intent(this, MSWisepadDeviceController.class);
			bindService(intent, deviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			Intent intent = new Intent(this, MSPrinterService.class);
			bindService(intent, printerConnection, Context.BIND_AUTO_CREATE);
		}
		// Set whatever bindService returns, so it means a bind was requested, not that a
		// connection exists.
		serviceBound = true;
	}

	/**
	 * Unbinding has to use the same ServiceConnection that was bound. The device type is read
	 * again here, so it has to match the type used in bindDeviceService.
	 */
	void unbindDeviceService() {
		if (serviceBound) {
			if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
				unbindService(deviceConnection);
			} else {
				unbindService(printerConnection);
			}
			// Clearing the flag makes the next print call bind again, for example after onStop has
			// unbound while the screen was in the background.
			serviceBound = false;
		}
	}

	/**
	 * Exceptions from dismiss, such as a window that is already gone, are swallowed; in that case
	 * the line that nulls the field does not run and dialog2 keeps its old value.
	 */
	private void dismissDialog() {
		try {
			if (dialog2 != null) {
				dialog2.dismiss();
			}
			dialog2 = null;
		} catch (Exception e) {

		}
	}

	private ImageButton submitButton = null;
	private boolean tlvExpanded = false;
	private GatewayListener gatewayListener = null;
	private ReceiptResponseListener responseListener = null;
	private MSWisepadController wisepadController = null;

	/**
	 * Gateway connection events need no action on this screen, so all three callbacks are empty.
	 */
	private class GatewayListener implements MSGatewayConnectionListener {
		@Override
		public void Connected(String responseString) {

		}

		@Override
		public void Connecting(String responseString) {

		}

		@Override
		public void disConnect(String responseString) {

		}
	}

	/**
	 * Receives the reply to processCardSaleReceipt and casts it to CardSaleReceiptResponseData;
	 * the message shown is the success message or the failure reason, depending on the response
	 * status.
	 */
	private class ReceiptResponseListener implements MSWisepadControllerResponseListener {
		@Override
		public void onReponseData(MSDataStore dataStore) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			final CardSaleReceiptResponseData response = (CardSaleReceiptResponseData) dataStore;
			boolean status = response.getResponseStatus();
			String message = "";
			if (status) {
				message = response.getResponseSuccessMessage();
			} else {
				message = response.getResponseFailureReason();
			}
			final boolean success = status;
			// The dialog's OK button finishes the screen, so the activity stays open until the
			// user acknowledges the upload result.
			final Dialog dialog = SdkUtils.createDialog(MSCardSaleSignatureActivity.this, title, message, SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
			Button btnOk = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
			btnOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent();
					// "status" is always true here; the real upload outcome travels in
					// "signatureUpdateStatus", so callers have to read that extra to tell success
					// from failure.
					intent.putExtra("status", true);
					intent.putExtra("statusMessage",response.getResponseSuccessMessage());
					intent.putExtra("errMsg",response.getResponseFailureReason());
					intent.putExtra("signatureUpdateStatus", success);
					// These identifiers come from the original sale response held by the activity,
					// not from the receipt-upload response.
					intent.putExtra("RRNo", responseData.getRRNO());
					intent.putExtra("AuthCode", responseData.getAuthCode());
					intent.putExtra("TVR", responseData.getTVR());
					intent.putExtra("TSI", responseData.getTSI());
					intent.putExtra("receiptDetail", responseData.getStrReceiptData());
					setResult(RESULT_OK, intent);
					closeScreen();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Waits in one-second sleeps, up to 15 cycles (about 15 seconds) or 6 when pendingAction is
	 * "stopbluetooth", and stops early when cancelled. Both normal completion and cancellation
	 * then act on pendingAction and clear it.
	 */
	class WaitForPrinterTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return runWaitLoop(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleWaitResult(result);
		}

		/**
		 * On cancellation, "backbutton" and "onlinesubmit" need no further step, while
		 * "stopbluetooth" finishes the activity; pendingAction is then cleared in every case.
		 */
		@Override
		protected void onCancelled() {
			if (pendingAction.equalsIgnoreCase("backbutton")
					|| pendingAction.equalsIgnoreCase("onlinesubmit")) {
			} else if (pendingAction.equalsIgnoreCase("stopbluetooth")) {
				try {
					super.notify();
				} catch (Exception e) {

				}
				finish();
			}
			pendingAction = "";
		}

		protected Void runWaitLoop(Void... params) {
			// The cycle count is in seconds: 15 by default, 6 for "stopbluetooth", so the wait
			// lasts at most about 15 or 6 seconds.
			int cycles = 15;
			if (pendingAction.equalsIgnoreCase("stopbluetooth")) {
				cycles = 6;
			}
			int counter = 0;
			// Cancellation is checked once per cycle. cancel(true) interrupts the sleeping thread,
			// the InterruptedException is caught, and the next check sees isCancelled and leaves
			// the loop.
			while (!this.isCancelled() & counter < cycles) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
				++counter;
			}
			return null;
		}

		/**
		 * Runs on the UI thread when the wait ran its full count: "stopbluetooth" finishes the
		 * activity, the other two actions do nothing, and pendingAction is cleared.
		 */
		protected void handleWaitResult(Void result) {
			if (pendingAction.equalsIgnoreCase("backbutton")
					|| pendingAction.equalsIgnoreCase("onlinesubmit")) {
			} else if (pendingAction.equalsIgnoreCase("stopbluetooth")) {
				finish();
			}
			pendingAction = "";
		}
	}

	/**
	 * Adapter over two parallel lists: titles holds the device names and selectionStates holds
	 * "yes" or "no" for each row. A state of "no" shows the inactive radio image, and any other
	 * value shows the active one.
	 */
	public class DeviceListAdapter extends BaseAdapter {

		ArrayList<String> titles = null;
		ArrayList<String> selectionStates = null;
		Context context;

		public DeviceListAdapter(Context context, ArrayList<String> titles,
								 ArrayList<String> selectionStates) {
			this.titles = titles;
			this.selectionStates = selectionStates;
			this.context = context;
		}

		@Override
		public int getCount() {
			// The count comes from titles, so selectionStates must have at least as many entries,
			// or getView fails on the index.
			return this.titles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {

			// A recycled row view is reused, so inflation happens only for the first rows created.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.ms_appcustomlstitem, null);
			}

			TextView titleText = (TextView) convertView
					.findViewById(R.id.appcustomlistitem_TXT_title);
			// A null title leaves whatever text the recycled row already showed.
			if (titles.get(position) != null) {
				titleText.setText(titles.get(position));
			}

			ImageView radioButton = (ImageView) convertView
					.findViewById(R.id.appcustomlistitem_IMG_radiobutton);
			if (selectionStates.get(position).equalsIgnoreCase("no")) {
				radioButton
						.setBackgroundResource(R.drawable.ms_radio_button_inactive);

			} else {
				radioButton
						.setBackgroundResource(R.drawable.ms_radio_button_active);
			}

			return convertView;
		}
	}

	/**
	 * The background step does no work and returns an empty string; the real work is the chooser
	 * dialog built on the UI thread in onPostExecute.
	 */
	private class PairedDevicesTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(String response) {
			showDeviceChooser(response);
		}

		protected String runInBackground(String... params) {
			String response = "";
			return response;
		}

		protected void showDeviceChooser(String response) {
			final Dialog dialog = SdkUtils
					.createAppDialog(
							MSCardSaleSignatureActivity.this,
							getResources()
									.getString(
											R.string.creditsalesignatureactivity_paired_devices),
							getString(R.string.done), "");
			// The names are taken from pairedDevices in order, so a row's position is also its
			// index in pairedDevices.
			final ArrayList<String> list = new ArrayList<String>();
			for (int counter = 0; counter < MSCardSaleSignatureActivity.this.pairedDevices
					.size(); ++counter) {
				BluetoothDevice device = MSCardSaleSignatureActivity.this.pairedDevices
						.get(counter);
				String deviceName = device.getName();
				list.add(deviceName);
			}
			ListView appListView = (ListView) dialog
					.findViewById(R.id.application_customdlg_LST_applications);
			// The first device starts selected, e.g. three paired printers give the states "yes",
			// "no", "no".
			final ArrayList<String> selectionStates = new ArrayList<String>();
			for (int i = 0; i < list.size(); ++i) {
				if (i == 0) {
					selectionStates.add("yes");
				} else {
					selectionStates.add("no");
				}
			}
			final DeviceListAdapter adapter = new DeviceListAdapter(
					MSCardSaleSignatureActivity.this, list, selectionStates);
			appListView.setAdapter(adapter);

			appListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listAdapter, View view,
										int position, long id) {
					for (int i = 0; i < list.size(); ++i) {
						if (i == position) {
							selectionStates.add(position, "yes");
						} else {
							selectionStates.add(i, "no");
						}
					}
					adapter.notifyDataSetChanged();
				}
			});

			RelativeLayout yesLayout = (RelativeLayout) dialog
					.findViewById(R.id.application_customdlg_RLT_yes);
			// Done connects the first device whose state is "yes", or index 0 if none is found.
			// The print action stays disabled until a printer callback enables it again.
			yesLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int selectedIndex = 0;
					for (int i = 0; i < selectionStates.size(); ++i) {
						if (selectionStates.get(i).equalsIgnoreCase("yes")) {
							selectedIndex = i;
							break;
						}
					}

					printActionLayout.setEnabled(false);
					if (printerService != null) {
						printerService
								.connectDevice(MSCardSaleSignatureActivity.this.pairedDevices
										.get(selectedIndex));
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * With the service bound, builds one receipt buffer and sends it at once if printerService is
	 * already connected. When not bound, it marks the print as pending and binds, so the CONNECTED
	 * callback prints instead.
	 */
	public void printViaPrinterService() {
		if (serviceBound) {
			String EMIpayment = "";
			try {
				EMIpayment = receiptData.noOfEmi;
			} catch (Exception e) {

			}
			PrinterReceiptBuilder builder = new PrinterReceiptBuilder(this);
			// A non-empty noOfEmi selects the EMI layout, e.g. "3" prints an EMI receipt and ""
			// prints a plain card receipt.
			if (EMIpayment.length() > 0) {
				printInProgress = true;
				pendingPrintData = new ArrayList<byte[]>();
				pendingPrintData.add(builder.buildReceipt(receiptData,
						receiptView.getSignature(),
						PreferenceStore.isPrintSignature(),
						PrinterReceiptBuilder.ReceiptType.EMI));
			} else {
				printInProgress = true;
				pendingPrintData = new ArrayList<byte[]>();
				pendingPrintData.add(builder.buildReceipt(receiptData,
						receiptView.getSignature(),
						PreferenceStore.isPrintSignature(),
						PrinterReceiptBuilder.ReceiptType.CARD));
			}
			// printPending is left true even when the data is sent right away; only the connected
			// callbacks reset it.
			printPending = true;
			if (pendingPrintData.size() > 0 && printerService != null) {
				printerService.printData(pendingPrintData.get(0));
			}
		} else {
			printPending = true;
			bindDeviceService();
		}
	}

	/**
	 * Same flow as printViaPrinterService but with WisePosReceiptBuilder; EMI sales use
	 * buildReceiptWithEmi, and the whole buffer list goes to deviceController.print.
	 */
	public void printViaDeviceController() {

		if (serviceBound) {
			String EMIpayment = "";

			try {
				EMIpayment = receiptData.noOfEmi;
			} catch (Exception e) {

			}
			WisePosReceiptBuilder builder = new WisePosReceiptBuilder(this);
			if (EMIpayment.length() > 0) {
				printInProgress = true;
				pendingPrintData = new ArrayList<byte[]>();
				pendingPrintData.add(builder.buildReceiptWithEmi(receiptData,
						receiptView.getSignature(),
						PreferenceStore.isPrintSignature(),
						WisePosReceiptBuilder.ReceiptType.EMI, false));
			} else {
				printInProgress = true;
				pendingPrintData = new ArrayList<byte[]>();
				pendingPrintData.add(builder.buildReceipt(receiptData,
						receiptView.getSignature(),
						PreferenceStore.isPrintSignature(),
						WisePosReceiptBuilder.ReceiptType.CARD, false));
			}
			printPending = true;
			if (pendingPrintData.size() > 0 && deviceController != null) {
				deviceController.print(pendingPrintData);
			}
		} else {
			printPending = true;
			bindDeviceService();
		}
	}

	/**
	 * Builds Printer2 receipt objects with SmartPosReceiptBuilder and sends the first one through
	 * printerService. When the service is not bound, this method does nothing, and neither sets
	 * printPending nor binds.
	 */
	public void printViaSmartPos(CardSaleReceiptView views) {
		if (serviceBound) {
			String EMIpayment = "";

			try {
				EMIpayment = receiptData.noOfEmi;
			} catch (Exception e) {

			}
			SmartPosReceiptBuilder builder = new SmartPosReceiptBuilder(this);
			if (EMIpayment.length() > 0) {
				printers = new ArrayList<Printer2>();
				printers.add(builder.buildReceipt(receiptData,
						views.getSignature(),
						PreferenceStore.isPrintSignature(),
						SmartPosReceiptBuilder.ReceiptType.EMI, emvPrint));
			} else {
				printers = new ArrayList<Printer2>();
				printers.add(builder.buildReceipt(receiptData,
						views.getSignature(),
						PreferenceStore.isPrintSignature(),
						SmartPosReceiptBuilder.ReceiptType.CARD, emvPrint));
			}
			if (!serviceBound) {
				bindDeviceService();
			}
			printPending = true;
			// Sends only when printerService is connected; otherwise the built receipt stays in
			// printers and printPending stays true.
			if (printers.size() > 0 && printerService != null) {
				printerService.printData(printers.get(0));
			}
		}
	}

	/**
	 * Listener for the device controller; only the connection, error and print-result callbacks
	 * act, and every other callback is empty.
	 */
	private class DeviceResponseListener implements
			MSWisepadDeviceControllerResponseListener {

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> info) {

		}

		@Override
		public void onReturnFunctionKeyResult(FunctionKeyResult result) {

		}

		@Override
		public void onRequestDisplayWispadStatusInfo(
				DisplayText displayWispadStatusInfo) {

		}

		@Override
		public void onRequestWisePadCheckCardProcess(
				CheckCardProcess checkCardProcess, ArrayList<String> msgArray) {

		}

		@Override
		public void onReturnWisePadOfflineCardTransactionResults(
				CheckCardProcessResults checkCardProcessResults,
				Hashtable<String, Object> cardInfo) {

		}

		@Override
		public void onReturnNfcDataExchangeResult(boolean success,
												  Hashtable<String, String> decodeData) {

		}

		@Override
		public void onReturnNfcDetectCardResult(
				NfcDetectCardResult nfcDetectCardResult,
				Hashtable<String, Object> decodeData) {

		}

		/**
		 * Maps the connection state to an action: CONNECTED prints, NOT_CONNECTED and
		 * DIS_CONNECTED show a message, and CONNECTING does nothing.
		 */
		@Override
		public void onReturnWisepadConnection(WisePadConnection enumWispad,
											  BluetoothDevice device) {

			String message = "";
			if (enumWispad == WisePadConnection.WisePadConnection_CONNECTING) {
			} else if (enumWispad == WisePadConnection.WisePadConnection_CONNECTED) {
				// On connect, the print action is shown and enabled again, and a waiting back or
				// submit action stops waiting.
				printInProgress = false;
				printActionLayout.setVisibility(View.VISIBLE);
				printActionLayout.setEnabled(true);
				if (pendingAction.equalsIgnoreCase("backbutton")
						|| pendingAction.equalsIgnoreCase("onlinesubmit")) {
					if (waitTask != null
							&& waitTask.getStatus() != AsyncTask.Status.FINISHED) {
						waitTask.cancel(true);
					}
				}
				// Printing runs on a new thread, so building the receipt and sending it to the
				// printer happen off the callback's thread.
				new Thread() {
					public void run() {
						try {
							// With print-signature on, a connect prints only if a print is
							// pending; with it off, every connect prints the receipt and then
							// clears printPending.
							if (PreferenceStore.isPrintSignature()) {
								if (printPending) {
									if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
										printViaDeviceController();
									} else if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
										printViaSmartPos(receiptView);
									} else {
										printViaPrinterService();
									}
									printPending = false;
								}
							} else {
								if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
									printViaDeviceController();
								} else if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
									printViaSmartPos(receiptView);
								} else {
									printViaPrinterService();
								}
								printPending = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				message = "";
			} else if (enumWispad == WisePadConnection.WisePadConnection_NOT_CONNECTED) {
				message = getString(R.string.device_not_connected);
			} else if (enumWispad == WisePadConnection.WisePadConnection_DIS_CONNECTED) {
				message = getString(R.string.device_disconnected);
			}
			// Only the NOT_CONNECTED and DIS_CONNECTED states leave a non-empty message, so only
			// they open a dialog.
			if (message.length() > 0) {
				showMessageDialog(message);
			}
		}

		@Override
		public void onReturnWispadNetwrokSettingInfo(
				WispadNetwrokSetting wispadNetwrokSetting, boolean success,
				Hashtable<String, Object> networksetting) {

		}

		/**
		 * Any device error ends the print in progress and stops a "backbutton" or "onlinesubmit"
		 * wait.
		 */
		@Override
		public void onError(Error err, String msg) {
			printInProgress = false;
			if (pendingAction.equalsIgnoreCase("backbutton")
					|| pendingAction.equalsIgnoreCase("onlinesubmit")) {
				if (waitTask != null
						&& waitTask.getStatus() != AsyncTask.Status.FINISHED) {
					waitTask.cancel(true);
				}
			}
		}

		/**
		 * Ends the print in progress, stops a waiting back or submit action, and shows the mapped
		 * message. PRINT_PRINTER_ERROR reuses the "command not available" text, and unmapped
		 * results show no dialog.
		 */
		@Override
		public void onPrintResult(PrintResult result) {
			printInProgress = false;
			if (pendingAction.equalsIgnoreCase("backbutton")
					|| pendingAction.equalsIgnoreCase("onlinesubmit")) {
				if (waitTask != null
						&& waitTask.getStatus() != AsyncTask.Status.FINISHED) {
					waitTask.cancel(true);
				}
			}

			String message = "";

			if (result == PrintResult.PRINT_SUCCESS) {
				message = getString(R.string.printer_command_success);
			} else if (result == PrintResult.PRINT_NO_PAPER_OR_COVER_OPENED) {
				message = getString(R.string.no_paper);
			} else if (result == PrintResult.PRINT_WRONG_PRINTER_COMMAND) {
				message = getString(R.string.printer_command_not_available);
			} else if (result == PrintResult.PRINT_OVERHEAT) {
				message = getString(R.string.printer_overheat);
			} else if (result == PrintResult.PRINT_PRINTER_ERROR) {
				message = getString(R.string.printer_command_not_available);
			}
			if (message.length() > 0) {
				showMessageDialog(message);
			}
		}
	}

	/**
	 * Listener installed on MSPrinterService in onServiceConnected; it drives the print action's
	 * visibility, prints pending receipts on connect, and turns printer results and errors into
	 * dialogs.
	 */
	class PrinterStatusListener extends PrinterEventListener {

		@Override
		public void onConnectionStateChanged(
				PrinterConnectionState connectionState) {
			// The base listener is called first, then this screen reacts to the new state.
			super.onConnectionStateChanged(connectionState);
			if (connectionState == PrinterConnectionState.CONNECTED) {
				printInProgress = false;
				printActionLayout.setVisibility(View.VISIBLE);
				printActionLayout.setEnabled(true);
				if (pendingAction.equalsIgnoreCase("backbutton")
						|| pendingAction.equalsIgnoreCase("onlinesubmit")) {
					if (waitTask != null
							&& waitTask.getStatus() != AsyncTask.Status.FINISHED) {
						waitTask.cancel(true);
					}
				}
				// Same print rule as the device listener: with print-signature on, print only if
				// printPending; otherwise print on every connect. It runs on a new thread.
				new Thread() {
					public void run() {
						try {
							if (PreferenceStore.isPrintSignature()) {
								if (printPending) {
									if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
										printViaDeviceController();
									} else if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
										printViaSmartPos(receiptView);
									} else {
										printViaPrinterService();
									}
									printPending = false;
								}
							} else {
								if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO) {
									printViaDeviceController();
								} else if (MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
									printViaSmartPos(receiptView);
								} else {
									printViaPrinterService();
								}
								printPending = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else if (connectionState == PrinterConnectionState.DISCONNECTED) {
				printInProgress = false;
				printActionLayout.setVisibility(View.VISIBLE);
				printActionLayout.setEnabled(true);
				// A disconnect also ends a "stopbluetooth" wait, which then finishes the activity
				// through onCancelled.
				if (pendingAction.equalsIgnoreCase("backbutton")
						|| pendingAction.equalsIgnoreCase("onlinesubmit")
						|| pendingAction.equalsIgnoreCase("stopbluetooth")) {
					if (waitTask != null
							&& waitTask.getStatus() != AsyncTask.Status.FINISHED) {
						waitTask.cancel(true);
					}
				}
			} else if (connectionState == PrinterConnectionState.WAITINGFORCONNECTION) {
				// While waiting for a connection, the print action is enabled again and a single
				// info dialog asks the user to wait or restart the printer; it replaces any
				// earlier dialog.
				printInProgress = false;
				printActionLayout.setVisibility(View.VISIBLE);
				printActionLayout.setEnabled(true);
				dismissDialog();
				dialog2 = SdkUtils
						.createDialog(
								MSCardSaleSignatureActivity.this,
								title,
								getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting),
								SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
				RelativeLayout yesLayout = (RelativeLayout) dialog2
						.findViewById(R.id.customdlg_sdk_RLT_yes);
				yesLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog2.dismiss();
					}
				});
				dialog2.show();
			}
		}

		/**
		 * Every pairing result first ends the print in progress and shows the print action; each
		 * branch then either shows a message, starts an action, or both.
		 */
		@Override
		public void onPairingResult(PrinterPairingResult pairingResult,
									ArrayList<BluetoothDevice> list) {
			super.onPairingResult(pairingResult, list);
			printInProgress = false;
			printActionLayout.setVisibility(View.VISIBLE);
			printActionLayout.setEnabled(true);
			String message = "";
			// Bluetooth is off: the system enable-Bluetooth request is launched with request code
			// 0, and no message is set.
			if (pairingResult == PrinterPairingResult.BLUETOOTH_OFF) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				MSCardSaleSignatureActivity.this.startActivityForResult(
						enableBtIntent, 0);
			} else if (pairingResult == PrinterPairingResult.CONNECTING) {
				message = getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting);
			} else if (pairingResult == PrinterPairingResult.NO_PAIRED_DEVICE_FOUND) {
				message = getString(R.string.no_paired_printer_found_please_pair_the_printer_from_your_phones_bluetooth_settings_and_try_again);
			} else if (pairingResult == PrinterPairingResult.MULTIPLE_PAIRED_DEVICE) {
				// Several paired printers: the list is kept for PairedDevicesTask, which shows the
				// chooser, and the print action stays disabled until a device is picked and
				// connected.
				pairedDevices = list;
				PairedDevicesTask task = new PairedDevicesTask();
				task.execute();
				printActionLayout.setEnabled(false);
			} else if (pairingResult == PrinterPairingResult.UNKNOWN) {
				message = getString(R.string.unable_to_connect_to_the_bluetooth_printer);
			} else if (pairingResult == PrinterPairingResult.WISEPAD_SWITCHED_OFF) {
				// The dialog is created with connect and close labels, but the OK button is then
				// relabelled, and tapping it asks printerService to reconnect.
				dismissDialog();
				dialog2 = SdkUtils
						.createCustomDialog(
								MSCardSaleSignatureActivity.this,
								title,
								getString(R.string.printer_not_connected_please_make_sure_that_the_printer_is_switched_on),
								SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO,
								getResources().getString(R.string.connect),
								getResources().getString(R.string.close));
				RelativeLayout yesLayout = (RelativeLayout) dialog2
						.findViewById(R.id.customdlg_sdk_RLT_yes);
				Button okButton = (Button) dialog2
						.findViewById(R.id.customdlg_sdk_BTN_yes);
				okButton.setText(getResources().getString(R.string.ok));
				yesLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog2.dismiss();
						printerService.reconnect();
					}
				});
				dialog2.show();
			} else if (pairingResult == PrinterPairingResult.PRINTING_IN_PROGRESS) {
				// The toast is posted to the main looper, so it runs on the UI thread whichever
				// thread delivered this callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								MSCardSaleSignatureActivity.this,
								getString(R.string.printing_in_process),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			if (message.length() > 0) {
				showMessageDialog(message);
			}
		}

		/**
		 * Ends the print in progress, enables the print action again, and shows a message for the
		 * result; SUCCESS, NO_PAPER, WRONG_CMD and OVERHEAT each have their own text.
		 */
		@Override
		public void onPrintResult(SimplyPrintController.PrinterResult result) {
			printInProgress = false;
			printActionLayout.setVisibility(View.VISIBLE);
			printActionLayout.setEnabled(true);
			String message = "";
			if (result == SimplyPrintController.PrinterResult.SUCCESS) {
				message = getString(R.string.printer_command_success);
			} else if (result == SimplyPrintController.PrinterResult.NO_PAPER) {
				message = getString(R.string.no_paper);
			} else if (result == SimplyPrintController.PrinterResult.WRONG_CMD) {
				message = getString(R.string.wrong_printer_cmd);
			} else if (result == SimplyPrintController.PrinterResult.OVERHEAT) {
				message = getString(R.string.printer_overheat);
			}
			showMessageDialog(message);
		}

		/**
		 * Builds a multi-line text from the device-info keys; Hashtable.get returns null for a
		 * missing key, which is appended as the text "null".
		 */
		@Override
		public void onDeviceInfo(Hashtable<String, String> deviceInfos) {
			String identifiers = deviceInfos.get("productId");
			String firmwareVersion = deviceInfos.get("firmwareVersion");
			String bootloaderVersion = deviceInfos.get("bootloaderVersion");
			String hardwareVersion = deviceInfos.get("hardwareVersion");
			String isUsbConnected = deviceInfos.get("isUsbConnected");
			String isCharging = deviceInfos.get("isCharging");
			String batteryLevel = deviceInfos.get("batteryLevel");

			String productId = "";
			String firmware = "";
			String bootloader = "";
			String hardware = "";
			String usb = "";
			String charge = "";
			String battery = "";
			String info = "";

			productId = getString(R.string.product_id);
			firmware = getString(R.string.firmware_version);
			bootloader = getString(R.string.bootloader_version);
			hardware = getString(R.string.hardware_version);
			usb = getString(R.string.usb);
			charge = getString(R.string.charge);
			battery = getString(R.string.battery_level);

			info += productId + identifiers + "\n";
			info += firmware + firmwareVersion + "\n";
			info += bootloader + bootloaderVersion + "\n";
			info += hardware + hardwareVersion + "\n";
			info += usb + isUsbConnected + "\n";
		}

		@Override
		public void onPrinterReady() {
			printInProgress = false;
		}

		/**
		 * Maps each printer error to its message and shows it inside a try, so a failing dialog
		 * does not stop the print action from being enabled again afterwards.
		 */
		@Override
		public void onError(SimplyPrintController.Error err) {
			printInProgress = false;
			if (pendingAction.equalsIgnoreCase("backbutton")
					|| pendingAction.equalsIgnoreCase("onlinesubmit")) {
				if (waitTask != null
						&& waitTask.getStatus() != AsyncTask.Status.FINISHED) {
					waitTask.cancel(true);
				}
			}
			String message = "";
			// An error with no mapping here keeps an empty message.
			if (err == SimplyPrintController.Error.UNKNOWN) {
				message = getString(R.string.printer_unknown_error);
			} else if (err == SimplyPrintController.Error.CMD_NOT_AVAILABLE) {
				message = getString(R.string.printer_command_not_available);
			} else if (err == SimplyPrintController.Error.TIMEOUT) {
				message = getString(R.string.printer_device_no_response);
			} else if (err == SimplyPrintController.Error.DEVICE_BUSY) {
				message = getString(R.string.device_busy);
			} else if (err == SimplyPrintController.Error.INPUT_OUT_OF_RANGE) {
				message = getString(R.string.printer_out_of_range);
			} else if (err == SimplyPrintController.Error.INPUT_INVALID) {
				message = getString(R.string.printer_input_invalid);
			} else if (err == SimplyPrintController.Error.CRC_ERROR) {
				message = getString(R.string.printer_crc_error);
			} else if (err == SimplyPrintController.Error.FAIL_TO_START_BTV2) {
				message = getString(R.string.printer_fail_to_start_bluetooth);
			} else if (err == SimplyPrintController.Error.COMM_LINK_UNINITIALIZED) {
				message = getString(R.string.printer_comm_link_uninitialized);
			} else if (err == SimplyPrintController.Error.BTV2_ALREADY_STARTED) {
				message = getString(R.string.printer_bluetooth_already_started);
			}
			try {
				showMessageDialog(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
			printActionLayout.setVisibility(View.VISIBLE);
			printActionLayout.setEnabled(true);
		}
	}

	/**
	 * The gateway connection is started before super.onStart and stopped again in onStop, so it is
	 * open only while the screen is started.
	 */
	@Override
	public void onStart() {
		wisepadController.startMSGatewayConnection(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Unbind failures are ignored so that stopping the gateway connection still runs.
		try {
			unbindDeviceService();
		} catch (Exception e) {

		}
		wisepadController.stopMSGatewayConnection();
		super.onStop();
	}

	/**
	 * Builds a one-button dialog with the screen title and the given message; it replaces any
	 * dialog held in dialog2, and the cancel button is hidden. Any exception while building or
	 * showing it is printed and not rethrown.
	 */
	private void showMessageDialog(String message) {
		if (!dialogsSuppressed) {
			try {
				dismissDialog();
				dialog2 = new Dialog(this, R.style.StyleCustomDlg_white);
				dialog2.setContentView(R.layout.ms_customdlg);
				dialog2.setCanceledOnTouchOutside(false);
				dialog2.setCancelable(true);

				SessionState config = SessionState.getInstance();
				TextView textView = (TextView) dialog2
						.findViewById(R.id.customdlg_TXT_title);
				textView.setText(title);
				TextView messageText = ((TextView) dialog2
						.findViewById(R.id.customdlg_TXT_Info));
				messageText.setText(message);

				RelativeLayout okLayout = (RelativeLayout) dialog2
						.findViewById(R.id.customdlg_sdk_RLT_yes);
				RelativeLayout cancelLayout = (RelativeLayout) dialog2
						.findViewById(R.id.customdlg_sdk_RLT_no);

				Button okMessage = (Button) dialog2
						.findViewById(R.id.customdlg_BTN_yes);
				okMessage.setText(getResources().getString(R.string.ok));
				Button cancelMessage = (Button) dialog2
						.findViewById(R.id.customdlg_BTN_no);
				cancelMessage
						.setText(getResources().getString(R.string.cancel));
				cancelLayout.setVisibility(View.GONE);

				okLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog2.dismiss();
					}
				});
				// The dialog window is stretched to the full screen width and wraps its content
				// height.
				Window dialog_window = dialog2.getWindow();
				dialog_window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				dialog2.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finishes the activity; ReceiptResponseListener calls it after setResult, so the result
	 * reaches the caller.
	 */
	public void closeScreen()
	{
		finish();
	}
}
