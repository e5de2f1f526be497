/*
 * Shows the EMI plans the gateway offers for a card prefix and amount, lets the user tick one, and
 * starts the card sale screen with the chosen plan. It may then start the signature screen, and
 * passes the final result back to its own caller. Control runs from onCreate, which reads the
 * intent extras, through setupViews to fetchEmiOptions, which sends the request.
 * EmiResponseListener then fills the list and wires the row and next-button handlers, and
 * onActivityResult relays what the started screens return. selectedIndex is the state shared by
 * the row click handler, the adapter and the next button. Every cancel or failure path finishes
 * with RESULT_CANCELED.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialog;
import com.mivanor.wisepad.sdk.data.EMIData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.util.ArrayList;

public class MSEmiListView extends Activity {
	ListView emiListView = null;
	/**
	 * Set from the tapped row and sent to the card sale screen as emirate, emiamount, emiperiod
	 * and emibankcode.
	 */
	private String emiAmount, emiPeriod, emiRate, emiBankCode;
	ImageButton nextButton = null;
	ProcessingDialog progressDialog;
	LinearLayout cancelLayout = null;
	/**
	 * Read from the intent and passed on unchanged to the card sale screen.
	 */
	private boolean production;

	String cardFirstSixDigit = "";
	String amount = "";
	String mobileNumber = "";
	String receipt = "";
	String notes = "";
	/**
	 * Decides whether a successful card sale goes on to the signature screen before this screen
	 * finishes.
	 */
	private boolean signatureRequired = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ms_emi_options_view);

		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// set background color of top bar view
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar_REL_content);
		topBar.setBackgroundColor(getResources().getColor(
				R.color.topbar_sdk_background));

		TextView topBarTitle = (TextView) findViewById(R.id.topbar_LBL_heading);
		topBarTitle.setText("emi sale");

		// Missing string extras come back null and are forwarded as null; the same keys, including
		// "reciept", are reused when starting the card sale screen.
		this.signatureRequired = this.getIntent().getBooleanExtra(
				"isSignatureRequired", false);

		cardFirstSixDigit = this.getIntent().getStringExtra(
				"cardFirstSixDigit");

		this.amount = this.getIntent().getStringExtra("emiAmount");
		this.mobileNumber = this.getIntent().getStringExtra("mobileNumber");
		this.receipt = this.getIntent().getStringExtra("reciept");
		this.notes = this.getIntent().getStringExtra("notes");
		this.production = this.getIntent().getBooleanExtra("production", false);

		setupViews();
	}

	private void setupViews() {

		emiListView = (ListView) findViewById(R.id.emisale_list_emi_selection);
		nextButton = (ImageButton) findViewById(R.id.emisale_BTN_emi_selection_next);
		cancelLayout = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel);
		// Tapping cancel finishes with RESULT_CANCELED, the canceled message as both status and
		// error text, and errNo 0.
		cancelLayout.setVisibility(View.VISIBLE);

		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage",
						getString(R.string.transaction_canceled));
				intent.putExtra("errMsg",
						getString(R.string.transaction_canceled));
				intent.putExtra("errNo", 0);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		// The request starts as soon as the views are bound, so the list stays empty until the
		// response arrives.
		fetchEmiOptions();
	}

	/**
	 * Shows a progress dialog and asks the shared controller for EMI details, using the stored
	 * reference id and session token with the card prefix and amount. The answer comes back on
	 * EmiResponseListener, which closes the dialog. Any exception raised while doing this shows an
	 * info dialog instead.
	 */
	public void fetchEmiOptions() {
		try {

			progressDialog = new ProcessingDialog(this, "");
			progressDialog.show();
			// pass response listener
			// all http callbacks will be notified on that listener
			MSWisepadController msWisepadController = MSWisepadController.getSharedMSWisepadController(
					this, PreferenceStore.getGatewayEnvironment(), PreferenceStore.getNetworkSource(), null);
			msWisepadController.getEMISaleTrxDetails(
					PreferenceStore.getReferenceId(),
					PreferenceStore.getSessionToken(),
					cardFirstSixDigit, amount,
					new EmiResponseListener());

		} catch (Exception e) {

			SdkUtils.showInfoDialog(MSEmiListView.this, "", "data decryption error");
		}
	}

	/**
	 * Receives the EMI options response from the gateway
	 */
	class EmiResponseListener implements MSWisepadControllerResponseListener {

		/**
		 * The dialog is dismissed first, so it closes for every response; responses that are not
		 * EMI details are then ignored.
		 */
		@Override
		public void onReponseData(MSDataStore msDataStore) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// switch on response type
			if (msDataStore instanceof EMITransactionDetailsResponseData) {

				final EMITransactionDetailsResponseData emiResponseData = (EMITransactionDetailsResponseData) msDataStore;

				// A true status fills the list; otherwise the failure reason is shown and the
				// screen closes as canceled.
				if (emiResponseData.getResponseStatus()) {
					final ArrayList<EMIData> emiList = emiResponseData
							.getEmiTxtArrayListData();

					// The adapter marks a row's checkbox by reading the activity's selectedIndex,
					// not by its own state.
					final EmiListAdapter adapter = new EmiListAdapter(MSEmiListView.this,
							emiList);
					emiListView.setAdapter(adapter);

					emiListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int position, long arg3) {

									// hide other options if anyone of them is
									// selected.
									selectedIndex = position;

									// Copying the tapped plan into fields lets the next button
									// send it without looking the row up again.
									emiPeriod = emiList.get(position).emiTenure;
									emiBankCode = emiList.get(position).emiBankCode;
									emiRate = emiList.get(position).emiRate;
									emiAmount = emiList.get(position).emiAmt;

									// Rebinds the visible rows so that the tick moves to the
									// tapped row and clears from the one picked before.
									adapter.notifyDataSetChanged();
								}
							});

					nextButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// -1 means no row has been tapped yet, so nothing is sent.
							if (selectedIndex == -1) {
								SdkUtils.showInfoDialog(MSEmiListView.this,
										"pay", "please select an option");
							} else {

								String title = getIntent().getStringExtra(
										"title");

								// Started with request code 4040014, which onActivityResult
								// matches to relay the card sale outcome.
								Intent intent = new Intent(
										MSEmiListView.this,
										MSCardSaleActivity.class);
								intent.putExtra("isEmiSale", true);
								intent.putExtra("cardFirstSixDigit",
										cardFirstSixDigit);
								intent.putExtra("amount", amount);
								intent.putExtra("mobileNumber", mobileNumber);
								intent.putExtra("reciept", receipt);
								intent.putExtra("notes", notes);
								intent.putExtra("production", production);
								// A missing or empty title falls back to "emi sale".
								if ((title != null) && (title.length() > 0)) {
									intent.putExtra("title", title);
								} else {
									intent.putExtra("title", "emi sale");
								}
								intent.putExtra("emirate", emiRate);
								intent.putExtra("emiamount", emiAmount);
								intent.putExtra("emiperiod", emiPeriod);
								intent.putExtra("emibankcode", emiBankCode);

								intent.putExtra("isSignatureRequired",
										getIntent().getBooleanExtra(
												"isSignatureRequired", false));

								// request code of the card sale activity
								startActivityForResult(intent,
										4040014);

							}
						}
					});

				} else {

					// Only the dialog's yes button closes the screen, returning RESULT_CANCELED
					// with the failure reason as both status message and error message.
					final Dialog dlg = SdkUtils.createDialog(
							MSEmiListView.this, "",
							emiResponseData.getResponseFailureReason(),
							SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);

					// display error.
					((RelativeLayout) dlg.findViewById(R.id.customdlg_sdk_RLT_yes))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.dismiss();

									Intent intent = new Intent();
									intent.putExtra("status", false);
									intent.putExtra("statusMessage",
											emiResponseData
													.getResponseFailureReason());
									intent.putExtra("errMsg",
											emiResponseData
													.getResponseFailureReason());
									setResult(RESULT_CANCELED, intent);
									finish();
								}
							});

					dlg.show();
				}
			}
		}
	}

	/**
	 * Builds one row per EMI plan by position from the list passed in.
	 */
	public class EmiListAdapter extends BaseAdapter {

		ArrayList<EMIData> emiList = null;

		Context context;

		public EmiListAdapter(Context context, ArrayList<EMIData> emiList) {
			this.emiList = emiList;
			this.context = context;
		}

		@Override
		public int getCount() {
			return emiList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused, and a new one is inflated only when the list has none to
			// offer.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.ms_emi_list_row, null);
			}

			EMIData emiData = emiList.get(position);
			TextView emiMonthTxt = (TextView) convertView
					.findViewById(R.id.emi_list_txt_month);
			TextView emiMonthlyInstallmentTxt = (TextView) convertView
					.findViewById(R.id.emi_list_txt_monthly_installment);
			TextView emiRateTxt = (TextView) convertView
					.findViewById(R.id.emi_list_txt_rate);

			TextView emiCashbackAmountTxt =(TextView) convertView
					.findViewById(R.id.emi_list_txt_cashbackamt);
			TextView emiCashbackRateTxt = (TextView) convertView
					.findViewById(R.id.emi_list_txt_cashbackrate);
			
			CheckBox emiCheckBox = (CheckBox) convertView
					.findViewById(R.id.emi_list_checkbox);

			// The checkbox is set both ways because a recycled row may still be ticked from an
			// earlier position; with selectedIndex 2, only the row at position 2 shows ticked.
			if (selectedIndex == position)
				emiCheckBox.setChecked(true);
			else
				emiCheckBox.setChecked(false);

			// The text fields are filled only for non-null entries.
			if (emiList.get(position) != null) {

				// For example, emiTenure "12" shows "12 months" and emiRate "13" shows "13 %".
				emiMonthTxt.setText(emiData.emiTenure + " months");

				emiRateTxt.setText(emiData.emiRate + " %");

				// Both money amounts are shown as the session currency code, a space, then the
				// amount.
				emiMonthlyInstallmentTxt.setText(SessionState.currencyCode
						+ " " + emiData.emiAmt);

				emiCashbackRateTxt.setText(emiData.cashBackRate + " %");

				emiCashbackAmountTxt.setText(SessionState.currencyCode
						+ " " + emiData.cashBackAmt);

			}

			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	/**
	 * Stays -1 until a row is tapped, then holds that row's position.
	 */
	int selectedIndex = -1;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back ends the screen as canceled, like the cancel tap but without errNo, and returns
		// true so the default back handling does not also run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			Intent intent = new Intent();
			intent.putExtra("status", false);
			intent.putExtra("statusMessage",
					getString(R.string.transaction_canceled));
			intent.putExtra("errMsg", getString(R.string.transaction_canceled));
			setResult(RESULT_CANCELED, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 4040014: card sale activity, 4040013: signature activity
		if (requestCode == 4040014) {
			// data is null when the card sale screen finishes without a result.
			if (data == null) {
				// With no data, only the result code is passed on before finishing.
				setResult(resultCode);
				finish();
				return;
			}

			boolean status = data.getBooleanExtra("status", false);
			String msg = data.getStringExtra("statusMessage");

			if (resultCode == Activity.RESULT_OK) {

				// When a signature is needed this screen stays open and hands the card sale
				// response to the signature screen under 4040013; it finishes only when that
				// screen returns.
				if (signatureRequired) {
					Intent intent = new Intent(this,
							MSCardSaleSignatureActivity.class);
					intent.putExtra("Title", "emi sale");

					// pass response data to the next activity
					intent.putExtra("cardSaleResponseData",
							data.getSerializableExtra("cardSaleResponseData"));

					startActivityForResult(
							intent,
							4040013);
				} else {

					// Without a signature step, the receipt fields from the card sale extras are
					// copied into a new RESULT_OK intent along with status and message.
					String RRNo = data.getExtras().getString("RRNo");
					String authCode = data.getExtras().getString("AuthCode");
					String tvr = data.getExtras().getString("TVR");
					String tsi = data.getExtras().getString("TSI");
					String receiptDetail = data.getExtras().getString(
							"receiptDetail");

					Intent intent = new Intent();
					intent.putExtra("status", status);
					intent.putExtra("statusMessage", msg);
					intent.putExtra("Title", "emi sale");
					intent.putExtra("RRNo", RRNo);
					intent.putExtra("AuthCode", authCode);
					intent.putExtra("TVR", tvr);
					intent.putExtra("TSI", tsi);
					intent.putExtra("receiptDetail", receiptDetail);

					setResult(RESULT_OK, intent);
					finish();
				}

			} else {
				Intent intent = new Intent();
				intent.putExtra("status", status);
				intent.putExtra("statusMessage", msg);
				intent.putExtra("errMsg", data.getExtras().getString("errMsg"));
				intent.putExtra("errNo", data.getExtras().getString("errNo"));

				// A result other than RESULT_OK passes the card sale's own data intent and result
				// code straight to this screen's caller.
				setResult(resultCode, data);
				finish();
			}

		} else if (requestCode == 4040013) {

			// Whatever the signature screen returns is passed on unchanged; results for any other
			// request code are ignored.
			if (resultCode == Activity.RESULT_OK) {
				setResult(resultCode, data);
				finish();
			} else {
				setResult(resultCode, data);
				finish();
			}

		}

	}

	
}
