/*
 * Runs a card-reader sale screen from an abstract activity that subclasses complete by overriding
 * its hook methods. onStart binds to the MSWisepadDeviceController service after a one-second
 * delay, and onServiceConnected stores the controller and initialises it with the
 * WisepadResponseHandler listener. performAction and startCardCheck then start reading a card, and
 * the listener turns each device callback into calls on hooks such as showStatus,
 * showErrorMessage, onConnectionChanged and onCardAccepted. Shared state lives in fields that
 * callbacks and dialogs write and subclasses read: deviceController, cardData, pinBypassed and
 * enteredPin. Dialogs for choosing an EMV application, picking a paired reader, typing a PIN and
 * enabling Bluetooth are built here, the list ones with RadioListAdapter.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.CardData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.StringListAdapter;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController.DeviceType;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController.WisepadCheckCardMode;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;
import com.mivanor.wisepad.sdk.tlv.SdkUtils.DialogType;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Subclasses must implement onCardAccepted, which runs once a read card is ready to go online. The
 * other hooks default to doing nothing and are overridden to update the UI.
 */
public abstract class CardSaleActivity extends Activity {

	/**
	 * Null until the service binding completes, and set back to null on disconnect. Because
	 * binding is posted 1000 ms after onStart, calls made during that first second find no
	 * controller.
	 */
	public MSWisepadDeviceController deviceController = null;
	public WisepadResponseHandler responseListener = null;//实现了MSWisepadDeviceControllerResponseListener接口
	/**
	 * Starts as an empty object, so reads before any card never see null. It is replaced by the
	 * "cardData" entry of requestData when the device requests online processing.
	 */
	public CardData cardData = new CardData();
	/**
	 * Used as the title of the info and error dialogs built in this class.
	 */
	public String title = "";
	/**
	 * autoConnect, promptOnSwipe and manualEntry are read only in onServiceConnected, when they
	 * are passed to initMswipeWisepadDeviceController. Subclasses must therefore set them before
	 * the delayed bind completes, for example in their own onCreate.
	 */
	public boolean autoConnect = false;
	public boolean promptOnSwipe = true;
	public boolean manualEntry = false;
	/**
	 * Latch that lets connectDevice issue connect at most once per instance. It is set even when
	 * no controller was present at the time of the call.
	 */
	protected boolean connectRequested = false;
	/**
	 * Filled from the reader's Bluetooth name when the CONNECTED state arrives.
	 */
	protected String deviceName = "";
	/**
	 * Set true by a PIN_BYPASS result and cleared by startCardCheck and by each WAITING_FOR_CARD
	 * callback. It is read when online processing is requested, to decide whether the card may be
	 * accepted.
	 */
	public boolean pinBypassed = false;
	/**
	 * Holds the trimmed four-character PIN typed into showPinDialog. It is written just before
	 * onPinEntered is called.
	 */
	public String enteredPin = "";
	/**
	 * Becomes true only when onServiceConnected runs, so unbindDeviceService skips unbinding until
	 * the service has actually connected.
	 */
	public boolean serviceBound;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			try
			{
				// The cast requires the binder to be the service's LocalBinder, which holds only
				// when the service runs in the same process. Any failure here is swallowed by the
				// catch below, leaving the controller uninitialised.
				deviceController = ((MSWisepadDeviceController.LocalBinder)binder).getService();
				serviceBound = true;
				
				if (deviceController != null)
				{
					// WisePOS Plus and Neo devices are initialised to also accept tapped cards.
					// Every other device type uses swipe or insert only, and also picks up the USB
					// connection mode stored in preferences.
					if (DeviceType.WISEPOS_PLUS == MSWisepadDeviceController.getDeviceType() 
							|| DeviceType.WISEPOS_NEO == MSWisepadDeviceController.getDeviceType())
					{
						deviceController.initMswipeWisepadDeviceController(responseListener, autoConnect, false, promptOnSwipe, manualEntry, WisepadCheckCardMode.SWIPE_OR_INSERT_OR_TAP);
					}
					else
					{
						deviceController.initMswipeWisepadDeviceController(responseListener, autoConnect, false, promptOnSwipe, manualEntry, WisepadCheckCardMode.SWIPE_OR_INSERT);
						// USB mode is applied after init, so that init's setup is already in place
						// when the mode is switched.
						deviceController.setUSBConnectionMode(PreferenceStore.isWisepadUsbMode());
					}
				}				
			}
			catch(Exception e){}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			serviceBound = false;
			deviceController = null;
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			// Keeps the display awake while a sale is in progress; a failure to set the flag is
			// ignored.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch(Exception ex)
		{
			
		}
		// Created here so that it is already non-null when onServiceConnected later passes it to
		// the controller.
		responseListener = new WisepadResponseHandler();
	}

	@Override
	protected void onStart()//先执行onCreate，再执行onStart
	{
		// The bind runs on the main thread's Handler one second after onStart returns, not
		// immediately.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					bindDeviceService();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, 1000);
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		try
		{
			// Pairs with the bind in onStart. The serviceBound guard in unbindDeviceService avoids
			// calling unbindService on a connection that never bound, which Android rejects with
			// an exception.
			unbindDeviceService();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		super.onStop();
	}

	void bindDeviceService()
	{
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(new Intent(this, MSWisepadDeviceController.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void unbindDeviceService()
	{
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}
	
	public void connectDevice()
	{
		if (!connectRequested)
		{
			if (deviceController != null)
			{
				deviceController.connect();
			}
			
			connectRequested = true;
		}
	}
	
	/**
	 * Reports NOT_CONNECTED when there is no controller, for example before binding or after a
	 * disconnect.
	 */
	public WisePadConnection getConnectionState()
	{
		if (deviceController != null)
		{
			return deviceController.getWisepadConnectionState();
		}
		else
		{
			return WisePadConnection.WisePadConnection_NOT_CONNECTED;
		}
	}

	/**
	 * Reports Ready when there is no controller, so callers treat an unbound state as idle.
	 */
	public WisePadTransactionState getTransactionState()
	{
		if (deviceController != null)
		{
			return deviceController.getWisePadTransactionState();
		}
		else
		{
			return WisePadTransactionState.WisePadTransactionState_Ready;
		}
	}
	
	/**
	 * Clears any earlier PIN bypass before the new read. It always requests swipe-or-insert,
	 * whatever the device type. Without a controller it does nothing.
	 */
	public void startCardCheck()
	{
		if (deviceController != null)
		{
			pinBypassed = false;
			deviceController.checkCard(WisepadCheckCardMode.SWIPE_OR_INSERT);
		}
	}
	
	public void cancelOnlineProcess()
	{
		if (deviceController != null)
		{
			deviceController.cancelOnlineProcess();
		}
	}

    
    /**
     * Takes one of three paths. If there is no controller, or it is still connecting, an info
     * dialog asks the user to wait. If the reader is present, the action is run. Otherwise a
     * not-connected dialog is shown, and its OK button retries the connection.
     */
    public void performAction(final PendingAction action) {
    	// Short-circuit evaluation keeps getWisepadConnectionState from being called when the
    	// controller is null.
    	if (deviceController == null || deviceController.getWisepadConnectionState() == WisePadConnection.WisePadConnection_CONNECTING)
    	{
    		final Dialog dialog = SdkUtils.createDialog
    									(CardSaleActivity.this, 
												title, 
    											getResources().getString(R.string.mswisepadview_connecting_to_wisepad_if_its_taking_longer_than_usual_please_restart_the_wisepad_and_try_reconnecting),
    											DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
    		Button okButton = (Button)dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
			okButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    		});
    		dialog.show();
    	}
        else if (deviceController != null && deviceController.isDevicePresent()) 
        {
        	if (null != deviceController)
        	{
    	        if (action == PendingAction.CHECKCARD)
    	        {
        			deviceController.checkCard(WisepadCheckCardMode.SWIPE_OR_INSERT);
        		}
    	        else
    	        {
        			// Every action other than CHECKCARD, START included, requests device info; the
        			// reply arrives through onReturnDeviceInfo and the onDeviceInfo hook.
        			deviceController.getDeviceInfo();
    	        }
        	}
        }
        else
        {
        	String message = getString(R.string.mswisepadview_wisepad_not_connected_please_make_sure_that_the_wisepad_is_switched_on);
        	final Dialog dialog = SdkUtils.createCustomDialog(
    										CardSaleActivity.this,
    										title,
    										message,
    										DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, 
    										getString(R.string.ok), "");
    		Button okButton = (Button)dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (deviceController != null) {
						// Pressing OK both retries the connection and closes the dialog. If the
						// controller vanished in the meantime, only the dismiss happens.
						deviceController.connect();
					}
					dialog.dismiss();
				}
			});
			dialog.show();
        }
    }

	public abstract void onCardAccepted();

	
	/**
	 * Receives every callback from the controller and turns each one into status text, an error
	 * message, a dialog or a hook call on the enclosing activity. Because it is an inner class, it
	 * reads and writes the activity's fields directly.
	 */
	class WisepadResponseHandler implements MSWisepadDeviceControllerResponseListener {
	
		@Override
		public void onReturnWisepadConnection(WisePadConnection message, BluetoothDevice readerDevice) 
		{
			// Every connection state is forwarded unchanged to onConnectionChanged. CONNECTED also
			// records the device name, BLUETOOTH_SWITCHEDOFF also asks the user to enable
			// Bluetooth, and MULTIPLE_PAIRED_DEVCIES_FOUND also opens the picker.
			if (message == WisePadConnection.WisePadConnection_CONNECTED) 
			{
				try
				{
					// If reading the name throws, the exception is swallowed and CONNECTED is
					// still reported; deviceName keeps its previous value.
					deviceName = readerDevice.getName();
				}
				catch (Exception ex)
				{
					
				}
				
				onConnectionChanged(WisePadConnection.WisePadConnection_CONNECTED);
			}
			else if (message == WisePadConnection.WisePadConnection_CONNECTING) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_CONNECTING);
			} 
			else if (message == WisePadConnection.WisePadConnection_DEVICE_DETECTED) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_DEVICE_DETECTED);
			} 
			else if (message == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_DEVICE_NOTFOUND);
			} 
			else if (message == WisePadConnection.WisePadConnection_NOT_CONNECTED) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_NOT_CONNECTED);
			} 
			else if (message == WisePadConnection.WisePadConnection_DIS_CONNECTED) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_DIS_CONNECTED);
			} 
			else if (message == WisePadConnection.WisePadConnection_FAIL_TO_START_BT) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_FAIL_TO_START_BT);
			} 
			else if (message == WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED);
			} 
			else if (message == WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF);
				// Opens the system enable-Bluetooth prompt. The user's answer comes back in
				// onActivityResult under request code 0.
				requestBluetoothEnable();
			} 
			else if (message == WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND);	
				// Lets the user choose which paired reader to connect to, instead of connecting to
				// one automatically.
				showDevicePicker();
			} 
			else if (message == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) 
			{
				onConnectionChanged(WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND);
			}
		}
	
	
		@Override
		public void onError(Error errState, String errMessage) 
		{
			// Maps each Error value to a localized message. Any value not listed, like UNKNOWN,
			// falls through to unknown_error.
			String errMsg = 
			errState == Error.UNKNOWN? getResources().getString(R.string.unknown_error):
			errState == Error.CMD_NOT_AVAILABLE? getResources().getString(R.string.command_not_available):
			errState == Error.TIMEOUT? getResources().getString(R.string.device_no_response):
			errState == Error.DEVICE_BUSY? getResources().getString(R.string.device_busy):
			errState == Error.INPUT_OUT_OF_RANGE? getResources().getString(R.string.out_of_range):
			errState == Error.INPUT_INVALID_FORMAT? getResources().getString(R.string.invalid_format):
			errState == Error.INPUT_INVALID? getResources().getString(R.string.input_invalid):
			errState == Error.CASHBACK_NOT_SUPPORTED? getResources().getString(R.string.cashback_not_supported):
			errState == Error.CRC_ERROR? getResources().getString(R.string.crc_error):
			errState == Error.COMM_ERROR? getResources().getString(R.string.comm_error):
			errState == Error.FAIL_TO_START_BT? getResources().getString(R.string.fail_to_start_bluetooth_v2):
			errState == Error.FAIL_TO_START_AUDIO? getResources().getString(R.string.fail_to_start_audio):
			errState == Error.COMM_LINK_UNINITIALIZED? getResources().getString(R.string.comm_link_uninitialized):
			getResources().getString(R.string.unknown_error);
			showErrorMessage(errMsg);
		}
		
		@Override
		public void onRequestDisplayWispadStatusInfo(
				MSWisepadDeviceControllerResponseListener.DisplayText message) 
		{
			if (message == MSWisepadDeviceControllerResponseListener.DisplayText.APPROVED) 
			{
				showStatus(getString(R.string.approved));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.CALL_YOUR_BANK)
			{
				showErrorMessage(getString(R.string.call_your_bank));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.DECLINED) 
			{
				showErrorMessage(getString(R.string.decline));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.ENTER_PIN_BYPASS) 
			{
				showStatus(getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.ENTER_PIN) 
			{
				showStatus(getString(R.string.enter_pin));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.INCORRECT_PIN) 
			{
				showErrorMessage(getString(R.string.incorrect_pin));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.INSERT_CARD) 
			{
				showStatus(getString(R.string.insert_card));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.NOT_ACCEPTED) 
			{
				showErrorMessage(getString(R.string.not_accepted));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.PIN_OK) 
			{
				showStatus(getString(R.string.pin_ok));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.PLEASE_WAIT) 
			{
				// PLEASE_WAIT is ignored while the transaction is in the PIN-entry-results state,
				// so it does not overwrite the PIN result already on screen.
				if (getTransactionState() != WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results)
				{
					showStatus(getString(R.string.wait));
				}
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.REMOVE_CARD) 
			{
				showStatus(getString(R.string.remove_card));
			} 
			
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.USE_MAG_STRIPE) 
			{
				showErrorMessage(getString(R.string.use_mag_stripe));
			} else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.TRY_AGAIN) 
			{
				showErrorMessage(getString(R.string.try_again));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) 
			{
				showErrorMessage(getString(R.string.refer_payment_device));
			} 
			
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.TRANSACTION_TERMINATED) 
			{
				showErrorMessage(getString(R.string.transaction_terminated));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.PROCESSING) 
			{
				showStatus(getString(R.string.processing));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.LAST_PIN_TRY) 
			{
				showErrorMessage(getString(R.string.last_pin_try));
			} 
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.SELECT_ACCOUNT) 
			{
				showStatus(getString(R.string.select_account));
			}
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.LOW)
			{
				showErrorMessage(getString(R.string.battery_low));
			}
			else if (message == MSWisepadDeviceControllerResponseListener.DisplayText.CRITICALLY_LOW)
			{
				showErrorMessage(getString(R.string.battery_critically_low));
			}
		}
		
		@Override
		public void onRequestWisePadCheckCardProcess(CheckCardProcess process, ArrayList<String> appNameList) {

			// A new wait for a card clears the PIN-bypass flag and calls onWaitingForCard. It then
			// asks the controller which card methods it is waiting for and shows a matching
			// prompt; these prompts are fixed English text, not string resources.
			if (process == CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD)
			{
				pinBypassed = false;
				
				onWaitingForCard();
				
				if (deviceController.getCheckCardProcess() == CheckCardProcess.CheckCardProcess_WAITING_FOR_SWIPE) {
					showStatus("please swipe card");
				} else if (deviceController.getCheckCardProcess() == CheckCardProcess.CheckCardProcess_WAITING_FOR_INSERT) {
					showStatus("please insert card");
				} else if (deviceController.getCheckCardProcess() == CheckCardProcess.CheckCardProcess_WAITING_FOR_TAP) {
					showStatus("please tap card");
				} else if (deviceController.getCheckCardProcess() == CheckCardProcess.CheckCardProcess_WAITING_FOR_SWIPE_OR_INSERT) {
					showStatus("please swipe or insert card");
				} else if (deviceController.getCheckCardProcess() == CheckCardProcess.CheckCardProcess_WAITING_FOR_SWIPE_OR_TAP) {
					showStatus("please swipe or tap card");
				} else if (deviceController.getCheckCardProcess() == CheckCardProcess.CheckCardProcess_WAITING_FOR_INSERT_OR_TAP) {
					showStatus("please insert or tap card");
				} else if (deviceController.getCheckCardProcess() == CheckCardProcess.CheckCardProcess_WAITING_FOR_SWIPE_OR_INSERT_OR_TAP) {
					showStatus("please swipe or insert or tap card");
				}
			} 
			else if (process == CheckCardProcess.CheckCardProcess_SET_AMOUNT)
			{
				// Calls the subclass hook first, so the amount can be supplied, then shows
				// processing text.
				onAmountRequested();
				showStatus(getString(R.string.processing));
			} 
			else if (process == CheckCardProcess.CheckCardProcess_PIN_ENTRY_MAG_CARD)
			{
				showStatus(getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin));
			} 
			else if (process == CheckCardProcess.CheckCardProcess_PIN_ENTRY_ICC_CARD)
			{
				showStatus(getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin));
			}
			else if(process ==  CheckCardProcess.CheckCardProcess_SELECT_APPLICATION)
			{
				showStatus(getString(R.string.please_select_app));
				
				// With exactly one application it is chosen as index 0 without showing a dialog.
				// An empty list goes to the dialog branch, which shows no rows.
				if(appNameList.size()==1){
					if (deviceController != null) {
						deviceController.selectApplication(0);
					}
				}
				else
				{
					final Dialog dialog = SdkUtils.createAppDialog(CardSaleActivity.this,
														 getResources().getString(R.string.please_select_app), 
														 getString(R.string.done), "");
										
					// This copy is only used for its length, to bound the loop in the row-click
					// listener.
					final String[] deviceNames = new String[appNameList.size()];
					 
					for (int i = 0; i < deviceNames.length; i++) {
						deviceNames[i] = appNameList.get(i);
					}
					
					final ListView listView = (ListView)dialog.findViewById(R.id.application_customdlg_LST_applications);
					// The first row starts selected ("yes") and every other row "no". The adapter
					// reads these marks to draw the radio images.
					ArrayList<String> list = new ArrayList<String>();
					
					for (int count = 0; count < appNameList.size(); count++) {
						if (count == 0) {
							list.add("yes");
						} else {
							list.add("no");
						}
					}
					final ArrayList<String> items = new ArrayList<String>(appNameList);
					final ArrayList<String> states = new ArrayList<String>(list);
					
					// items and states are shared with the adapter by reference, so changing
					// states and calling notifyDataSetChanged redraws the selection.
					final RadioListAdapter adapter = new RadioListAdapter(CardSaleActivity.this, items, states);
					listView.setAdapter(adapter);

					listView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
							// Marks the tapped row "yes" and all others "no", so exactly one row
							// stays selected. For example, with three apps, tapping position 2
							// gives [no, no, yes].
							for (int count = 0; count < deviceNames.length; count++) {
								if (count == position) {
									states.set(position, "yes");
								} else {
									states.set(count, "no");
								}
							}
							adapter.notifyDataSetChanged();
						}
					});
					
					RelativeLayout yesButton = (RelativeLayout) dialog.findViewById(R.id.application_customdlg_RLT_yes);
					yesButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sends selectApplication for the row marked "yes". Since one row is
							// always marked, one index is sent, then the dialog closes.
							for (int count = 0; count < states.size(); count++) {
								if (states.get(count).equalsIgnoreCase("yes")) {
									if (deviceController != null) {
										deviceController.selectApplication(count);
									}
								}
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		}
	
		@Override
		public void onReturnWisePadOfflineCardTransactionResults(
				CheckCardProcessResults checkCardResultInfo,
				Hashtable<String, Object> requestData) 
		{
			// ON_REQUEST_ONLINEPROCESS means card data is ready; it is taken from requestData, and
			// the card scheme decides what happens next.
			if (checkCardResultInfo == CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS) 
			{
				cardData = (CardData) requestData.get("cardData");
				
				// A chip card is accepted unless the PIN was bypassed and the bypass preference is
				// off. In that case sendOnlineProcessResult(null) is returned to the controller
				// instead of calling onCardAccepted.
				if (cardData.getCardSchemeResults() == CARDSCHEMERRESULTS.ICC_CARD) 
				{
					if (pinBypassed)
					{
						if (PreferenceStore.isPinBypass()) 
						{
							onCardAccepted();
						}
						else
						{
							if (deviceController != null) {
								deviceController.sendOnlineProcessResult(null);
							}
						}
					}
					else
					{
						onCardAccepted();
					}
				} 
				else if (cardData.getCardSchemeResults() == CARDSCHEMERRESULTS.MAG_CARD) 
				{
					// A magnetic card with a bypassed PIN is accepted only if the preference
					// allows it. Otherwise an error is shown and onCardAccepted is not called.
					if (pinBypassed) 
					{
						if (PreferenceStore.isPinBypass()) {
							onCardAccepted();
						}
						else
						{
						    showErrorMessage(getString(R.string.creditsale_swiperview_pin_bypass_disabled));
						}
					}
					else
					{
						onCardAccepted();
					}
				} 
				else if (cardData.getCardSchemeResults() == CARDSCHEMERRESULTS.MAG_AMEXCARD) 
				{
					// An Amex magnetic card is not accepted here; it opens the in-app PIN dialog,
					// which leads to onPinEntered. Any other scheme value does nothing.
					showPinDialog();
				}
			}
			else if (checkCardResultInfo == CheckCardProcessResults.NO_CARD)
			{
				showErrorMessage(getString(R.string.no_card_detected));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.NOT_ICC)
			{
				showErrorMessage(getString(R.string.card_inserted));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.BAD_SWIPE)
			{
				showErrorMessage(getString(R.string.bad_swipe));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.MAG_HEAD_FAIL)
			{
				showErrorMessage(getString(R.string.mag_head_fail));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.USE_ICC_CARD)
			{
				showErrorMessage(getString(R.string.please_use_chip_card));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.PIN_ENTERED) 
			{
				showStatus(getString(R.string.pin_entered));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.PIN_BYPASS) 
			{
				// Records the bypass so that the ON_REQUEST_ONLINEPROCESS branch can check it
				// against the preference.
				pinBypassed = true;
				showStatus(getString(R.string.bypass));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.PIN_CANCEL) 
			{
				showErrorMessage(getString(R.string.pin_canceled));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.PIN_TIMEOUT) 
			{
				showErrorMessage(getString(R.string.pin_timeout));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.PIN_UNKNOWN_ERROR) 
			{
				showErrorMessage(getString(R.string.key_error));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.PIN_Asterisk) 
			{
				// The "key" entry of requestData is shown as-is as the status text.
				String key = (String) requestData.get("key");
				showStatus(key);
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.PIN_WRONG_PIN_LENGTH) 
			{
				showErrorMessage(getString(R.string.pin_wrong_pin_length));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.PIN_INCORRECT_PIN) 
			{
				showErrorMessage(getString(R.string.no_pin));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_TERMINATED) 
			{
				showErrorMessage(getString(R.string.transaction_terminated));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_DECLINED) 
			{
				showErrorMessage(getString(R.string.transaction_declined));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_CANCELED_OR_TIMEOUT) 
			{
				showErrorMessage(getString(R.string.transaction_cancel));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_CAPK_FAIL)
			{
				showErrorMessage(getString(R.string.transaction_capk_fail));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_NOT_ICC)
			{
				showErrorMessage(getString(R.string.transaction_not_icc));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_SELECT_APP_FAIL)
			{
				showErrorMessage(getString(R.string.transaction_app_fail));
			} 
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_DEVICE_ERROR)
			{
				showErrorMessage(getString(R.string.transaction_device_error));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_APPLICATION_BLOCKED)
			{
				showErrorMessage(getString(R.string.transaction_application_blocked));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_ICC_CARD_REMOVED)
			{
				showErrorMessage(getString(R.string.transaction_icc_card_removed));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_CARD_BLOCKED)
			{
				showErrorMessage(getString(R.string.transaction_card_blocked));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_CARD_NOT_SUPPORTED)
			{
				showErrorMessage(getString(R.string.transaction_card_not_supported));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_CONDITION_NOT_SATISFIED)
			{
				showErrorMessage(getString(R.string.transaction_condition_not_satisfied));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_INVALID_ICC_DATA)
			{
				showErrorMessage(getString(R.string.transaction_invalid_icc_data));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_MISSING_MANDATORY_DATA)
			{
				showErrorMessage(getString(R.string.transaction_missing_mandatory_data));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_NO_EMV_APPS)
			{
				showErrorMessage(getString(R.string.transaction_no_emv_apps));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.CANCEL_CHECK_CARD)
			{
				showErrorMessage(getString(R.string.canceled_please_try_again));
			}
			else if (checkCardResultInfo == CheckCardProcessResults.TRANSACTION_FAILED)
			{
				showErrorMessage(getString(R.string.transaction_failed));
			}
			else 
			{
				// Any result not listed above is reported as unknown_error.
				showErrorMessage(getString(R.string.unknown_error));
			}
			
		}

		/**
		 * NFC, network-setting, function-key and print callbacks are accepted but ignored in this
		 * class.
		 */
		@Override
		public void onReturnNfcDetectCardResult(
				NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> decodedData) {
		}

		@Override
		public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> decodedResponseData) 
		{
		}
	
		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> decodedData) 
		{
			// Delivers the reply to a getDeviceInfo request, as sent by performAction, to the
			// subclass.
			onDeviceInfo(decodedData);
		}
		
		@Override
		public void onReturnWispadNetwrokSettingInfo(
				WispadNetwrokSetting networkSetting, boolean isSuccess,
				Hashtable<String, Object> decodedData) {
		}
	
		@Override
		public void onReturnFunctionKeyResult(FunctionKeyResult funcKeyResult) 
		{
		}
		
		@Override
		public void onPrintResult(PrintResult result) 
		{
		}
		
	}
	
	/**
	 * Default no-op hooks. The handler calls them for connection, status, error, card-wait, amount
	 * and device-info events, and subclasses override whichever they display.
	 */
	public void onConnectionChanged(WisePadConnection connectionState) {
		
	}

	public void showStatus(String statusText) {
		
	}
	
	public void showErrorMessage(String errorText) {
	}
	
	public void onWaitingForCard()
	{
		
	}
	
	public void onAmountRequested()
	{
		
	}
    
    public void onDeviceInfo(Hashtable<String, String> decodedData) {
		
	}
    
    /**
     * Shows the PIN entry dialog. Confirm requires the trimmed text to be exactly four characters:
     * " 1234 " trims to "1234" and is accepted, while "123" shows a toast and keeps the dialog
     * open. Cancel closes the dialog without calling onPinEntered.
     */
    public void showPinDialog() {

		final Dialog dialog = new Dialog(this, R.style.styleCustDlg);
		dialog.setContentView(R.layout.ms_custom_input_dlg);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		final EditText enterPin = (EditText) dialog.findViewById(R.id.customdlg_sdk_TXT_Info);
		
		Button yesButton = (Button) dialog.findViewById(R.id.customdlg_BTN_yes);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if (enterPin.getText().toString().trim().length() != 4)
				{
					Toast.makeText(CardSaleActivity.this, 
							       getResources().getString(R.string.invalid_pin_input_should_be_4_digits_in_length), 
							       Toast.LENGTH_LONG).show();
				} 
				else 
				{
					dialog.dismiss();
					// Stored before the hook runs, so onPinEntered can read enteredPin.
					enteredPin = enterPin.getText().toString().trim();
					
					onPinEntered();
				}
			}
		});
		Button noButton = (Button) dialog.findViewById(R.id.customdlg_BTN_no);
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
    
    public void onPinEntered()
    {
    	
    }
    
    /**
     * Lists the names of the paired readers returned by the controller, with the first one
     * preselected. Done connects to the chosen device. It reads deviceController without a null
     * check, so it relies on a controller being bound.
     */
    private void showDevicePicker() {

		final Dialog dialog = SdkUtils.createAppDialog(CardSaleActivity.this,
				getResources()
						.getString(R.string.mswisepadview_select_wisepad),
				getString(R.string.done), "");
		dialog.setCancelable(true);
		ArrayList<BluetoothDevice> devices =deviceController.getMswipeWisepadPairedDevices();
		final ArrayList<BluetoothDevice> mswipeWisepadPairedDevices =devices;
		ArrayList<String> list = new ArrayList<String>();
		// Names are added in device-list order, so a row position is also the index of its
		// BluetoothDevice.
		for (int count = 0; count < devices.size(); count++) {
			list.add(devices.get(count).getName());
		}
		final ArrayList<String> deviceNames = new ArrayList<String>(list);
		final ListView listView = (ListView) dialog.findViewById(R.id.application_customdlg_LST_applications);

		ArrayList<String> states = new ArrayList<String>();
		for (int count = 0; count < deviceNames.size(); count++) {
			if (count == 0) {
				states.add("yes");
			} else {
				states.add("no");
			}
		}

		final ArrayList<String> items = new ArrayList<String>(deviceNames);
		final ArrayList<String> finalstates = new ArrayList<String>(states);
		
		final RadioListAdapter adapter = new RadioListAdapter(CardSaleActivity.this, items, finalstates);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				for (int count = 0; count < deviceNames.size(); count++) {
					if (count == position) {
						finalstates.add(position, "yes");
					} else {
						finalstates.add(count, "no");
					}
				}
				adapter.notifyDataSetChanged();

			}
		});
		RelativeLayout yesButton = (RelativeLayout) dialog.findViewById(R.id.application_customdlg_RLT_yes);
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts at 0 and stops at the first row marked "yes". If no row reads "yes", the
				// first paired device is used.
				int deviceIndex = 0;
				for (int count = 0; count < deviceNames.size(); count++) {
					if (finalstates.get(count).equalsIgnoreCase("yes")) {
						deviceIndex = count;
						break;
					}
				}
				if (deviceController != null) {
					deviceController.connect(mswipeWisepadPairedDevices.get(deviceIndex));
				}
				dialog.dismiss();
			}
		});
		dialog.show();

	}

    /**
     * Request code 0 is the one onActivityResult checks for this prompt.
     */
    public void requestBluetoothEnable() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		
		// If the user declines, a dialog explains that Bluetooth is required, and its OK button
		// shows the system prompt again. Any other result starts a connection attempt.
		if (requestCode == 0) 
		{
			if (resultCode == RESULT_CANCELED) 
			{
				final Dialog dialog = SdkUtils.createCustomDialog
						(CardSaleActivity.this,title, 
								"bluetooth should be enabled to perform cardsale",
								DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, getString(R.string.ok), "");
				
				Button okButton = (Button)dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
				okButton.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						requestBluetoothEnable();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			else
			{
				if (deviceController != null) 
				{
					deviceController.connect();
				}
			}
		}
	}
	
	/**
	 * Draws each row as a name with an active or inactive radio image. names and states are
	 * parallel lists held by reference, so callers change states and call notifyDataSetChanged to
	 * redraw. getItem returns null and getItemId returns 0, so the listeners here work with
	 * positions only.
	 */
	public class RadioListAdapter extends BaseAdapter {
		ArrayList<String> names = null;
		ArrayList<String> states = null;
		Context context;

		public RadioListAdapter(Context context, ArrayList<String> names, ArrayList<String> states) {
			this.names = names;
			this.states = states;
			this.context = context;
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list supplies one, and inflates a new row only
			// when none is given.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.ms_appcustomlstitem, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.appcustomlistitem_TXT_title);
			// A null name leaves the recycled view's previous text in place.
			if (names.get(position) != null) {
				textView.setText(names.get(position));
			}

			ImageView imageview = (ImageView) convertView.findViewById(R.id.appcustomlistitem_IMG_radiobutton);
			// Only "no", in any letter case, draws the inactive image; any other value draws the
			// active one.
			if (states.get(position).equalsIgnoreCase("no")) {
				imageview.setBackgroundResource(R.drawable.ms_radio_button_inactive);
			} else {
				imageview.setBackgroundResource(R.drawable.ms_radio_button_active);
			}
			return convertView;
		}
	}
    
	/**
	 * performAction only checks for CHECKCARD; START and DEVICE_INFO both lead to a device-info
	 * request.
	 */
	public enum PendingAction {
        CHECKCARD,
        START,
        DEVICE_INFO
    }
	
	/**
	 * doInBackground calls prepareDevices on a worker thread; it returns "" here and subclasses
	 * may override it. onPostExecute then builds the device dialog on the UI thread. The result is
	 * passed through, but the dialog is built from the controller's paired devices.
	 */
	public class DeviceListTask extends AsyncTask<String, Void, String>  
	{
		@Override
		protected String doInBackground(String... params)
		{
			return prepareDevices(params);
		}
		
		// automatically done on worker thread (separate from UI thread)
		protected String prepareDevices(String... params) 
		{
			
			return "";
		}
		
		// can use UI thread here
		@Override
		protected void onPostExecute(final String result) 
		{
			showDeviceDialog(result);
		}
		
		protected void showDeviceDialog(final String result)
		{
				// show device list
	        	final Dialog dialog = SdkUtils.createSdkDialog(CardSaleActivity.this, 
	        												   getResources().getString(R.string.mswisepadview_select_wisepad));
	    		dialog.setCancelable(true);
	    		
	    		// This reads deviceController without a null check, so the task must only run
	    		// while the service is bound.
	    		ArrayList<BluetoothDevice> devices = deviceController.getMswipeWisepadPairedDevices();
	    		final ArrayList<BluetoothDevice> mswipeWisepadPairedDevices = devices;
	    		ArrayList<String> list = new ArrayList<String>();
	    		
	    		for (int count = 0; count < devices.size(); count++) 
	    		{
	    			list.add(devices.get(count).getName());
	    		}
	    		
	    		final ArrayList<String> items = new ArrayList<String>(list);
	    		final ListView listView = (ListView) dialog.findViewById(R.id.customapplicationdlg_LST_applications);
	    		// Positions in this list line up with mswipeWisepadPairedDevices, because both are
	    		// filled in the same order.
	    		StringListAdapter adapter = new StringListAdapter(CardSaleActivity.this, items);
	    		listView.setAdapter(adapter);
	    		listView.setOnItemClickListener(new OnItemClickListener() {
	    			@Override
	    			public void onItemClick(AdapterView<?> parent, View view,
	    					int position, long id) 
	    			{
	    				if (deviceController != null) {
	    					// Tapping a row connects to that device right away and closes the
	    					// dialog, with no separate confirm step.
	    					deviceController.connect(mswipeWisepadPairedDevices.get(position));
	    				}
	    				dialog.dismiss();
	    			}
	    			
	    		});

	    		// Cancel only closes the dialog; no connection is attempted.
	    		View cancelButton = dialog.findViewById(R.id.customapplicationdlg_BTN_cancel);
	    		cancelButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) 
	    			{
	    				dialog.dismiss();
	    			}
	    		});
	    		dialog.show();
		}
	}
}
