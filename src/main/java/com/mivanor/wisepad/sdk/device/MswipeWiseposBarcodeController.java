/*
 * Gives app code one barcode-scanning front end over two device drivers, choosing
 * BBDeviceController or ZebraBarcodeController from the phone model.
 * getSharedWiseposBarcodeController must run first: it classifies the model, stores the listener
 * in a static field and gets the matching driver with an adapter. The start, stop and read methods
 * then route to whichever driver the stored device type selects. They do nothing on WISEPAD or
 * when that driver is absent. Driver callbacks come back through BBDeviceAdapter or ZebraAdapter,
 * which turn them into MswipeWiseposBarcodeListener calls on the static listener.
 */
package com.mivanor.wisepad.sdk.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Callers hold the returned instance, but all driver and listener state is static, so every
 * instance sees the same drivers and listener; only context belongs to the instance.
 */
public class MswipeWiseposBarcodeController {
    /**
     * Replaced by a new object whenever the factory finds bbController still null, which on
     * non-WISEPOS devices happens on every call.
     */
    private static MswipeWiseposBarcodeController sharedInstance = null;
    /**
     * Set only on WISEPOS40 devices when the factory gets a non-null listener; the routing methods
     * null-check it.
     */
    private static ZebraBarcodeController zebraController;
    /**
     * Set only on WISEPOS devices when the factory gets a non-null listener; the routing methods
     * null-check it.
     */
    private static BBDeviceController bbController;
    /**
     * Both adapters read this at event time, so events reach whichever listener was registered
     * last; it is never set back to null once assigned.
     */
    private static MswipeWiseposBarcodeListener listener;
    /**
     * WISEPAD is the fallback for any model not matched and has no barcode driver in this class.
     */
    public enum DeviceType{
        DEVICE_WISEPAD,DEVICE_WISEPOS,DEVICE_WISEPOS40
    }

    /**
     * Recomputed on every factory call; instance routing reads this static, so all instances
     * follow the latest classification.
     */
    private static DeviceType deviceType = DeviceType.DEVICE_WISEPAD;


    /**
     * Private so instances come only from the factory.
     */
    private MswipeWiseposBarcodeController() {

    }

    /**
     * Overwritten on each factory call; the drivers do not read it, because they get the context
     * passed to the factory directly.
     */
    Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A null listener skips driver setup entirely, so the previous listener and driver stay in
     * place and only the context is updated. Example: on a BBPOS_WSC4.0 model with a listener, the
     * Zebra singleton gets this context and a fresh ZebraAdapter.
     */
    public static MswipeWiseposBarcodeController getSharedWiseposBarcodeController(Context context, MswipeWiseposBarcodeListener l) {
        deviceType = getDeviceType();
        // bbController is null on the first call and stays null on WISEPOS40 and WISEPAD, so those
        // types get a new instance each call; on WISEPOS the instance is kept once the driver
        // exists.
        if (bbController == null) {
            sharedInstance = new MswipeWiseposBarcodeController();
        }

        if(l != null) {
            if(deviceType == DeviceType.DEVICE_WISEPOS) {
                listener = l;
                // Each call passes a new adapter; adapters keep no state of their own, so
                // replacing them loses nothing.
                bbController = BBDeviceController.getInstance(context, new BBDeviceAdapter());
            }else if(deviceType == DeviceType.DEVICE_WISEPOS40) {
                listener = l;
                // getInstance keeps one Zebra controller and replaces its static context and
                // callback on each call.
                zebraController = ZebraBarcodeController.getInstance(context,new ZebraAdapter());
            }
        }
        // sharedInstance is non-null here because the first call always creates it while
        // bbController is still null.
        sharedInstance.setContext(context);
        return sharedInstance;
    }

    /**
     * Reads Build.MODEL on each call; nothing is cached.
     */
    public static DeviceType getDeviceType(){
        String model = Build.MODEL;
        // The exact 4.0 match must come before the prefix test, because BBPOS_WSC4.0 also starts
        // with BBPOS_WSC. Example: BBPOS_WSC4.0 gives WISEPOS40, BBPOS_WSC2 or MSZZ_WSC1 gives
        // WISEPOS, and anything else gives WISEPAD. The exact test ignores case; the prefix tests
        // do not.
        if(model.equalsIgnoreCase("BBPOS_WSC4.0")){
            return DeviceType.DEVICE_WISEPOS40;
        }else if( model.startsWith("BBPOS_WSC") || model.startsWith("MSZZ_WSC")){
            return DeviceType.DEVICE_WISEPOS;
        } else {
            return DeviceType.DEVICE_WISEPAD;
        }
    }

    /** custom listener which converts BBDeviceController events and returns a general format to any listener **/
    static class BBDeviceAdapter implements BBDeviceController.BBDeviceControllerListener {

        /**
         * The four barcode callbacks forward to the static listener; the null check guards against
         * the listener not being set.
         */
        @Override
                public void onBarcodeReaderConnected() {
            if (listener != null) {
                listener.onBarcodeReaderConnected();
            }
        }

        /**
         * The driver reference is kept after a disconnect, so startBarcodeReader can be called
         * again.
         */
        @Override
        public void onBarcodeReaderDisconnected() {
            if (listener != null) {
                listener.onBarcodeReaderDisconnected();
            }
        }

        /**
         * Barcode text is passed through unchanged.
         */
        @Override
        public void onReturnBarcode(String barcode) {
            if (listener != null) {
                listener.onReturnBarcode(barcode);
            }
        }

        @Override
        public void onError(final BBDeviceController.Error error, final String errorMessage) {
            if (listener != null) {
                // Maps by position. The listener's Error enum must list its constants in the same
                // order as BBDeviceController.Error and have at least as many. Otherwise the wrong
                // constant is chosen, or values() indexing throws ArrayIndexOutOfBoundsException.
                listener.onError(MswipeWiseposBarcodeListener.Error.values()[error.ordinal()], errorMessage);
            }
        }

        /**
         * From here on every callback is an empty body required by the interface; card, EMV,
         * printing, Bluetooth and audio events from BBDeviceController are dropped and never reach
         * the listener.
         */
        @Override
        public void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
            // not implemented
        }

        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
            // not implemented
        }

        @Override
        public void onDeviceHere(boolean isDeviceHere) {
            // not implemented
        }

        /**
         * USB and serial link events are ignored; the listener hears only the barcode reader's own
         * connect and disconnect.
         */
        @Override
        public void onUsbConnected() {
            // not implemented
        }

        @Override
        public void onUsbDisconnected() {
            // not implemented
        }

        @Override
        public void onSerialConnected() {
            // not implemented
        }

        @Override
        public void onSerialDisconnected() {
            // not implemented
        }

        /**
         * Bluetooth link changes are not reported as barcode reader connect or disconnect.
         */
        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            // not implemented
        }
        @Override
        public void onBTDisconnected() {
            // not implemented
        }

        /**
         * Session events are not passed on, so the listener gets no signal when the device session
         * is ready or fails.
         */
        @Override
        public void onSessionInitialized() {
            // not implemented
        }

        @Override
        public void onSessionError(BBDeviceController.SessionError sessionError, String errorMessage) {
            // not implemented
        }

        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
            // not implemented
        }

        @Override
        public void onPowerButtonPressed() {
            // not implemented
        }

        @Override
        public void onReturnReversalData(String tlv) {
            // not implemented
        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> keyValues) {
            // not implemented
        }

        @Override
        public void onWaitingReprintOrPrintNext() {
            // not implemented
        }

        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> listBTDevices) {
            // not implemented
        }

        @Override
        public void onBTScanStopped() {
            // not implemented
        }

        @Override
        public void onBTScanTimeout() {
            // not implemented
        }

        @Override
        public void onReturnAmount(Hashtable<String, String> decodeData) {
            // not implemented
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            // not implemented
        }

        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
            // not implemented
        }

        @Override
        public void onBTRequestPairing() {
            // not implemented
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> applicationList) {
            // not implemented
        }

        @Override
        public void onPrintDataCancelled() {
            // not implemented
        }
        @Override
        public void onPrintDataEnd() {
            // not implemented
        }

        @Override
        public void onNoAudioDeviceDetected() {
            // not implemented
        }

        @Override
        public void onRequestTerminalTime() {
            // not implemented
        }

        @Override
        public void onAudioDeviceUnplugged() {
            // not implemented
        }

        @Override
        public void onReturnEmvReport(String emvReport) {
            // not implemented
        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> reportList) {
            // not implemented
        }

        @Override
        public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResultMap) {
            // not implemented
        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
            // not implemented
        }

        @Override
        public void onReturnAmountConfirmResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone statusTone) {
            // not implemented
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onReturnCAPKList(List<CAPK> capkList) {
            // not implemented
        }

        @Override
        public void onReturnCAPKLocation(String location) {
            // not implemented
        }

        @Override
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> tlvDataList) {
            // not implemented
        }

        @Override
        public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {
            // not implemented
        }

        @Override
        public void onPowerDown() {
            // not implemented
        }

        @Override
        public void onRequestPrintData(int index, boolean isReprint) {
            // not implemented
        }

        @Override
        public void onReturnControlLEDResult(boolean isSuccess, String tlv) {
            // not implemented
        }

        @Override
        public void onReturnRemoveCAPKResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onAudioDevicePlugged() {
            // not implemented
        }

        @Override
        public void onEnterStandbyMode() {
            // not implemented
        }

        @Override
        public void onDeviceReset() {
            // not implemented
        }

        @Override
        public void onRequestClearDisplay() {
            // not implemented
        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
            // not implemented
        }

        @Override
        public void onRequestSetAmount() {
            // not implemented
        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> decodeData) {
            // not implemented
        }

        @Override
        public void onRequestDisplayAsterisk(int count) {
            // not implemented
        }

        @Override
        public void onRequestStartEmv() {
            // not implemented
        }

        @Override
        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int selection) {
            // not implemented
        }

        @Override
        public void onReturnSetPinPadButtonsResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
            // not implemented
        }

        @Override
        public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {
            // not implemented
        }

        @Override
        public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnBatchData(String s) {
            // not implemented
        }

        @Override
        public void onDeviceDisplayingPrompt() {
            // not implemented
        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
            // not implemented
        }

        @Override
        public void onReturnCAPKDetail(CAPK capk) {
            // not implemented
        }

        @Override
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {
            // not implemented
        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
            // not implemented
        }

        @Override
        public void onReturnUpdateTerminalSettingResult(final BBDeviceController.TerminalSettingStatus status) {
            // not implemented
        }

        @Override
        public void onAudioAutoConfigProgressUpdate(double progress) {
            // not implemented
        }

        @Override
        public void onReturnUpdateCAPKResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onRequestKeypadResponse() {
            // not implemented
        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
            // not implemented
        }

        @Override
        public void onRequestFinalConfirm() {
            // not implemented
        }

        @Override
        public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
            // not implemented
        }

        @Override
        public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {
            // not implemented
        }

        @Override
        public void onReturnDisableInputAmountResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> aidStatusMap) {
            // not implemented
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
            // not implemented
        }

        @Override
        public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnReadAIDResult(Hashtable<String, Object> decodeData) {
            // not implemented
        }

        @Override
        public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
            // not implemented
        }

        @Override
        public void onReturnEnableInputAmountResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
            // not implemented
        }

        @Override
        public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData) {
            // not implemented
        }
    }

    /**
     * Maps the Zebra callbacks onto the same four listener methods that BBDeviceAdapter uses, so
     * callers handle both device types the same way.
     */
    static class ZebraAdapter implements ZebraBarcodeController.ZebraCallback {
        @Override
        public void onBarcodeReaderConnected2() {
            if (listener != null) {
                listener.onBarcodeReaderConnected();
            }
        }

        @Override
        public void onBarcodeReaderDisconnected2() {
            if (listener != null) {
                listener.onBarcodeReaderDisconnected();
            }
        }

        @Override
        public void onBarcodeRead(String barcode) {
            // On Zebra the text can be several accumulated reads joined with ; separators, and it
            // is passed on unchanged.
            if (listener != null) {
                listener.onReturnBarcode(barcode);
            }
        }

        @Override
        public void onBarcodeError(String errorMessage) {
            // Every Zebra message becomes COMM_ERROR, including status messages the controller
            // sends through onBarcodeError such as scan stopped, scan cancelled and scan timed
            // out; callers must read errorMessage to tell them apart.
            if (listener != null) {
                listener.onError(MswipeWiseposBarcodeListener.Error.COMM_ERROR, errorMessage);
            }

        }
    }

    /**
     * On WISEPOS40 this must come before getBarcode, because the Zebra controller opens its reader
     * here; on WISEPAD, or without a driver, nothing happens.
     */
    public void startBarcodeReader() {
        if(deviceType == DeviceType.DEVICE_WISEPOS) {
            if (bbController != null) {
                bbController.startBarcodeReader();
            }
        }else if(deviceType == DeviceType.DEVICE_WISEPOS40){
            if(zebraController != null) {
                zebraController.startBarcodeReader();
            }
        }
    }

    /**
     * On WISEPOS40 the listener first gets onError with COMM_ERROR and scan stopped, then
     * onBarcodeReaderDisconnected.
     */
    public void stopBarcodeReader() {
        if(deviceType == DeviceType.DEVICE_WISEPOS) {
            if (bbController != null) {
                bbController.stopBarcodeReader();
            }
        }else if(deviceType == DeviceType.DEVICE_WISEPOS40){
            if(zebraController != null) {
                zebraController.stopBarcodeReader();
            }
        }
    }

    /**
     * Results come back later through listener.onReturnBarcode, not as a return value. On
     * WISEPOS40 a call made while a decode is running cancels that decode instead of starting
     * another.
     */
    public void getBarcode() {
        if(deviceType == DeviceType.DEVICE_WISEPOS) {
            if (bbController != null) {
                bbController.getBarcode();
            }
        }else if(deviceType == DeviceType.DEVICE_WISEPOS40){
            if(zebraController != null) {
                zebraController.getBarcode();
            }
        }
    }
}
