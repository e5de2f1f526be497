/*
 * Hosts the Flutter UI and connects it to a card-reader controller service and a card-sale
 * activity from the Wisepad SDK. configureFlutterEngine opens three channels: a device event
 * stream whose listener binds the controller service, a payment-result event stream, and a method
 * channel whose makeTransaction call launches the sale activity. On Android 12 and later, the bind
 * waits for the Bluetooth permission grant. Once the service connects, the controller is
 * initialised with the inner observer, which pushes connection states and errors into the device
 * stream. The sale activity's result comes back through onActivityResult, is reported on the
 * payment-result stream and is followed by a disconnect request; onStop unbinds the service.
 */
package com.belsavia.dine_touch_pos;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController.DeviceType;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController.WisepadCheckCardMode;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.view.MSAARHandlerActivity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class MainActivity extends FlutterActivity {

    /**
     * The three names must match the strings the Dart side opens; device and payment_result are
     * event streams, payment takes method calls.
     */
    private static final String DEVICE_CHANNEL = "com.belsavia.dine_touch_pos/device";
    private static final String PAYMENT_CHANNEL = "com.belsavia.dine_touch_pos/payment";
    private static final String PAYMENT_RESULT_CHANNEL = "com.belsavia.dine_touch_pos/payment_result";
    /**
     * Sink of the device stream, set in onListen; it stays null until Dart starts listening on
     * that channel.
     */
    private EventChannel.EventSink events;
    /**
     * Sink of the payment-result stream; onActivityResult reports only while it is set, so a
     * result arriving before Dart listens is not delivered.
     */
    private EventChannel.EventSink eventPayments;

    /**
     * Obtained from the binder in onServiceConnected and cleared in onServiceDisconnected; each of
     * the four wrapper methods below checks it for null, so they do nothing while no service is
     * bound.
     */
    public MSWisepadDeviceController mMSWisepadDeviceController = null;
    /**
     * Handed to the controller in onServiceConnected; onListen and the permission callback create
     * a new one just before each bind.
     */
    public MSWisepadDeviceObserver mMSWisepadDeviceObserver = null;
    /**
     * Set by the first initiateWisepadConnection call even if no controller was bound at that
     * moment, and nothing in this class resets it.
     */
    protected boolean isConnetCalled = false;

    /**
     * processCardSale uses this as the intent's type, not as its action.
     */
    private static final String MS_CARDSALE_ACTIVITY_INTENT_ACTION = "mswipe.wisepad.sdk.CardSaleAction";
    /**
     * onActivityResult uses this code to pick out the sale activity's result.
     */
    public static final int MS_CARDSALE_ACTIVITY_REQUEST_CODE = 1003;


    /**
     * super is called first so the plugins registered by FlutterActivity are set up before these
     * channels are added.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Dart receives connection-state names and WisePadConnection_FAIL errors on this stream.
        new EventChannel(
                flutterEngine.getDartExecutor(),
                DEVICE_CHANNEL).setStreamHandler(
                new EventChannel.StreamHandler() {
                    private BroadcastReceiver chargingStateChangeReceiver;

                    @Override
                    public void onListen(Object arguments, final EventChannel.EventSink events) {
                        // Stored on the activity so the service connection and the observer, which
                        // run outside this handler, send to the same sink.
                        MainActivity.this.events = events;

                        // Android 12 and later need BLUETOOTH_CONNECT at runtime; with it denied,
                        // the service is not bound in this call but in onRequestPermissionsResult
                        // after the grant.
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // onRequestPermissionsResult checks for request code 2 before it
                            // binds.
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                        }else {
                            // A fresh observer is needed before binding because onServiceConnected
                            // passes this field to the controller.
                            mMSWisepadDeviceObserver = new MSWisepadDeviceObserver();

                            // The bind runs 1000 ms later on the looper of the calling thread,
                            // which Handler() with no argument picks up.
                            new Handler ().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Bind the Wisepad device controller service
                                        doBindMswipeWisepadDeviceService();
                                    } catch (Exception e) {
                                        // The exception is caught and sent to Dart as a stream
                                        // error; an exception escaping a posted Runnable would
                                        // crash the app's main thread.
                                        if (events != null)
                                            events.error("WisePadConnection_FAIL", "error: " + e.getMessage(), null);
                                    }
                                }
                            }, 1000);
                        }



                    }

                    @Override
                    public void onCancel(Object arguments) {
                        // Nothing in this handler registers a receiver, so there may be none
                        // to unregister.
                        if (chargingStateChangeReceiver != null)
                            unregisterReceiver(chargingStateChangeReceiver);
                        // Cleared so that a second cancel does not try to unregister the same
                        // receiver again.
                        chargingStateChangeReceiver = null;
                    }
                }
        );

        // Payment-result stream: onListen only stores the sink that onActivityResult writes to,
        // and cancelling leaves the stored sink in place.
        new EventChannel(
                flutterEngine.getDartExecutor(),
                PAYMENT_RESULT_CHANNEL).setStreamHandler(
                new EventChannel.StreamHandler() {
                    private BroadcastReceiver chargingStateChangeReceiver;

                    @Override
                    public void onListen(Object arguments, final EventChannel.EventSink events) {
                        MainActivity.this.eventPayments = events;
                    }

                    @Override
                    public void onCancel(Object arguments) {
                    }
                }
        );

        // The sale outcome is not returned through result; it arrives later as an event on the
        // payment-result stream.
        new MethodChannel(flutterEngine.getDartExecutor(), PAYMENT_CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            if (call.method.equals("makeTransaction")) {
                                // Arguments are read from the Dart map by key, and a missing key
                                // gives null; username, password and Amount are trimmed in
                                // processCardSale, so those three must be present.
                                String username = call.argument("username");
                                String password = call.argument("password");
                                String Amount = call.argument("Amount");
                                String Reciept = call.argument("Reciept");
                                String Notes = call.argument("Notes");
                                processCardSale(username, password, Amount, Reciept, Notes);
                            } else {
                                // Any method name other than makeTransaction is reported back to
                                // Dart as not implemented.
                                result.notImplemented();
                            }
                        }
                );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the activity an observer from creation onward; the bind paths replace it before
        // binding.
        mMSWisepadDeviceObserver = new MSWisepadDeviceObserver();
    }

    @Override
    protected void onStop() {
        // Unbind errors are printed and swallowed so super.onStop still runs; the service is bound
        // again only by onListen's delayed task or by a permission grant.
        try {
            doUnbindMswipeWisepadDeviceService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Binds only for request code 2 with the first result granted. A denial, or an empty array
        // from an interrupted request, leaves the service unbound and sends nothing to Dart.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mMSWisepadDeviceObserver = new MSWisepadDeviceObserver();
            try {
                // This bind happens at once, unlike the bind in onListen, which waits 1000 ms.
                doBindMswipeWisepadDeviceService();
            } catch (Exception e) {
                if (events != null)
                    events.error("WisePadConnection_FAIL", "error: " + e.getMessage(), null);
            }
        }
    }

    /**
     * The outcome of connect is not returned here; it reaches Dart through the observer's
     * onReturnWisepadConnection.
     */
    public void initiateWisepadConnection(){
        if (!isConnetCalled) {
            if (mMSWisepadDeviceController != null) {
                mMSWisepadDeviceController.connect();
            }

            isConnetCalled = true;
        }
    }

    /**
     * The reply comes back through the observer's onReturnDeviceInfo callback.
     */
    public void requestDeviceInfo(){
        if (mMSWisepadDeviceController != null)
            mMSWisepadDeviceController.getDeviceInfo();
    }

    /**
     * onActivityResult calls this after every card-sale result.
     */
    public void requestDisconnect(){
        if (mMSWisepadDeviceController != null)
            mMSWisepadDeviceController.disconnect();
    }

    /**
     * Returns WisePadConnection_NOT_CONNECTED whenever no controller is bound.
     */
    public WisePadConnection getWisePadConnectionState() {
        if (mMSWisepadDeviceController != null) {
            return mMSWisepadDeviceController.getWisepadConnectionState();
        }
        return WisePadConnection.WisePadConnection_NOT_CONNECTED;
    }

    // Enable access to Wisepad using SDK.

    void doBindMswipeWisepadDeviceService() {
        // If the controller service is already running, CONNECTED is sent on the device stream and
        // nothing is bound, so mMSWisepadDeviceController keeps its current value. Otherwise
        // BIND_AUTO_CREATE creates the service if needed, and the controller arrives in
        // onServiceConnected. Both callers run only after onListen has set events.
        if(!isMyServiceRunning(MSWisepadDeviceController.class))
            bindService(new Intent(this,MSWisepadDeviceController.class), mMSWisepadDeviceControllerService, Context.BIND_AUTO_CREATE);
        else
            events.success(WisePadConnection.WisePadConnection_CONNECTED.name());
    }

    /**
     * Compares each running service's class name with serviceClass's; Integer.MAX_VALUE removes
     * the limit on how many entries are returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True from onServiceConnected until onServiceDisconnected or
     * doUnbindMswipeWisepadDeviceService. It guards unbindService, which throws
     * IllegalArgumentException for a connection that is not bound.
     */
    public boolean mIsMSWisepasConnectionServiceBound;
    private ServiceConnection mMSWisepadDeviceControllerService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast works only because the service runs in this process and its binder is
                // the LocalBinder object itself; any other binder throws ClassCastException, which
                // the catch below reports.
                MSWisepadDeviceController.LocalBinder mLocalBinder = (MSWisepadDeviceController.LocalBinder)service;
                mMSWisepadDeviceController = mLocalBinder.getService();
                mIsMSWisepasConnectionServiceBound = true;

                if (mMSWisepadDeviceController != null) {
                    // WISEPOS_PLUS and WISEPOS_NEO accept tap as well as swipe and insert. Other
                    // device types accept only swipe or insert and are also taken out of USB
                    // connection mode, which agrees with isWisepadUSBMode false in the sale
                    // intent.
                    if(MSWisepadDeviceController.getDeviceType() == DeviceType.WISEPOS_PLUS || MSWisepadDeviceController.getDeviceType() == DeviceType.WISEPOS_NEO) {
                        mMSWisepadDeviceController.initMswipeWisepadDeviceController(mMSWisepadDeviceObserver, true, false,
                                false, false, WisepadCheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                    }
                    else {
                        mMSWisepadDeviceController.initMswipeWisepadDeviceController(mMSWisepadDeviceObserver, true, false,
                                false, false, WisepadCheckCardMode.SWIPE_OR_INSERT);

                        mMSWisepadDeviceController.setUSBConnectionMode(false);
                    }
                }
            } catch (Exception ex) {
                if (events != null)
                    events.error("WisePadConnection_FAIL", ex.getMessage(), null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the bound service is lost unexpectedly, for example when its
            // process dies, not after unbindService.
            if (events != null)
                events.success("WisePadConnection_DIS_CONNECTED");

            mIsMSWisepasConnectionServiceBound = false;
            // Clearing the reference turns the wrapper methods into no-ops until the next bind.
            mMSWisepadDeviceController = null;
        }
    };

    /**
     * Skips the unbind until onServiceConnected has run. The flag is cleared here because
     * unbindService does not trigger onServiceDisconnected.
     */
    public void doUnbindMswipeWisepadDeviceService() {
        if (mIsMSWisepasConnectionServiceBound) {
            unbindService(mMSWisepadDeviceControllerService);
            mIsMSWisepasConnectionServiceBound = false;
        }
    }

    /**
     * Receives the controller's callbacks. Only connection changes and errors are forwarded to
     * Dart; every other callback has an empty body.
     */
    class MSWisepadDeviceObserver implements MSWisepadDeviceControllerResponseListener {

        @Override
        public void onReturnWisepadConnection(WisePadConnection type, BluetoothDevice device) {
            // Sends the enum constant's name, such as WisePadConnection_CONNECTED, the same form
            // that doBindMswipeWisepadDeviceService sends.
            events.success(type.name());
        }

        @Override
        public void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> decodeData) {

        }

        @Override
        public void onReturnWisePadOfflineCardTransactionResults(CheckCardProcessResults decodeResult, Hashtable<String, Object> decodeData) {

        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean decodeResult, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onRequestWisePadCheckCardProcess(CheckCardProcess checkCardProcess, ArrayList<String> tags) {

        }

        @Override
        public void onRequestDisplayWispadStatusInfo(DisplayText displayText) {

        }

        @Override
        public void onReturnWispadNetwrokSettingInfo(WispadNetwrokSetting wispadNetwrokSetting, boolean isSuccess, Hashtable<String, Object> wifiSetting) {

        }

        @Override
        public void onPrintResult(final PrintResult printResult) {

        }

        @Override
        public void onReturnFunctionKeyResult(FunctionKeyResult functionKeyResult) {

        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {

        }

        @Override
        public void onError(Error error, String sessionId) {
            error.toString();
            // The error is turned into text through its toString, and the sessionId goes in the
            // details slot of the stream error.
            if (events != null)
                events.error("WisePadConnection_FAIL", "error: " + error, sessionId);
        }
    }

    /**
     * Builds the launch intent for the SDK's MSAARHandlerActivity from the Dart arguments plus
     * fixed settings, then starts it for a result that returns in onActivityResult.
     */
    private void processCardSale(String UserName, String Passwrod, String amount, String RecieptNumber, String Notes) {
        Intent intent = new Intent(this, MSAARHandlerActivity.class);
        intent.setType(MS_CARDSALE_ACTIVITY_INTENT_ACTION);

        // Username and password are trimmed, and the amount is trimmed and reformatted, so " 7.5 "
        // becomes "7.50".
        intent.putExtra("username", UserName.trim());
        intent.putExtra("password",Passwrod.trim());
        intent.putExtra("production", false);

        // The amount is normalised to two decimals with a dot separator; a non-numeric or null
        // amount throws here before the activity starts.
        intent.putExtra("Amount", String.format(Locale.US, "%.2f", Double.parseDouble(amount.trim())));
        // The receipt number and notes are passed as received, untrimmed, and may be null.
        intent.putExtra("Reciept", RecieptNumber);
        intent.putExtra("Notes", Notes);
        intent.putExtra("MobileNumber", "0900000000");

        intent.putExtra("networkSourceType", "wifi");
        intent.putExtra("orientation", "auto");

        // These flags are the same for every sale; none is taken from the Dart call.
        intent.putExtra("isSignatureRequired", true);
        intent.putExtra("isPrinterSupported", true);
        intent.putExtra("isPrintSignatureOnReceipt", false);
        intent.putExtra("isWisepadUSBMode", false);

        startActivityForResult(intent, MS_CARDSALE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are left to super.
        if (requestCode == MS_CARDSALE_ACTIVITY_REQUEST_CODE) {
            // data is null when the sale activity finishes without a result; that counts as a failure.
            boolean status = data != null && data.getBooleanExtra("status", false);
            String statusMessage = data != null ? data.getStringExtra("statusMessage") : null;
            // Success needs both RESULT_OK and a true status extra. The event joins AuthCode,
            // RRNo, the status message and the status with spaces: "success <AuthCode> <RRNo>
            // <statusMessage> true".
            if (resultCode == Activity.RESULT_OK && status) {
                // Report the completed sale to the Dart side.
                if (eventPayments != null)
                    eventPayments.success("success " + data.getExtras().getString("AuthCode") + " " + data.getExtras().getString("RRNo") + " " + statusMessage + " " + status);
            } else {
                // Report the failed sale to the Dart side.
                if (eventPayments != null)
                    eventPayments.error(statusMessage, "failed " + statusMessage + " " + status, null);
            }
            // Runs after every sale result, whether it succeeded or failed; it drops the reader
            // connection but leaves the service bound.
            requestDisconnect();
        }
    }

}
