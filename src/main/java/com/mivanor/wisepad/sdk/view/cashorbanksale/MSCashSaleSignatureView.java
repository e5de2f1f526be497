/*
 * Shows a cash-sale receipt, collects the customer's drawn signature, submits it through the
 * shared SDK controller and can print the receipt. onCreate reads the transaction fields from the
 * launching intent and builds the detail lines. When printer support is on it binds either the
 * device controller service (WISEPOS_NEO device type) or the printer service. Printing goes
 * through printPrinterReceipt or printWisePosReceipt. When the service is not yet bound or
 * connected, they set pendingPrint, and the connected callbacks in DeviceResponseListener or
 * PrinterStatusListener then print. The printing flag blocks signature submission while a print is
 * running. ReceiptResponseListener hands the submission result back to the caller through
 * setResult and then finishes the activity.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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
import com.mivanor.sdk.network.NetworkConnectionHelper;
import com.mivanor.sdk.network.status.NetworkStatusMessages;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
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
import com.mivanor.wisepad.sdk.tlv.WisePosReceiptBuilder;
import com.mivanor.wisepad.sdk.view.SdkBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Activity that consumes the Back key, so it can only be left through the result dialog. Its state
 * fields are read and written both by UI listeners and by printer or device callbacks.
 */
public class MSCashSaleSignatureView extends SdkBaseActivity{

    //declare views
    MSPrinterService printerService;
    /**
     * Created in onCreate before any binding, so onServiceConnected can attach it to the printer
     * service as soon as the binder arrives.
     */
    PrinterEventListener printerListener;
    /**
     * Created anew on each onStart and unregistered in onStop, so it is registered only while the
     * activity is visible.
     */
    BroadcastReceiver statusReceiver ;
    /**
     * Built on the first showCustomDialog call and reused afterwards, with only its title and
     * message texts replaced.
     */
    Dialog customDialog;
    /**
     * Replaced by a one-element list on each print attempt. Only the entry at index 0 is sent to
     * the printer service.
     */
    private ArrayList<byte[]> receiptBytes;
    /**
     * Loaded in setupViews. Started on the top-bar image when the first of the three connection
     * status messages arrives, and cleared on the other two.
     */
    Animation blinkAnimation;
    ImageView topbarImage;
    RelativeLayout printLayout;


    //declare variables
    public HashMap<String, String> extras = new HashMap<String, String>();
    /**
     * Shown when a signature submission starts and dismissed, then reset to null, in
     * ReceiptResponseListener.onReponseData.
     */
    ProgressDialog 							progressDialog 				= null;
    //activity variables

    String 									invoiceNo 					= "";
    /**
     * Copied from intent extras in onCreate and returned unchanged in the result intent.
     */
    String 									voucherNo 					= "";
    String 									mid 						= "";
    String 									tid 						= "";
    String 									amountText 					= "";
    String 									dateTime 					= "";

    /**
     * Text lines composed in onCreate from the intent fields. Invoice, date and amount are joined
     * with newlines into the receipt-details label by setupViews.
     */
    String invoiceInfo				= "";
    String dateInfo					= "";
    String midTidInfo				= "";
    String amountInfo				= "";

    /**
     * Heading for the top bar and for every dialog on this screen. It falls back to a fixed label
     * when the intent has no "title" extra.
     */
    String 									title 						= "";
    float 									density 					= 0;
    /**
     * Response status of the last receipt submission. It selects the signatureUpdateStatus value
     * written to the result intent.
     */
    boolean 								signatureUpdated 			= false;
    boolean 								isCreditSaleRequest 		= false;
    /**
     * Success message or failure reason from the receipt response. It is shown in the dialog and
     * copied to both message extras of the result.
     */
    String 									responseMessage 			= "";


    //misc objects

    SessionState 	sessionState 	= null;

    /**
     * Deserialized from the "receiptData" extra and passed to both receipt builders when printing.
     */
    ReceiptData 	receiptData 	= null;
    /**
     * Passed through untouched from the launching intent to the result intent.
     */
    String 			receiptDetail 	= null;
    /**
     * Deserialized from the "cashSaleResponseData" extra. It feeds the signature view's display
     * and the receipt submission request.
     */
    private CashSaleResponseData cashSaleResponse =	null;

    /**
     * Reset to 0 when the printer reports DISCONNECTED.
     */
    int pairedIndex = 0;
    /**
     * Filled from onPairingResult when several paired printers exist. The picker dialog lists
     * their names, and the chosen entry is passed to connectDevice.
     */
    ArrayList<BluetoothDevice> 		pairedDevices 				= new ArrayList<BluetoothDevice>();
    /**
     * Set when the user confirms a printer in the picker. Cleared on disconnect and on every
     * pairing result.
     */
    boolean 						devicePicked 				= false;
    /**
     * Set by onPrinterReady.
     */
    boolean							printDone					= false;
    /**
     * While true, showMessage shows nothing.
     */
    boolean 						suppressDialogs				= false;
    /**
     * Compared case-insensitively with "backbutton", "onlinesubmit" and "stopbluetooth". The value
     * decides whether printer callbacks cancel waitTask and whether WaitTask finishes the
     * activity. WaitTask clears it to "" when it ends or is cancelled.
     */
    String 							pendingAction				= "";
    /**
     * Printer and device callbacks cancel this task only while its status is not FINISHED.
     */
    WaitTask 						waitTask 					= null;
    /**
     * Set as soon as bindService is called, before the connection arrives, so printerService or
     * deviceController can still be null while this is true.
     */
    boolean							serviceBound				= false;
    /**
     * Marks that a print was requested before the service or printer was ready. The CONNECTED
     * callbacks consume it when signature printing is on.
     */
    boolean							pendingPrint				= false;
    /**
     * True from the start of a print until a result, error or connection-state callback resets it.
     * While true, the submit button only shows a toast.
     */
    boolean							printing					= false;
    /**
     * Time of the last submit tap, used to ignore taps less than 2000 ms apart. It is updated even
     * on ignored taps: taps at 0, 1500 and 3000 ms send only the first, because each gap is 1500
     * ms.
     */
    private long lastSubmitTime 								= 0;


    /**
     * Both the receipt display and the drawing surface. It supplies the signature for submission
     * and for both receipt builders.
     */
    private CashSaleReceiptView				signatureView		= null;

    /**
     * Binding callback for the printer service. It stores the service instance and registers
     * printerListener so printer events reach PrinterStatusListener.
     */
    private ServiceConnection printerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Any exception here is swallowed and printerService stays null. The print path then
            // treats the service as not ready and sets pendingPrint.
            try {
                // Any failure here is swallowed and printerService stays null; the other code
                // checks for null only when printing a receipt or connecting a chosen device.
                MSPrinterService.LocalBinder binder = (MSPrinterService.LocalBinder)service;
                printerService = binder.getService();
                printerService.setListener(printerListener);
            }catch(Exception ex){}
        }
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so that printPrinterReceipt sees the service as unavailable and defers the
            // print.
            printerService = null;
        }
    };

    /**
     * Device controller service used for printing on the WISEPOS_NEO device type. It is set by
     * deviceConnection and cleared on disconnect.
     */
    public MSWisepadDeviceController deviceController = null;
    private ServiceConnection deviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MSWisepadDeviceController.LocalBinder binder = (MSWisepadDeviceController.LocalBinder)service;
                deviceController = binder.getService();
                if(deviceController != null)
                {
                    // Registers DeviceResponseListener, so connection, error and print-result
                    // events from the controller land in this activity.
                    deviceController.initMswipeWisepadDeviceController(new DeviceResponseListener(), true, false, false, false, null);
                }
            }catch(Exception ex){}
        }
        public void onServiceDisconnected(ComponentName arg0) {
            deviceController = null;
        }
    };

    /**
     * This disables the Back key (default behaviour) to prevent
     * accidental exits from this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the Back press, so the activity is not finished by the default
        // handler.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Other keys still reach the base class's handling.
        super.onCreate(savedInstanceState);

        // Must exist before bindPrintService runs below, because printerConnection attaches this
        // listener on connect.
        printerListener		= new PrinterStatusListener();

        setContentView(R.layout.ms_cashsale_singnature);




        //determine global objects
        sessionState	= SessionState.getInstance();

        //activity variables
        isCreditSaleRequest		= false;


        density 								= this.getResources().getDisplayMetrics().density;
        // The title extra may be absent, so a fixed label is used in that case.
        title 									= getIntent().getStringExtra("title");
        if(title == null)
        {
            title = "amex card";
        }
        invoiceNo 								= getIntent().getStringExtra("mInvoiceNo");
        voucherNo 								= getIntent().getStringExtra("mVoucherNo");
        mid 									= getIntent().getStringExtra("mMID");
        tid 									= getIntent().getStringExtra("mTID");
        // Builds display text rather than a number, for example currency code "USD" and mAmt
        // "10.00" give "amt: USD 10.00". This prefixed text is also what the result intent returns
        // as "mAmt".
        amountText 								= "amt: " + SessionState.currencyCode+ " " + getIntent().getStringExtra("mAmt");
        dateTime 								= getIntent().getStringExtra("mDate");
        receiptDetail 							= getIntent().getStringExtra("receiptDetail");
        // A cast of the serialized extra, which the print path uses as the receipt data.
        receiptData 							= (ReceiptData) getIntent().getSerializableExtra("receiptData");


        cashSaleResponse						= (CashSaleResponseData)getIntent().getSerializableExtra("cashSaleResponseData");

        // For invoice "AB12" and voucher "V7" this yields "invoice no: ab12 voucher no: v7". Each
        // field is lowercased.
        invoiceInfo				= "invoice no: " + invoiceNo.toLowerCase() + " voucher no: " + voucherNo.toLowerCase();
        dateInfo				= "date/time: " + dateTime.toLowerCase();
        midTidInfo				= "mid: " + mid.toLowerCase() + " tid: " + tid.toLowerCase();
        amountInfo				= amountText;

        // Runs after the info strings are built, because setupViews writes them into the
        // receipt-details label.
        setupViews();
        // Binds at startup only when printer support is enabled. Otherwise the first print tap
        // binds the service and marks the print pending.
        if(PreferenceStore.isPrinterSupport() == true){
            bindPrintService();
        }
    }


    /**
     * Fills the top bar and the receipt-details label, hooks the submit, clear and print buttons,
     * and prepares the top-bar status image and its animation.
     */
    public void setupViews()
    {
        //topbar variables
        ((TextView)findViewById(R.id.topbar_LBL_heading)).setText(title);
        ((TextView)findViewById(R.id.topbar_LBL_heading)).setTypeface(sessionState.fontMedium);

        ((RelativeLayout)findViewById(R.id.top_bar_REL_content)).setBackgroundColor(getResources().getColor(R.color.green));


        ((LinearLayout)findViewById(R.id.topbar_LNR_topbar_menu)).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.creditsale_TXT_removecard)).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.creditsale_TXT_redceiptdetails)).setText(invoiceInfo +"\n"+ dateInfo +"\n"+ amountInfo);

        // The view gets the cash-sale response and the stored currency code before any signature
        // is drawn.
        signatureView  = (CashSaleReceiptView)findViewById(R.id.cashsalereceiptview_CSRV_receipt);
        signatureView.setCashSaleResponseData(cashSaleResponse, PreferenceStore.getCurrencyCode());

        ((ImageButton)findViewById(R.id.creditsale_BTN_submitsignature)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Submission is refused while a print is running, and the user only sees a
                // "printing in process" toast.
                if(printing == false)
                {
                    // A signature is required before submitting. Otherwise an info dialog asks the
                    // user to sign.
                    if(signatureView.isSignatureDrawn() == true)
                    {
                        //ignore repeated taps within two seconds
                        long currentTime = System.currentTimeMillis();
                        // Debounce: a second tap within 2000 ms of the previous tap does nothing.
                        if(currentTime - lastSubmitTime >= 2000){
                            // The shared controller is obtained with the gateway environment and
                            // network source stored in PreferenceStore.
                            MSWisepadController sdkController 		= MSWisepadController.getSharedMSWisepadController(MSCashSaleSignatureView.this, PreferenceStore.getGatewayEnvironment(), PreferenceStore.getNetworkSource(), null);
                            // Sends the reference id, session token, response data and signature
                            // view. The outcome arrives asynchronously in
                            // ReceiptResponseListener.onReponseData.
                            sdkController.processCashSaleReceipt(PreferenceStore.getReferenceId(), PreferenceStore.getSessionToken(), cashSaleResponse, signatureView, new ReceiptResponseListener());
                            // The progress dialog opens after the request is started and stays up
                            // until the response listener dismisses it.
                            progressDialog = new ProgressDialog(MSCashSaleSignatureView.this);
                            progressDialog.show();
                        }
                        // Recorded on every tap, including ignored ones, so repeated quick tapping
                        // keeps extending the blocked window.
                        lastSubmitTime = System.currentTimeMillis();
                    }else
                        SdkUtils.showInfoDialog(MSCashSaleSignatureView.this, title, getString(R.string.cashsalesignatureactivity_please_sign_the_receipt_to_proceed));

                }else
                    Toast.makeText(MSCashSaleSignatureView.this, getString(R.string.printing_in_process), Toast.LENGTH_SHORT).show();
            }
        });

        ((ImageButton)findViewById(R.id.creditsale_BTN_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Wipes the drawn signature, so isSignatureDrawn is false until the user signs
                // again.
                signatureView.clearSignature();
            }
        });

        printLayout        = (RelativeLayout)findViewById(R.id.creditsale_RLT_print);
        // The print handler picks the receipt format from the device type: WISEPOS_NEO uses the
        // device controller, and every other type uses the printer service.
        printLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // With signature printing enabled, a signature must be drawn first. Without it,
                // the receipt prints with no such check.
                if(PreferenceStore.isPrintSignature() == true)
                {
                    if(signatureView.isSignatureDrawn() == true)
                    {
                        if(MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO){
                            printWisePosReceipt();
                        }else
                            printPrinterReceipt();
                    }else
                        SdkUtils.showInfoDialog(MSCashSaleSignatureView.this, title, getString(R.string.cashsalesignatureactivity_please_sign_the_receipt_to_proceed));

                }else {
                    if(MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO){
                        printWisePosReceipt();
                    }else
                        printPrinterReceipt();
                }
            }
        });

        // The print control starts hidden when signature printing is off. The printer and device
        // connection callbacks set it visible again.
        if(PreferenceStore.isPrintSignature() == false)
            printLayout.setVisibility(View.GONE);

        // The top-bar status image starts invisible. The status receiver only swaps its drawable
        // and animation.
        topbarImage	= (ImageView)findViewById(R.id.topbar_IMG_position2);
        topbarImage.setVisibility(View.INVISIBLE);
        // Used by the status receiver for the blinking host-activity indicator.
        blinkAnimation 	= AnimationUtils.loadAnimation(this, R.anim.ms_alpha_anim);
    }

    /***
     * print receipt
     */
    private void printPrinterReceipt() {
        // Three cases: not bound means bind now and defer; bound with no service yet means defer;
        // otherwise build and print immediately.
        if(serviceBound) {
            // The binding was requested but onServiceConnected has not stored the service yet. The
            // printer's CONNECTED callback prints once pendingPrint is set.
            if(printerService == null) {
                pendingPrint	= true;
                return;
            }
            // Set before building so the submit button is blocked for the whole print. Printer
            // callbacks reset it.
            printing = true;

            PrinterReceiptBuilder receiptBuilder = new PrinterReceiptBuilder(this);

            receiptBytes = new ArrayList<>();
            // Builds one CASH receipt. It includes the current signature when the print-signature
            // preference is on.
            receiptBytes.add(receiptBuilder.build(
                    receiptData,
                    signatureView.getSignature(),
                    PreferenceStore.isPrintSignature(),
                    PrinterReceiptBuilder.ReceiptType.CASH));
            // Only the first built receipt is sent to the printer.
            if(receiptBytes.size() > 0)
                printerService.printData(receiptBytes.get(0));
        }else{
            // Deferred: binding is started and the print waits for a connection callback.
            pendingPrint	= true ;
            bindPrintService();
        }
    }

    /**
     * Device-controller counterpart of printPrinterReceipt. It uses the WisePOS receipt builder
     * and sends the whole receipt list through deviceController.print.
     */
    public void printWisePosReceipt() {
        if(serviceBound) {
            WisePosReceiptBuilder receiptBuilder = new WisePosReceiptBuilder(this);
            printing = true;

            receiptBytes = new ArrayList<>();
            receiptBytes.add(receiptBuilder.buildReceipt(
                    receiptData,signatureView.getSignature(),
                    PreferenceStore.isPrintSignature(),
                    WisePosReceiptBuilder.ReceiptType.CASH,
                    true));

            pendingPrint = true;
            // Nothing is sent while deviceController is still null, for example before the binder
            // arrives.
            if (receiptBytes.size() > 0 && deviceController != null) {

                deviceController.print(receiptBytes);
            }
        }else{
            // Unbound: start binding and leave the print pending for the CONNECTED callback.
            pendingPrint	= true ;
            bindPrintService();
        }
    }

    /**
     * Chooses the service from the current device type. The matching unbind in unbindPrintService
     * uses the same test.
     */
    void bindPrintService(){
        if(MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO){
            Intent intent = new Intent(MSCashSaleSignatureView.this, MSWisepadDeviceController.class);
            bindService(intent, deviceConnection, Context.BIND_AUTO_CREATE);
        }else {
            Intent intent = new Intent(MSCashSaleSignatureView.this, MSPrinterService.class);
            bindService(intent, printerConnection, Context.BIND_AUTO_CREATE);
        }
        // Marked bound right after the request, without waiting for onServiceConnected.
        serviceBound	= true;
    }
    /**
     * Does nothing unless a bind was requested. After onStop it clears serviceBound, so the next
     * print tap binds again.
     */
    void unbindPrintService(){
        if(serviceBound){

            if(MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO){
                unbindService(deviceConnection);
            }else
                unbindService(printerConnection);
            serviceBound	= false;
        }
    }

    /**
     * Shows the message in the reusable dialog unless suppressDialogs is set. Exceptions from
     * building or showing the dialog are caught and only printed.
     */
    private void showMessage(String message) {
        if (!suppressDialogs) {
            try{
                showCustomDialog(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the onReceiptClosed hook before finishing, so an override runs while the activity is
     * still alive.
     */
    public void finishWithResult()
    {
        onReceiptClosed();
        finish();
    }

    /***
     * handled onstart i.e when activity becomes visible
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered here and unregistered in onStop, so connection status updates arrive only
        // while the screen is visible.
        registerStatusReceiver();
        // Paired with NetworkConnectionHelper.unregister in onStop.
        NetworkConnectionHelper.register(this);
    }

    /***
     * handled onStop i.e when activity is no longer visible
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Must mirror registerStatusReceiver in onStart, because statusReceiver is replaced on
        // each start.
        unregisterStatusReceiver();
        NetworkConnectionHelper.unregister();
        // Unbinding errors are caught so onStop always completes. The service is then rebound on
        // the next print.
        try{
            unbindPrintService();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /***
     * handles connection status like connected, waiting on successfully and received response from host
     */
    private void registerStatusReceiver()
    {
        // Reads the "state" extra and compares it case-insensitively with three status messages
        // from NetworkStatusMessages. Any other state leaves the indicator unchanged.
        statusReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String connectionState = intent.getExtras().getString("state");
                // First status: the indicator blinks with the active image.
                if (connectionState.equalsIgnoreCase(NetworkStatusMessages.getStatusMessage(MSCashSaleSignatureView.this, 10007)))
                {
                    topbarImage.startAnimation(blinkAnimation);
                    topbarImage.setImageResource(R.drawable.ms_topbar_img_host_active);
                }
                else if(connectionState.equalsIgnoreCase(NetworkStatusMessages.getStatusMessage(MSCashSaleSignatureView.this, 10008)))
                {
                    // Second status: the animation is removed and the active image stays.
                    topbarImage.setAnimation(null);
                    topbarImage.setImageResource(R.drawable.ms_topbar_img_host_active);
                }else if(connectionState.equalsIgnoreCase(NetworkStatusMessages.getStatusMessage(MSCashSaleSignatureView.this, 10009)))
                {
                    // Third status: the animation is removed and the inactive image is shown.
                    topbarImage.setAnimation(null);
                    topbarImage.setImageResource(R.drawable.ms_topbar_img_host_inactive);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach the receiver.
        filter.addAction("com.mswipeWisepad.connection.status");
        registerReceiver(statusReceiver, filter);
    }
    private void unregisterStatusReceiver()
    {
        unregisterReceiver(statusReceiver);
    }

    /***
     * show custom alert dialog with info message
     * @param infoString
     */
    private void showCustomDialog(String infoString)
    {
        // The first call builds the dialog with a single OK button. Later calls only refresh the
        // title and message and show it again.
        if(customDialog == null)
        {
            customDialog = new Dialog(this, R.style.StyleCustomDlg_white);
            customDialog.setContentView(R.layout.ms_customdlg);
            // Touching outside does not close the dialog, but Back still does because it is
            // cancelable.
            customDialog.setCanceledOnTouchOutside(false);
            customDialog.setCancelable(true);

            SessionState sessionState = SessionState.getInstance();
            TextView    title			= (TextView)customDialog.findViewById(R.id.customdlg_TXT_title);
            title.setText(this.title);
            title.setTypeface(sessionState.fontLight);

            TextView    info			= (TextView)customDialog.findViewById(R.id.customdlg_TXT_Info);
            info.setText(infoString);
            info.setTypeface(sessionState.fontLight);

            RelativeLayout sdk_RLT_yes 	= (RelativeLayout)customDialog.findViewById(R.id.customdlg_sdk_RLT_yes);
            RelativeLayout sdk_RLT_no 	= (RelativeLayout)customDialog.findViewById(R.id.customdlg_sdk_RLT_no);
            Button sdk_BTN_yes 			= (Button)customDialog.findViewById(R.id.customdlg_BTN_yes);
            sdk_BTN_yes.setText(this.getResources().getString(R.string.ok));
            Button sdk_BTN_no 			= (Button)customDialog.findViewById(R.id.customdlg_BTN_no);
            sdk_BTN_no.setText(this.getResources().getString(R.string.cancel));
            // The No button is hidden, so the dialog offers only OK.
            sdk_RLT_no.setVisibility(View.GONE);

            sdk_RLT_yes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // OK only dismisses the dialog. No other action follows.
                    customDialog.dismiss();
                }
            });
            // Makes the dialog span the screen width.
            customDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            customDialog.show();
        }else
        {
            SessionState sessionState = SessionState.getInstance();
            TextView    title			= (TextView)customDialog.findViewById(R.id.customdlg_TXT_title);
            title.setText(this.title);
            title.setTypeface(sessionState.fontLight);

            TextView    info			= (TextView)customDialog.findViewById(R.id.customdlg_TXT_Info);
            info.setText(infoString);
            info.setTypeface(sessionState.fontLight);
        }
        customDialog.show();
    }

    /**
     * Called just before the activity finishes with its result; empty by default.
     */
    public void onReceiptClosed()
    {
    }

    /**
     * Internal Classes
     *
     */
    public class CheckableDeviceAdapter extends BaseAdapter
    {
        /**
         * Parallel to labels: each entry is "no" for an unselected row and any other value, in
         * practice "yes", for a selected row.
         */
        ArrayList<String> checked 	= null;
        ArrayList<String> labels 	= null;
        Context context 			= null;

        /**
         * Keeps the given lists by reference, so changes made to them after construction show up
         * on the next notifyDataSetChanged.
         */
        public CheckableDeviceAdapter(Context mycontext, ArrayList<String> mylabels, ArrayList<String> mychecked)
        {
            labels 		= mylabels;
            checked		= mychecked;
            context 	= mycontext;
        }
        @Override
        public int getCount() {
            // Row count comes from labels, so checked must have at least as many entries.
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object or id is exposed. Row clicks work by position only.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent) {

            // Recycled row views are reused and only inflated when the list gives none.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.ms_appcustomlstitem, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.appcustomlistitem_TXT_title);
            // A null label leaves the row's text unchanged, which on a recycled view may be
            // another row's name.
            if(labels.get(position) != null)
            {
                title.setText(labels.get(position));
            }

            ImageView icon = (ImageView)convertView.findViewById(R.id.appcustomlistitem_IMG_radiobutton);

            // Any value other than "no" (case-insensitive) shows the active radio icon.
            if(checked.get(position).equalsIgnoreCase("no"))
            {
                icon.setBackgroundResource(R.drawable.ms_radio_button_inactive);
            }else
            {
                icon.setBackgroundResource(R.drawable.ms_radio_button_active);
            }
            return convertView;
        }
    }

    /**
     * PAIRED DEVICES ASYNC TASK
     *
     */
    private class PairedDevicesTask extends AsyncTask<String, Void, String>
    {
        /**
         * runInBackground returns an empty string at once, so the task only moves the dialog
         * creation to onPostExecute on the UI thread.
         */
        @Override
        protected String doInBackground(String... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showDeviceList(result);
        }

        /**
         * Builds a picker dialog listing the names of pairedDevices, with the first device
         * preselected. Confirming connects the selected printer through the printer service.
         */
        protected void showDeviceList(final String unused){

            final	Dialog dialog = SdkUtils.createAppDialog(MSCashSaleSignatureView.this,
                    MSCashSaleSignatureView.this.getResources().getString(R.string.cashsalesignatureactivity_paired_devices),
                    MSCashSaleSignatureView.this.getString(R.string.done),
                    "");

            final ArrayList<String> 	listItems 			= new ArrayList<String>();
            for(int i = 0; i < pairedDevices.size(); i++)
            {
                listItems.add(pairedDevices.get(i).getName());
            }
            ListView listView = (ListView)dialog.findViewById(R.id.application_customdlg_LST_applications);
            final ArrayList<String> 	listChecked			= new ArrayList<String>();
            for(int i = 0; i < listItems.size(); i++)
            {
                // Row 0 starts checked, so confirming without a choice connects the first paired
                // device.
                if(i == 0)
                {
                    listChecked.add("yes");
                }else
                {
                    listChecked.add("no");
                }
            }
            final CheckableDeviceAdapter  adapter			= new CheckableDeviceAdapter(MSCashSaleSignatureView.this, listItems, listChecked);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3)
                {
                    for(int i = 0; i < listItems.size(); i++)
                    {
                        if(i == position)
                        {
                            listChecked.add(position, "yes");
                        }else
                        {
                            listChecked.add(i, "no");
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            // Confirm handler: the first "yes" entry decides the device, falling back to index 0
            // if none is found.
            RelativeLayout yes		= (RelativeLayout)dialog.findViewById(R.id.application_customdlg_RLT_yes);
            yes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    int index = 0;
                    for(int i = 0; i< listChecked.size(); i++)
                    {
                        if(listChecked.get(i).equalsIgnoreCase("yes") == true)
                        {
                            index = i;
                            break;
                        }
                    }
                    // The print control is disabled while the chosen printer connects.
                    // DeviceResponseListener's CONNECTED branch re-enables it.
                    printLayout.setEnabled(false);
                    devicePicked		= true;
                    // The connect request is skipped when the printer service is not bound yet.
                    // The dialog still closes.
                    if(printerService != null)
                        printerService.connectDevice(pairedDevices.get(index));
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        /**
         * Returns an empty string, which showDeviceList receives but does not use.
         */
        protected String runInBackground(String... params)
        {
            return "";
        }
    }

    /**
     * Code to wait for certain time for printer to respond
     *
     */
    class WaitTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Activity whose pendingAction and sessionState the task reads and clears.
         */
        MSCashSaleSignatureView activity 				= null;

        @Override
        protected Void doInBackground(Void... wisePadConnections) {
            // Runs the timed wait off the UI thread. Printer callbacks may cancel it early.
            return waitLoop(wisePadConnections);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishIfNeeded(result);
        }

        @Override
        protected void onCancelled()
        {
            // On cancellation, only a "stopbluetooth" action finishes the activity. "backbutton"
            // and "onlinesubmit" leave it open, and pendingAction is cleared in every case.
            SessionState ss		= activity.sessionState;
            if(!activity.pendingAction.equalsIgnoreCase("backbutton") &&
                    !activity.pendingAction.equalsIgnoreCase("onlinesubmit"))
            {

                if(activity.pendingAction.equalsIgnoreCase("stopbluetooth") == true)
                {
                    try
                    {
                        notify();
                    }catch(Exception ex){}
                    activity.finish();
                }
            }
            activity.pendingAction	= "";
        }

        /**
         * Sleeps in one-second steps up to 15 times, or 6 times for "stopbluetooth", and stops
         * early once cancelled. A stopbluetooth wait therefore ends after at most about 6 seconds.
         */
        protected Void waitLoop(Void... params)
        {
            SessionState sessionState 	= activity.sessionState;
            //shorter wait in case of stopbluetooth request
            int maxLoop	= 15;
            if(activity.pendingAction.equalsIgnoreCase("stopbluetooth") == true )
                maxLoop	= 6;

            int counter 				= 0;
            // isCancelled is checked before each sleep, so a cancel takes effect within about one
            // second.
            while(counter < maxLoop && !isCancelled()){
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {}

                counter++;
            }

            SessionState ss				= activity.sessionState;
            return null;
        }

        /**
         * Runs when the wait ends without cancellation. It applies the same rule as onCancelled:
         * only "stopbluetooth" finishes the activity, and pendingAction is always cleared.
         */
        protected void finishIfNeeded(Void result)
        {
            SessionState ss				= activity.sessionState;
            if(!activity.pendingAction.equalsIgnoreCase("backbutton") &&
                    !activity.pendingAction.equalsIgnoreCase("onlinesubmit"))
            {
                //second check for exit in case of stopbluetooth command
                if(activity.pendingAction.equalsIgnoreCase("stopbluetooth") == true)
                {
                    activity.finish();
                }
            }
            activity.pendingAction	= "";
        }

    }

    /***
     * Handles the response of the cash sale receipt submission
     *
     */
    class ReceiptResponseListener implements MSWisepadControllerResponseListener
    {
        /**
         * Dismisses the progress dialog, takes the status and message from the receipt response,
         * and shows a dialog. Its OK button returns the transaction fields to the caller and
         * finishes.
         */
        @Override
        public void onReponseData(MSDataStore msDataStore)
        {
            if(progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The store is cast to CashSaleReceiptResponseData, so this listener only fits
            // processCashSaleReceipt responses.
            CashSaleReceiptResponseData responseData		= (CashSaleReceiptResponseData)msDataStore;
            // The status selects which message is shown: the success message when true, the
            // failure reason when false.
            signatureUpdated 	= responseData.getResponseStatus();
            if(signatureUpdated == true)
            {
                responseMessage	= responseData.getResponseSuccessMessage();
            }else
            {
                responseMessage	= responseData.getResponseFailureReason();
            }

            final Dialog dialog = SdkUtils.createDialog(MSCashSaleSignatureView.this,
                    title,
                    responseMessage,
                    SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);

            RelativeLayout yes 	= (RelativeLayout)dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
            yes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The result intent is built only when the user taps OK, so the activity stays
                    // open until then.
                    dialog.dismiss();
                    Intent i 	= new Intent();

                    // "status" is true in both cases. Success or failure is carried by
                    // "signatureUpdateStatus".
                    i.putExtra("status", 				true);
                    i.putExtra("mInvoiceNo", 			invoiceNo);
                    i.putExtra("mVoucherNo", 			voucherNo);
                    i.putExtra("mDate", 				dateTime);
                    i.putExtra("mMID", 					mid);
                    i.putExtra("mTID", 					tid);
                    // This is the prefixed display text built in onCreate, not the raw amount
                    // extra.
                    i.putExtra("mAmt", 					amountText);
                    i.putExtra("receiptDetail", 		receiptDetail);

                    // Both branches write the same message to "statusMessage" and "errMsg". Only
                    // the boolean differs.
                    if(signatureUpdated == true)
                    {
                        i.putExtra("signatureUpdateStatus", true);
                        i.putExtra("statusMessage", 		responseMessage);
                        i.putExtra("errMsg", 				responseMessage);
                    }else
                    {
                        i.putExtra("signatureUpdateStatus", false);
                        i.putExtra("statusMessage", 		responseMessage);
                        i.putExtra("errMsg", 				responseMessage);
                    }
                    // The result is set before finishWithResult so it is delivered when the
                    // activity finishes.
                    setResult(RESULT_OK, i);
                    finishWithResult();
                }
            });
            dialog.show();
        }

    }

    /**
     * Receives device controller events. Only the connection, error and print-result callbacks act
     * here, and the others are empty.
     */
    class DeviceResponseListener implements MSWisepadDeviceControllerResponseListener
    {

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        }

        @Override
        public void onReturnWisepadConnection(WisePadConnection connectionStatus, BluetoothDevice activeBluetoothDevice) {
            String errorString ="";
            // CONNECTED clears the printing flag, shows and re-enables the print control, and
            // cancels a running waitTask for "backbutton" or "onlinesubmit".
            if(connectionStatus == WisePadConnection.WisePadConnection_CONNECTED){
                printing = false;
                printLayout.setVisibility(View.VISIBLE);
                printLayout.setEnabled(true);

                SessionState sessionState 	= MSCashSaleSignatureView.this.sessionState;
                if((pendingAction.equalsIgnoreCase("backbutton") ||
                        pendingAction.equalsIgnoreCase("onlinesubmit")) &&
                        waitTask != null &&
                        waitTask.getStatus() != AsyncTask.Status.FINISHED){
                    waitTask.cancel(true);
                }
                // Printing runs on a new thread. With signature printing on, it prints only if a
                // print was pending; with it off, it prints on every connection.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try {
                            if(PreferenceStore.isPrintSignature() == true)
                            {
                                if(pendingPrint == true)
                                {
                                    if(MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO){
                                        printWisePosReceipt();
                                    }else
                                        printPrinterReceipt();
                                    pendingPrint	= false;
                                }
                            }else {
                                //print anyway
                                if(MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO){
                                    printWisePosReceipt();
                                }else
                                    printPrinterReceipt();
                                pendingPrint	= false;
                            }

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }.start();
            }
            else{
                // CONNECTING shows no message. NOT_CONNECTED and DIS_CONNECTED get their own
                // texts, and other states show nothing.
                if(connectionStatus != WisePadConnection.WisePadConnection_CONNECTING)
                {
                    if(connectionStatus == WisePadConnection.WisePadConnection_NOT_CONNECTED)
                        errorString = getString(R.string.device_not_connected);
                    else if(connectionStatus == WisePadConnection.WisePadConnection_DIS_CONNECTED)
                        errorString = getString(R.string.device_disconnected);
                }
            }
            // A dialog appears only when a state above produced text.
            if(errorString.length() > 0)
            {
                SdkUtils.showInfoDialog(MSCashSaleSignatureView.this, title, errorString);
            }
        }

        @Override
        public void onReturnWispadNetwrokSettingInfo(MSWisepadDeviceControllerResponseListener.WispadNetwrokSetting wispadNetwrokSetting, boolean isApiAccessSuccess, Hashtable<String, Object> wispadNetwrokSettingHashTable) {

        }

        @Override
        public void onRequestWisePadCheckCardProcess(MSWisepadDeviceControllerResponseListener.CheckCardProcess checkCardProcess, ArrayList<String> paramCustomAppJson) {

        }

        @Override
        public void onRequestDisplayWispadStatusInfo(MSWisepadDeviceControllerResponseListener.DisplayText displayText) {

        }

        @Override
        public void onReturnWisePadOfflineCardTransactionResults(MSWisepadDeviceControllerResponseListener.CheckCardProcessResults checkCardProccessReults, Hashtable<String, Object> tagsData) {

        }

        @Override
        public void onReturnFunctionKeyResult(MSWisepadDeviceControllerResponseListener.FunctionKeyResult functionKeyResult) {

        }

        @Override
        public void onError(MSWisepadDeviceControllerResponseListener.Error error, String errorMessage) {
            // Any device error ends the print state and stops a running wait for "backbutton" or
            // "onlinesubmit".
            printing = false;
            if((pendingAction.equalsIgnoreCase("backbutton") ||
                    pendingAction.equalsIgnoreCase("onlinesubmit")) &&
                    waitTask != null &&
                    waitTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                waitTask.cancel(true);
            }
        }

        @Override
        public void onReturnNfcDetectCardResult(MSWisepadDeviceControllerResponseListener.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> decodeData) {

        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean responseCode, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onPrintResult(MSWisepadDeviceControllerResponseListener.PrintResult printResult) {
            // The print has ended, so submission is unblocked before the result is mapped to a
            // message.
            printing = false;
            if((pendingAction.equalsIgnoreCase("backbutton") ||
                    pendingAction.equalsIgnoreCase("onlinesubmit")) &&
                    waitTask != null &&
                    waitTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                waitTask.cancel(true);
            }
            String errorString ="";
            // Success and four failure results map to texts. PRINT_PRINTER_ERROR reuses the
            // command-not-available text, and any other result shows no dialog.
            if(printResult == MSWisepadDeviceControllerResponseListener.PrintResult.PRINT_SUCCESS){
                errorString = getString(R.string.printer_command_success);
            }
            else if(printResult == MSWisepadDeviceControllerResponseListener.PrintResult.PRINT_NO_PAPER_OR_COVER_OPENED ){
                errorString = getString(R.string.no_paper);
            }
            else if(printResult == MSWisepadDeviceControllerResponseListener.PrintResult.PRINT_WRONG_PRINTER_COMMAND){
                errorString = getString(R.string.printer_command_not_available);
            }
            else if(printResult == MSWisepadDeviceControllerResponseListener.PrintResult.PRINT_OVERHEAT){
                errorString = getString(R.string.printer_overheat);
            }else if(printResult == MSWisepadDeviceControllerResponseListener.PrintResult.PRINT_PRINTER_ERROR){
                errorString = getString(R.string.printer_command_not_available);
            }
            if(errorString.length() > 0)
            {
                SdkUtils.showInfoDialog(MSCashSaleSignatureView.this, title, errorString);
            }
        }


    }

    /**
     * Receives printer service events through printerListener. It updates the printing flag, the
     * print control, the paired-device picker and the user messages.
     */
    class PrinterStatusListener extends PrinterEventListener
    {
        @Override
        public void onConnectionStateChanged(PrinterConnectionState printerConnectionState) {
            // The base class handling runs before this screen's updates.
            super.onConnectionStateChanged(printerConnectionState);
            // WAITINGFORCONNECTION shows an informational dialog whose OK only closes it.
            if(printerConnectionState == PrinterConnectionState.WAITINGFORCONNECTION)
            {
                printing = false;
                printLayout.setVisibility(View.VISIBLE);
                //non cancellable dialog
                final Dialog dialog = SdkUtils.createDialog(MSCashSaleSignatureView.this,
                        title,
                        getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting),
                        SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);

                RelativeLayout yes 	= (RelativeLayout)dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
                yes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else if(printerConnectionState == PrinterConnectionState.CONNECTED)
            {
                // CONNECTED mirrors the device listener's connected branch, but the printing
                // thread first sleeps one second.
                printing = false;
                printLayout.setVisibility(View.VISIBLE);
                SessionState sessionState 	= MSCashSaleSignatureView.this.sessionState;
                if((pendingAction.equalsIgnoreCase("backbutton") ||
                        pendingAction.equalsIgnoreCase("onlinesubmit")) &&
                        waitTask != null &&
                        waitTask.getStatus() != AsyncTask.Status.FINISHED){
                    waitTask.cancel(true);
                }
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try {
                            Thread.sleep(1000);
                            if(PreferenceStore.isPrintSignature() == true)
                            {
                                if(pendingPrint == true)
                                {
                                    // pendingPrint is cleared before printing, so if
                                    // printerService is still null, printPrinterReceipt can set it
                                    // again for a later connection.
                                    pendingPrint	= false;
                                    if(MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO){
                                        printWisePosReceipt();
                                    }else
                                        printPrinterReceipt();
                                }
                            }else {
                                //print anyway
                                if(MSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_NEO){
                                    printWisePosReceipt();
                                }else
                                    printPrinterReceipt();
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            else if(printerConnectionState == PrinterConnectionState.DISCONNECTED)
            {
                // DISCONNECTED resets the picker state and cancels a running waitTask for
                // "stopbluetooth" too, not only for "backbutton" and "onlinesubmit".
                printing = false;
                printLayout.setVisibility(View.VISIBLE);
                devicePicked	= false;
                pairedIndex	= 0;
                SessionState sessionState 	= MSCashSaleSignatureView.this.sessionState;
                if((pendingAction.equalsIgnoreCase("backbutton") ||
                        pendingAction.equalsIgnoreCase("onlinesubmit") ||
                        pendingAction.equalsIgnoreCase("stopbluetooth")) &&
                        waitTask != null &&
                        waitTask.getStatus() != AsyncTask.Status.FINISHED){
                    waitTask.cancel(true);
                }
            }
            else
            {
                // PRINTING needs no action. printing is reset by the result or error callbacks.
                if(printerConnectionState == PrinterConnectionState.PRINTING)
                {
                    //nothing to do while printing
                }
            }
        }

        @Override
        public void onPairingResult(PrinterPairingResult printerPairingResult, ArrayList<BluetoothDevice> pairedDevicesArrayList) {
            // Every pairing result first resets printing and devicePicked and makes the print
            // control visible.
            super.onPairingResult(printerPairingResult, pairedDevicesArrayList);
            String errorString			=	"";
            printing = false;
            printLayout.setVisibility(View.VISIBLE);
            devicePicked		= false;
            if(printerPairingResult == PrinterPairingResult.NO_PAIRED_DEVICE_FOUND)
            {
                errorString = getString(R.string.no_paired_printer_found_please_pair_the_printer_from_your_phones_bluetooth_settings_and_try_again);
            }
            else if(printerPairingResult == PrinterPairingResult.MULTIPLE_PAIRED_DEVICE)
            {
                // Several paired printers: the list is stored, the picker runs, and the print
                // control stays disabled until a device is chosen. No message is shown.
                pairedDevices = pairedDevicesArrayList;
                new PairedDevicesTask().execute();
                printLayout.setEnabled(false);
                return;
            }
            else if(printerPairingResult == PrinterPairingResult.BLUETOOTH_OFF)
            {
                // Bluetooth off: the system prompt to enable it is started with request code 0,
                // and no message is shown.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0);
            }
            else if(printerPairingResult == PrinterPairingResult.UNKNOWN)
            {
                errorString = getString(R.string.unable_to_connect_to_the_bluetooth_printer);
            }
            else if(printerPairingResult == PrinterPairingResult.CONNECTING)
            {
                errorString = getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting);
            }
            else if(printerPairingResult == PrinterPairingResult.WISEPAD_SWITCHED_OFF)
            {
                // Printer switched off: a dialog whose OK disconnects the printer service. It
                // returns early so the generic message below is skipped.
                final Dialog dialog = SdkUtils.createCustomDialog(MSCashSaleSignatureView.this,
                        title,
                        getString(R.string.printer_not_connected_please_make_sure_that_the_printer_is_switched_on),
                        SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO,
                        MSCashSaleSignatureView.this.getResources().getString(R.string.connect),MSCashSaleSignatureView.this.getResources().getString(R.string.close));

                final RelativeLayout yes = (RelativeLayout)dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
                Button ok = (Button)dialog.findViewById(R.id.customdlg_BTN_yes);
                ok.setText(MSCashSaleSignatureView.this.getResources().getString(R.string.ok));

                yes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        printerService.disconnect();

                    }
                });
                dialog.show();
                return;
            }

            else if(printerPairingResult == PrinterPairingResult.PRINTING_IN_PROGRESS)
            {
                //printing in progress
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MSCashSaleSignatureView.this, getString(R.string.printing_in_process), Toast.LENGTH_SHORT).show();

                    }
                });
            }

            // Results that only set errorString are shown through showMessage, which respects
            // suppressDialogs.
            if(errorString.length() > 0)
            {
                showMessage(errorString);
            }

        }

        @Override
        public void onDeviceInfo(Hashtable<String, String> deviceInfo) {
            String productId = deviceInfo.get("productId");
            String firmwareVersion = deviceInfo.get("firmwareVersion");
            String bootloaderVersion = deviceInfo.get("bootloaderVersion");
            String bluetoothModuleVersion = deviceInfo.get("hardwareVersion");
            String usbConnected = deviceInfo.get("isUsbConnected");
            String charging = deviceInfo.get("isCharging");
            String batteryLevel = deviceInfo.get("batteryLevel");

            String info = getString(R.string.product_id)+productId;
            info+="\n";
            info+=getString(R.string.firmware_version)+firmwareVersion;
            info+="\n";
            info+=getString(R.string.bootloader_version)+bootloaderVersion;
            info+="\n";
            info+=getString(R.string.hardware_version)+bluetoothModuleVersion;
            info+="\n";
            info+=getString(R.string.usb)+usbConnected;
            info+="\n";
            getString(R.string.charge);
            getString(R.string.battery_level);
            SessionState sessionState 	= MSCashSaleSignatureView.this.sessionState;
        }

        @Override
        public void onPrinterResult(SimplyPrintController.PrinterResult arg0) {
            // Any print result ends the print state and shows the print control again.
            printing = false;
            printLayout.setVisibility(View.VISIBLE);
            String errorString			=	"";
            // SUCCESS, NO_PAPER, WRONG_CMD and OVERHEAT map to texts. Other results leave
            // errorString empty.
            if(arg0 == SimplyPrintController.PrinterResult.SUCCESS)
            {
                errorString = getString(R.string.printer_command_success);
            }
            else {
                if(arg0 == SimplyPrintController.PrinterResult.NO_PAPER)
                {
                    errorString = getString(R.string.no_paper);
                }
                else if(arg0 == SimplyPrintController.PrinterResult.WRONG_CMD)
                {
                    errorString = getString(R.string.wrong_printer_cmd);
                }
                else if(arg0 == SimplyPrintController.PrinterResult.OVERHEAT)
                {
                    errorString = getString(R.string.printer_overheat);
                }
            }

            showMessage(errorString);
        }

        @Override
        public void onPrinterReady() {
            // Marks the printer as idle and the last job as done.
            printing = false;
            printDone			= true;
        }

        @Override
        public void onBatteryStatus(SimplyPrintController.BatteryStatus arg0) {
            String errorString			=	"";
            // LOW and CRITICALLY_LOW choose the battery warnings. The dialog call runs for every
            // status, with any exception caught and printed.
            if(arg0 == SimplyPrintController.BatteryStatus.LOW)
            {
                errorString = getString(R.string.printer_battery_low);
            }
            else if(arg0 == SimplyPrintController.BatteryStatus.CRITICALLY_LOW)
            {
                errorString = getString(R.string.printer_battery_critically_low);
            }
            try{
                SdkUtils.showInfoDialog(MSCashSaleSignatureView.this, title, errorString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPrinterError(SimplyPrintController.Error arg0)
        {
            // A printer error ends the print state and cancels a running wait for "backbutton" or
            // "onlinesubmit".
            printing = false;
            if((pendingAction.equalsIgnoreCase("backbutton") ||
                    pendingAction.equalsIgnoreCase("onlinesubmit"))	&&
                    waitTask != null &&
                    waitTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                waitTask.cancel(true);
            }
            String errorString			=	"";
            // Each known SimplyPrintController error maps to its own string. Unlisted errors leave
            // the text empty.
            if(arg0 == SimplyPrintController.Error.UNKNOWN)
            {
                errorString = getString(R.string.printer_unknown_error);
            }
            else if(arg0 == SimplyPrintController.Error.CMD_NOT_AVAILABLE)
            {
                errorString = getString(R.string.printer_command_not_available);
            }
            else if(arg0 == SimplyPrintController.Error.TIMEOUT)
            {
                errorString = getString(R.string.printer_device_no_response);
            }
            else if(arg0 == SimplyPrintController.Error.DEVICE_BUSY)
            {
                errorString = getString(R.string.printer_device_busy);
            }
            else if(arg0 == SimplyPrintController.Error.INPUT_OUT_OF_RANGE)
            {
                errorString = getString(R.string.printer_out_of_range);
            }
            else if(arg0 == SimplyPrintController.Error.INPUT_INVALID)
            {
                errorString = getString(R.string.printer_input_invalid);
            }
            else if(arg0 == SimplyPrintController.Error.CRC_ERROR)
            {
                errorString = getString(R.string.printer_crc_error);
            }
            else if(arg0 == SimplyPrintController.Error.FAIL_TO_START_BTV2)
            {
                errorString = getString(R.string.printer_fail_to_start_bluetooth);
            }
            else if(arg0 == SimplyPrintController.Error.COMM_LINK_UNINITIALIZED)
            {
                errorString = getString(R.string.printer_comm_link_uninitialized);
            }
            else if(arg0 == SimplyPrintController.Error.BTV2_ALREADY_STARTED)
            {
                errorString = getString(R.string.printer_bluetooth_already_started);
            }

            SessionState sessionState 	= MSCashSaleSignatureView.this.sessionState;
            showMessage(errorString);
            // The print control becomes visible again after an error so the user can retry.
            printLayout.setVisibility(View.VISIBLE);
        }
    }


}
