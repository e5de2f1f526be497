package com.mivanor.wisepad.sdk.device;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.data.CardData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CheckCardProcess;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CheckCardProcessResults;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.DisplayText;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.PrintResult;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.TransactionType;
import com.mivanor.wisepad.sdk.tlv.EmvTagValue;
import com.mivanor.wisepad.sdk.tlv.TlvParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * The card reader's controller, a bound Service: it drives the reader (BBDeviceController) for the
 * sale screens, reports its events to their MSWisepadDeviceControllerResponseListener, puts the
 * card it reads into SessionState, and finishes a chip card's transaction with the host's answer.
 */
public class MSWisepadDeviceController extends Service {

    /** Broadcast of the sale's host answer (extra issuerScript, null without an approval). */
    static final String ACTION_ONLINE_RESULT = "NOTIFICAION_sendOnlineProcessResultNotification";
    /** Broadcast to the card sale: the card's transaction is finished. */
    static final String ACTION_TRANSACTION_FINISHED = "NOTIFICATION_sendMSResponseListener";
    /** Broadcast to the card sale: the host approved but the card declined (extra aOfflineDeclineTag). */
    static final String ACTION_AUTO_REVERSAL = "NOTIFICAION_processAutoReversalCardSaleNotification";

    /** The terminal family this runs on, from Build.MODEL. */
    public enum DeviceType {
        WISEPAD, WISEPOS_NEO, WISEPOS_PLUS
    }

    /** Which card entries a card check accepts. */
    public enum WisepadCheckCardMode {
        SWIPE_OR_INSERT, SWIPE_OR_INSERT_OR_TAP
    }

    /** Layout of the PIN pad shown over the sale screen. */
    public enum Orientation {
        POTRAIT
    }

    /** Binder handed to the screens that bind this service. */
    public class LocalBinder extends Binder {
        public MSWisepadDeviceController getService() {
            return MSWisepadDeviceController.this;
        }
    }

    /** How the reader was asked to connect. */
    private enum Link { BLUETOOTH, USB, SERIAL }

    /** How the card of the running transaction was presented. */
    private enum Entry { SWIPE, CHIP, TAP }

    /**
     * One binder for the service's lifetime, so every screen that binds gets this same instance.
     */
    private final IBinder binder = new LocalBinder();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private BBDeviceController reader;
    private MSWisepadDeviceControllerResponseListener listener;

    private boolean allowFallBack;
    private boolean promptOnSwipe;
    private WisepadCheckCardMode checkCardMode = WisepadCheckCardMode.SWIPE_OR_INSERT;
    private boolean usbMode;

    /**
     * These three are volatile because screens read them through the getters from other threads.
     */
    private volatile WisePadConnection connectionState = WisePadConnection.WisePadConnection_NOT_CONNECTED;
    private volatile WisePadTransactionState transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
    private volatile CheckCardProcess checkCardProcess = CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD;
    private Link link;
    private BluetoothDevice connectedDevice;
    /**
     * Kept across disconnects, so that connect() can choose it again when several readers are
     * paired.
     */
    private BluetoothDevice lastDevice;
    private String serialNumber = "";
    /**
     * Tells a screen's getDeviceInfo request apart from the automatic one after connecting. Only
     * the screen's request reaches the listener.
     */
    private boolean deviceInfoAsked;

    // the card of the running transaction
    private Entry entry;
    private CardData card;
    private String trackData = "";
    private String ksn = "";
    private boolean pinAsked;
    private boolean pinEntered;
    private String pinBlock = "";
    /**
     * Not cleared by forgetCard, so an amount set before the card check can still answer a later
     * SET_AMOUNT request.
     */
    private String amount;
    private boolean amountAsked;
    private Activity pinPadActivity;
    // the card sale waits for the end of the card's transaction
    private boolean saleWaiting;
    private boolean hostApproved;
    private String batchData = "";

    private ArrayList<byte[]> printData = new ArrayList<>();

    private final BroadcastReceiver onlineResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onHostAnswer(intent.getStringExtra("issuerScript"));
        }
    };

    /**
     * The terminal family: BBPOS_WSC4.0 is the WisePOS Plus, other BBPOS_WSC and MSZZ_WSC models
     * the WisePOS NEO (both have the reader built in); anything else uses a WisePad reader.
     */
    public static DeviceType getDeviceType() {
        // The Plus check ignores case, but the two prefix checks do not.
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.equalsIgnoreCase("BBPOS_WSC4.0")) {
            return DeviceType.WISEPOS_PLUS;
        } else if (model.startsWith("BBPOS_WSC") || model.startsWith("MSZZ_WSC")) {
            return DeviceType.WISEPOS_NEO;
        }
        return DeviceType.WISEPAD;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One reader instance for the service. Its events all arrive through ReaderEvents.
        reader = BBDeviceController.getInstance(this, new ReaderEvents());
        IntentFilter filter = new IntentFilter(ACTION_ONLINE_RESULT);
        // From API 33 a receiver can be registered as not exported, which limits it to this app's
        // broadcasts. broadcast() also sets the package to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onlineResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onlineResultReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregisters first, so no host answer arrives while the link is being stopped.
        unregisterReceiver(onlineResultReceiver);
        stopLink();
        super.onDestroy();
    }

    /**
     * Sets the screen's listener (it replaces the one before) and how cards are taken.
     * allowFallBack: a chip card's stripe may be swiped; promptOnSwipe: a swiped card whose service
     * code asks for a PIN gets the PIN pad; manualEntry: keyed-in cards, which this reader does not
     * offer (every caller passes false); mode: the default of checkCard (null: swipe or insert).
     * With autoConnect the reader is connected right after (in the next main-loop turn, so a
     * connection mode set just after this call applies).
     */
    public void initMswipeWisepadDeviceController(MSWisepadDeviceControllerResponseListener listener,
                                                  boolean autoConnect, boolean allowFallBack, boolean promptOnSwipe,
                                                  boolean manualEntry, WisepadCheckCardMode mode) {
        this.listener = listener;
        this.allowFallBack = allowFallBack;
        this.promptOnSwipe = promptOnSwipe;
        this.checkCardMode = mode == null ? WisepadCheckCardMode.SWIPE_OR_INSERT : mode;
        if (autoConnect) {
            mainThread.post(this::connect);
        }
    }

    /** true: a WisePad reader is connected through its USB cable rather than Bluetooth. */
    public void setUSBConnectionMode(boolean usb) {
        usbMode = usb;
    }

    // ---- connection ----

    /**
     * Connects the reader: the built-in one on a WisePOS, else over USB in USB mode, else over
     * Bluetooth to the paired WisePad (the one used last when several are paired; otherwise the
     * listener hears MULTIPLE_PAIRED_DEVCIES_FOUND and the screen picks one for connect(device)).
     * When already connected the listener hears CONNECTED again.
     */
    public void connect() {
        // Reports CONNECTED again without reconnecting, so a new listener learns the current
        // state.
        if (connectionState == WisePadConnection.WisePadConnection_CONNECTED) {
            report(WisePadConnection.WisePadConnection_CONNECTED, connectedDevice);
        } else if (getDeviceType() != DeviceType.WISEPAD) {
            startLink(Link.SERIAL, null);
        } else if (usbMode) {
            startLink(Link.USB, null);
        } else {
            BluetoothAdapter adapter = bluetoothAdapter();
            if (adapter == null) {
                report(WisePadConnection.WisePadConnection_FAIL_TO_START_BT, null);
            } else if (!adapter.isEnabled()) {
                report(WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF, null);
            } else if (!mayUseBluetooth()) {
                report(WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED, null);
            } else {
                ArrayList<BluetoothDevice> paired = getMswipeWisepadPairedDevices();
                if (paired.isEmpty()) {
                    report(WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND, null);
                } else if (paired.size() == 1) {
                    connect(paired.get(0));
                } else if (lastDevice != null && paired.contains(lastDevice)) {
                    connect(lastDevice);
                } else {
                    report(WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND, null);
                }
            }
        }
    }

    /** Connects the reader over Bluetooth to this paired device. */
    public void connect(BluetoothDevice device) {
        startLink(Link.BLUETOOTH, device);
    }

    private void startLink(Link how, BluetoothDevice device) {
        // link is set before the reader is started, so disconnect and onDestroy can stop a
        // connection that is still being made.
        link = how;
        // This sets connectionState to CONNECTING, and onError relies on that state to recognise a
        // Bluetooth start failure.
        report(WisePadConnection.WisePadConnection_CONNECTING, device);
        if (how == Link.SERIAL) {
            reader.startSerial();
        } else if (how == Link.USB) {
            reader.startUsb();
        } else {
            reader.startBTConnection(device);
        }
    }

    /** Disconnects the reader; the listener hears DIS_CONNECTED (NOT_CONNECTED when it was not). */
    public void disconnect() {
        // The DIS_CONNECTED report comes later, from the reader's disconnect event through
        // disconnected().
        if (!stopLink()) {
            report(WisePadConnection.WisePadConnection_NOT_CONNECTED, null);
        }
    }

    private boolean stopLink() {
        if (link == Link.SERIAL) {
            reader.stopSerial();
        } else if (link == Link.USB) {
            reader.stopUsb();
        } else if (link == Link.BLUETOOTH) {
            reader.stopBTConnection();
        }
        // link is cleared only in disconnected() and on a Bluetooth start failure. Until then this
        // returns true, even if no connection was ever made.
        return link != null;
    }

    /** Asks the reader for its info (serial number, firmware, battery); onReturnDeviceInfo answers. */
    public void getDeviceInfo() {
        // The flag is set before the request, so the answer is passed on to the listener.
        deviceInfoAsked = true;
        reader.getDeviceInfo();
    }

    public WisePadConnection getWisepadConnectionState() {
        return connectionState;
    }

    public WisePadTransactionState getWisePadTransactionState() {
        return transactionState;
    }

    /** true while the reader is connected. */
    public boolean isDevicePresent() {
        return connectionState == WisePadConnection.WisePadConnection_CONNECTED;
    }

    /** The paired Bluetooth devices named WisePad... (empty when Bluetooth is off or not allowed). */
    public ArrayList<BluetoothDevice> getMswipeWisepadPairedDevices() {
        ArrayList<BluetoothDevice> readers = new ArrayList<>();
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null || !adapter.isEnabled() || !mayUseBluetooth()) {
            return readers;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                String name = device.getName();
                // Case-insensitive match on the first 7 characters. For example, "WISEPAD 3"
                // counts and "WP-3" does not.
                if (name != null && name.regionMatches(true, 0, "WisePad", 0, 7)) {
                    readers.add(device);
                }
            }
        }
        return readers;
    }

    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private boolean mayUseBluetooth() {
        // Before API 31 there is no runtime BLUETOOTH_CONNECT permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private void report(WisePadConnection state, BluetoothDevice device) {
        // The state is stored before the listener is called, so getWisepadConnectionState inside
        // the callback returns the new state.
        connectionState = state;
        if (listener != null) {
            listener.onReturnWisepadConnection(state, device);
        }
    }

    private void connected(BluetoothDevice device) {
        connectedDevice = device;
        // USB and serial connections pass null, so lastDevice always keeps the last Bluetooth
        // reader.
        if (device != null) {
            lastDevice = device;
        }
        report(WisePadConnection.WisePadConnection_CONNECTED, device);
        // the serial number goes with each card read as the device id
        reader.getDeviceInfo();
    }

    private void disconnected() {
        link = null;
        connectedDevice = null;
        transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
        // A card sale waiting for the card's result is released now; otherwise it would wait for
        // an event that will never come.
        if (saleWaiting) {
            saleWaiting = false;
            broadcast(ACTION_TRANSACTION_FINISHED, null, null);
        }
        report(WisePadConnection.WisePadConnection_DIS_CONNECTED, null);
    }

    // ---- card ----

    /**
     * The step the card check waits on; while it waits for a card, which entries the reader
     * accepts (WAITING_FOR_SWIPE_OR_INSERT, ...).
     */
    public CheckCardProcess getCheckCardProcess() {
        return checkCardProcess;
    }

    /**
     * Starts a card check in this mode (null: the mode given to init). The listener hears
     * WAITING_FOR_CARD, then the card's steps, and ON_REQUEST_ONLINEPROCESS with "cardData" once the
     * card is read; SessionState then holds the card for the sale.
     */
    public void checkCard(WisepadCheckCardMode mode) {
        WisepadCheckCardMode accepted = mode == null ? checkCardMode : mode;
        // The previous card is cleared, from SessionState too, before the new check starts. A sale
        // therefore never picks up the last card's data.
        forgetCard();
        transactionState = WisePadTransactionState.WisePadTransactionState_CheckCard;
        reader.checkCard(accepted == WisepadCheckCardMode.SWIPE_OR_INSERT_OR_TAP
                ? BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP
                : BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
    }

    /**
     * Ends the card's transaction without going online: a chip card waiting for the host is
     * declined, a card check or PIN entry still running is cancelled.
     */
    public void cancelOnlineProcess() {
        if (transactionState == WisePadTransactionState.WisePadTransactionState_ICC_Online_Process) {
            // A null answer declines the chip card, and the reader then ends its transaction.
            sendOnlineProcessResult(null);
        } else if (transactionState == WisePadTransactionState.WisePadTransactionState_MAG_Online_Process) {
            // A swiped card has nothing left on the reader to finish; only the state returns to
            // Ready.
            transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
        } else {
            transactionState = WisePadTransactionState.WisePadTransactionState_CancelCheckCard;
            reader.cancelCheckCard();
        }
    }

    /** Picks the chip card's application (index in the list SELECT_APPLICATION gave). */
    public void selectApplication(int index) {
        reader.selectApplication(index);
    }

    /**
     * The sale amount. A chip card's transaction asks for it (SET_AMOUNT); an amount given earlier
     * answers that request when the screen does not.
     */
    public void setAmount(String amount, TransactionType transactionType) {
        this.amount = amount;
        // The amount is passed to the reader only after it has asked for one. Otherwise it is
        // stored for onRequestSetAmount. A type name the reader does not know becomes GOODS.
        if (amountAsked) {
            amountAsked = false;
            reader.setAmount(amount, byName(BBDeviceController.TransactionType.class,
                    transactionType == null ? "" : transactionType.name(), BBDeviceController.TransactionType.GOODS));
        }
    }

    /**
     * Opens the reader's PIN pad for the PIN the card's transaction asked for, over this screen,
     * whose orientation is held (portrait) until the PIN is in.
     */
    public void showPinPad(Orientation orientation, Activity activity) {
        // Ignored unless the reader is waiting for a PIN.
        if (transactionState != WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request) {
            return;
        }
        if (activity != null && orientation == Orientation.POTRAIT) {
            pinPadActivity = activity;
            // pinPadClosed gives the screen back its free orientation when the PIN result or the
            // transaction result arrives.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        reader.startPinEntry();
    }

    /**
     * Finishes the chip card's transaction with the host's answer: an issuer script (or "") is an
     * approval unless it carries its own response code (tag 8A); null declines.
     */
    public void sendOnlineProcessResult(String issuerScript) {
        String result;
        if (issuerScript == null) {
            // A value other than 3030 under tag 8A, so hostApproved stays false.
            result = "8A023035";
        } else {
            HashMap<String, EmvTagValue> tags = TlvParser.parse(issuerScript);
            // Without its own 8A, the script gets tag 8A with the value 3030 placed in front. An
            // empty script becomes just "8A023030".
            result = tags != null && tags.containsKey("8a") ? issuerScript : "8A023030" + issuerScript;
        }
        HashMap<String, EmvTagValue> tags = TlvParser.parse(result);
        // Kept so that transactionEnded can tell a host approval followed by a card decline, which
        // needs a reversal.
        hostApproved = tags != null && tags.containsKey("8a") && "3030".equals(tags.get("8a").value);
        reader.sendOnlineProcessResult(result);
    }

    /** The sale's answer from the host (CardSaleController's broadcast): the card finishes with it. */
    private void onHostAnswer(String issuerScript) {
        if (transactionState == WisePadTransactionState.WisePadTransactionState_ICC_Online_Process) {
            // Set before the answer is sent, so the reader's transaction result is passed on to
            // the waiting sale.
            saleWaiting = true;
            sendOnlineProcessResult(issuerScript);
        } else {
            // no card transaction waits for it (e.g. the card was pulled out): the sale ends now
            broadcast(ACTION_TRANSACTION_FINISHED, null, null);
        }
    }

    // ---- printer ----

    /** Prints these printer commands (e.g. BBDeviceController.getImageCommand pictures) in order. */
    public void print(ArrayList<byte[]> data) {
        // Nothing is sent and no print result follows.
        if (data == null || data.isEmpty()) {
            return;
        }
        // A copy, so changes the caller makes later do not alter the pages the reader asks for by
        // index.
        printData = new ArrayList<>(data);
        reader.startPrint(printData.size());
    }

    // ---- the card read ----

    private void forgetCard() {
        entry = null;
        card = null;
        trackData = "";
        ksn = "";
        pinAsked = false;
        pinEntered = false;
        pinBlock = "";
        amountAsked = false;
        // A sale still waiting from the previous card is dropped without any broadcast.
        saleWaiting = false;
        hostApproved = false;
        batchData = "";
        SessionState.setCardSchemeResult(null);
        SessionState.appLabel = "";
        SessionState.cardNumber = "";
        SessionState.pinBlock = "";
        SessionState.aid = "";
        SessionState.expiryDate = "";
        SessionState.receiptText = "";
        SessionState.tvr = "";
        SessionState.tsi = "";
        SessionState.cardType = "";
        SessionState.authCode = "";
        SessionState.cardHolderName = "";
        SessionState.deviceId = "";
        SessionState.cardData = "";
        SessionState.responseCode = "";
        SessionState.invoiceNo = "";
        SessionState.invoiceNoSuffix = "";
        SessionState.merchantId = "";
        SessionState.merchantIdSuffix = "";
        SessionState.terminalId = "";
        SessionState.pinRequired = false;
        SessionState.online = false;
        SessionState.signatureRequired = false;
        SessionState.setChip(false);
        SessionState.setContactless(false);
    }

    private static CardData newCard(CARDSCHEMERRESULTS scheme, String maskedPan) {
        CardData card = new CardData();
        card.setCardSchemeResults(scheme);
        card.setCreditCardNo(maskedPan);
        // setFirst4Digits is given the first 6 characters. A PAN shorter than that is given whole,
        // and the same goes for the last 4.
        card.setFirst4Digits(maskedPan.length() >= 6 ? maskedPan.substring(0, 6) : maskedPan);
        card.setLast4Digits(maskedPan.length() >= 4 ? maskedPan.substring(maskedPan.length() - 4) : maskedPan);
        return card;
    }

    private void swiped(Hashtable<String, String> data) {
        String masked = value(data, "maskedPAN");
        String serviceCode = value(data, "serviceCode");
        // A first service-code digit of 2 or 6 marks a card with a chip. Without fallback, its
        // stripe is refused.
        if (!allowFallBack && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))) {
            // a chip card: its chip has to be read
            transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
            result(CheckCardProcessResults.USE_ICC_CARD, new Hashtable<String, Object>());
            return;
        }
        // A PAN starting with 34 or 37 is marked as Amex. On a swipe, Amex never gets the PIN pad.
        boolean amex = masked.startsWith("34") || masked.startsWith("37");
        entry = Entry.SWIPE;
        card = newCard(amex ? CARDSCHEMERRESULTS.MAG_AMEXCARD : CARDSCHEMERRESULTS.MAG_CARD, masked);
        card.setCardHolderName(value(data, "cardholderName"));
        card.setExpiryDate(value(data, "expiryDate"));
        card.setServiceCode(serviceCode);
        card.setAllowFallBack(allowFallBack);
        // Track 2 is used when present; otherwise track 1.
        trackData = value(data, "track2").length() > 0 ? value(data, "track2") : value(data, "track1");
        ksn = value(data, "ksn");
        // service code, third digit: 0, 3 and 5 require the PIN, 6 and 7 ask for it where a PIN pad is
        char pinRule = serviceCode.length() == 3 ? serviceCode.charAt(2) : '1';
        pinAsked = "03567".indexOf(pinRule) >= 0;
        if (pinAsked && promptOnSwipe && !amex) {
            reader.startPinEntry();
        } else {
            requestOnline();
        }
    }

    private void chipOnline(String tlv) {
        HashMap<String, EmvTagValue> tags = TlvParser.parse(tlv);
        // Unparseable data is treated as an empty tag map, so every tag() call below returns "".
        if (tags == null) {
            tags = new HashMap<>();
        }
        String track2 = tag(tags, "57");
        String pan = tag(tags, "5a");
        if (pan.isEmpty()) {
            // With no tag 5A, the PAN is the part of track 2 before the separator.
            pan = track2.split("[dD]")[0];
        }
        // Removes the trailing F padding of an odd-length PAN, e.g. "1234567890123456789F" becomes
        // "1234567890123456789".
        pan = pan.replaceAll("[fF]+$", "");
        // tag() upper-cases, so checking for 'D' alone is enough. Example:
        // "1234567890123456D2512101" gives "2512101" after the separator.
        String afterSeparator = track2.contains("D") ? track2.substring(track2.indexOf('D') + 1) : "";
        String expiry = tag(tags, "5f24");
        // The expiry is the first 4 characters of tag 5F24 or of track 2 after the separator. In
        // the example above that is "2512".
        expiry = expiry.length() >= 4 ? expiry.substring(0, 4) : afterSeparator.length() >= 4 ? afterSeparator.substring(0, 4) : "";
        String serviceCode = tag(tags, "5f30");
        // Tag 5F30 is cut to its last 3 characters (e.g. "0201" becomes "201"); otherwise
        // characters 4 to 6 after the separator are used, which is "101" in the example.
        serviceCode = serviceCode.length() >= 3 ? serviceCode.substring(serviceCode.length() - 3)
                : afterSeparator.length() >= 7 ? afterSeparator.substring(4, 7) : "";

        card = newCard(CARDSCHEMERRESULTS.ICC_CARD, mask(pan));
        card.setCardHolderName(ascii(tag(tags, "5f20")).trim());
        card.setExpiryDate(expiry);
        card.setServiceCode(serviceCode);
        card.setApplicationName(ascii(tag(tags, "50")).trim());
        card.setAppIdentifier(tag(tags, "4f"));
        card.setCertif(tag(tags, "9f26"));
        card.setTVR(tag(tags, "95"));
        card.setTSI(tag(tags, "9b"));
        card.setTlvData(tlv);
        // entry was set in onReturnCheckCardResult before the EMV transaction was started.
        card.setNFCCard(entry == Entry.TAP);
        card.setAllowFallBack(allowFallBack);
        trackData = tlv;
        ksn = tag(tags, "c0");
        requestOnline();
    }

    /** Puts the card into SessionState for the sale and hands it to the screen. */
    private void requestOnline() {
        // A tapped card counts as chip too; only a swipe does not.
        boolean chip = entry != Entry.SWIPE;
        card.setDeviceId(serialNumber);
        card.setPin(pinEntered);
        // Without an entered PIN the card needs a signature, including when the PIN was bypassed.
        card.setSignatureRequired(!pinEntered);
        if (pinEntered) {
            card.setEPB(pinBlock);
            card.setEPBKsn(ksn);
        }
        SessionState.setCardSchemeResult(card.getCardSchemeResults());
        // CardSaleController reads these under other names (e.g. pinBlock as the last 4 digits)
        SessionState.appLabel = card.getCreditCardNo();
        SessionState.cardNumber = card.getFirst4Digits();
        SessionState.pinBlock = card.getLast4Digits();
        SessionState.aid = card.getCardHolderName();
        SessionState.expiryDate = card.getExpiryDate();
        SessionState.receiptText = card.getServiceCode();
        SessionState.tvr = card.getTVR();
        SessionState.tsi = card.getTSI();
        SessionState.cardType = card.getApplicationName();
        SessionState.authCode = card.getAppIdentifier();
        SessionState.cardHolderName = card.getCertif();
        SessionState.deviceId = card.getDeviceId();
        SessionState.online = card.isPin();
        SessionState.signatureRequired = card.isSignatureRequired();
        SessionState.pinRequired = pinAsked;
        SessionState.cardData = trackData;
        // a chip card's data goes beside the deferred sale's track data
        SessionState.responseCode = chip ? trackData : "";
        // each read has its own key serial number: it tells this card read from the one before
        SessionState.invoiceNo = ksn;
        SessionState.setChip(chip);
        SessionState.setContactless(entry == Entry.TAP);

        // This state decides how cancelOnlineProcess and onHostAnswer finish the card.
        transactionState = chip ? WisePadTransactionState.WisePadTransactionState_ICC_Online_Process
                : WisePadTransactionState.WisePadTransactionState_MAG_Online_Process;
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("cardData", card);
        result(CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS, data);
    }

    /** The card's transaction ended on the reader: the waiting sale hears of it. */
    private void transactionEnded(BBDeviceController.TransactionResult readerResult) {
        transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
        boolean approved = readerResult == BBDeviceController.TransactionResult.APPROVED;
        if (saleWaiting) {
            saleWaiting = false;
            // The host approved but the card did not. The sale is told to reverse, with the card's
            // final EMV data attached.
            if (hostApproved && !approved) {
                broadcast(ACTION_AUTO_REVERSAL, "aOfflineDeclineTag", batchData);
            } else {
                broadcast(ACTION_TRANSACTION_FINISHED, null, null);
            }
        }
        // The result is mapped by name. For example, DECLINED looks up TRANSACTION_DECLINED, and a
        // name with no match becomes TRANSACTION_FAILED.
        if (!approved) {
            result(byName(CheckCardProcessResults.class, "TRANSACTION_" + readerResult.name(),
                    CheckCardProcessResults.TRANSACTION_FAILED), new Hashtable<String, Object>());
        }
    }

    /** The final EMV data of the card's transaction: TVR, TSI and the card's cryptogram. */
    private void finalData(String tlv) {
        // Kept even when the data cannot be parsed, because a reversal sends it as it is.
        batchData = tlv;
        HashMap<String, EmvTagValue> tags = TlvParser.parse(tlv);
        if (tags == null) {
            return;
        }
        // Only the tags present replace the values from the card read; missing ones keep the
        // earlier values.
        if (tags.containsKey("95")) {
            SessionState.tvr = tag(tags, "95");
        }
        if (tags.containsKey("9b")) {
            SessionState.tsi = tag(tags, "9b");
        }
        if (tags.containsKey("9f26")) {
            SessionState.cardHolderName = tag(tags, "9f26");
        }
        if (card != null) {
            card.setTVR(SessionState.tvr);
            card.setTSI(SessionState.tsi);
            card.setCertif(SessionState.cardHolderName);
        }
    }

    private void broadcast(String action, String extraName, String extra) {
        Intent intent = new Intent(action);
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        if (extraName != null) {
            intent.putExtra(extraName, extra);
        }
        sendBroadcast(intent);
    }

    private void process(CheckCardProcess process, ArrayList<String> data) {
        // Stored even when there is no listener, so getCheckCardProcess still reports the step.
        checkCardProcess = process;
        if (listener != null) {
            listener.onRequestWisePadCheckCardProcess(process, data);
        }
    }

    private void result(CheckCardProcessResults result, Hashtable<String, Object> data) {
        if (listener != null) {
            listener.onReturnWisePadOfflineCardTransactionResults(result, data);
        }
    }

    private void display(String readerText) {
        // Reader texts with no matching DisplayText are dropped without notice.
        DisplayText text = byName(DisplayText.class, readerText, null);
        if (text != null && listener != null) {
            listener.onRequestDisplayWispadStatusInfo(text);
        }
    }

    private void pinPadClosed() {
        if (pinPadActivity != null) {
            pinPadActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            pinPadActivity = null;
        }
    }

    /**
     * Maps an enum value to another enum's constant of the same name. A name with no match returns
     * otherwise.
     */
    private static <E extends Enum<E>> E byName(Class<E> type, String name, E otherwise) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return otherwise;
        }
    }

    private static String value(Hashtable<String, String> data, String key) {
        String value = data == null ? null : data.get(key);
        return value == null ? "" : value;
    }

    private static String tag(HashMap<String, EmvTagValue> tags, String tag) {
        EmvTagValue value = tags.get(tag);
        // Upper-cased, so the PAN, track and expiry checks above need to handle only one case.
        return value == null ? "" : value.value.toUpperCase();
    }

    private static String mask(String pan) {
        // A PAN shorter than 10 characters is returned as it is.
        if (pan.length() < 10) {
            return pan;
        }
        // Keeps the first 6 and last 4 characters. A 16-character PAN gets 6 X's, e.g.
        // "123456XXXXXX3456".
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            masked.append('X');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String ascii(String hex) {
        StringBuilder text = new StringBuilder();
        // Each pair of hex digits becomes one character, e.g. "414243" becomes "ABC". A final odd
        // digit is ignored.
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /** The reader's events, turned into the listener's. */
    private class ReaderEvents implements BBDeviceController.BBDeviceControllerListener {

        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            connected(bluetoothDevice);
        }

        @Override
        public void onUsbConnected() {
            connected(null);
        }

        @Override
        public void onSerialConnected() {
            connected(null);
        }

        @Override
        public void onBTDisconnected() {
            disconnected();
        }

        @Override
        public void onUsbDisconnected() {
            disconnected();
        }

        @Override
        public void onSerialDisconnected() {
            disconnected();
        }

        @Override
        public void onError(BBDeviceController.Error error, String errorMessage) {
            // A Bluetooth start failure while connecting clears link, so a later disconnect
            // reports NOT_CONNECTED.
            if (connectionState == WisePadConnection.WisePadConnection_CONNECTING
                    && error == BBDeviceController.Error.FAIL_TO_START_BT) {
                link = null;
                report(WisePadConnection.WisePadConnection_FAIL_TO_START_BT, null);
                return;
            }
            // A failed card check returns to Ready, so a new check can be started.
            if (transactionState == WisePadTransactionState.WisePadTransactionState_CheckCard) {
                transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
            }
            if (listener != null) {
                listener.onError(byName(MSWisepadDeviceControllerResponseListener.Error.class, error.name(),
                        MSWisepadDeviceControllerResponseListener.Error.UNKNOWN), errorMessage);
            }
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
            // The serial number is always stored, because it goes with every card as the device
            // id. The listener gets the info only when a screen asked for it.
            serialNumber = value(decodeData, "serialNumber");
            if (deviceInfoAsked && listener != null) {
                deviceInfoAsked = false;
                listener.onReturnDeviceInfo(decodeData);
            }
        }

        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode mode) {
            transactionState = WisePadTransactionState.WisePadTransactionState_WaitingForCard;
            // The stored step names the entries the reader accepts, e.g. SWIPE_OR_INSERT gives
            // CheckCardProcess_WAITING_FOR_SWIPE_OR_INSERT. The listener hears only
            // WAITING_FOR_CARD.
            checkCardProcess = byName(CheckCardProcess.class, "CheckCardProcess_WAITING_FOR_" + mode.name(),
                    CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD);
            if (listener != null) {
                listener.onRequestWisePadCheckCardProcess(CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD,
                        new ArrayList<String>());
            }
        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult,
                                            Hashtable<String, String> decodeData) {
            if (checkCardResult == BBDeviceController.CheckCardResult.MAG_STRIPE) {
                swiped(decodeData);
            } else if (checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD
                    || checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {
                // Set before startEmv, so chipOnline can tell a tapped card from an inserted one.
                entry = checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD ? Entry.CHIP : Entry.TAP;
                reader.startEmv();
            } else {
                transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
                // Any other result is mapped by name; one with no match becomes NO_CARD.
                result(byName(CheckCardProcessResults.class, checkCardResult.name(), CheckCardProcessResults.NO_CARD),
                        new Hashtable<String, Object>());
            }
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean isSuccess) {
            // A failed cancel is not reported, and the state stays as it was.
            if (isSuccess) {
                transactionState = WisePadTransactionState.WisePadTransactionState_CancelCheckCard;
                result(CheckCardProcessResults.CANCEL_CHECK_CARD, new Hashtable<String, Object>());
            }
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> applicationList) {
            process(CheckCardProcess.CheckCardProcess_SELECT_APPLICATION, applicationList);
        }

        @Override
        public void onRequestSetAmount() {
            transactionState = WisePadTransactionState.WisePadTransactionState_ICC_SetAmount;
            // Set before the listener is called. If the listener calls setAmount, that answers the
            // request and clears the flag; otherwise the amount stored earlier answers it.
            amountAsked = true;
            process(CheckCardProcess.CheckCardProcess_SET_AMOUNT, new ArrayList<String>());
            // If the amount is null and the listener does not answer, the request stays open until
            // setAmount is called.
            if (amountAsked && amount != null) {
                setAmount(amount, TransactionType.GOODS);
            }
        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
            // Set here as well, because a chip card asks for a PIN without the service-code check
            // used for swipes.
            pinAsked = true;
            transactionState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request;
            process(entry == Entry.SWIPE ? CheckCardProcess.CheckCardProcess_PIN_ENTRY_MAG_CARD
                    : CheckCardProcess.CheckCardProcess_PIN_ENTRY_ICC_CARD, new ArrayList<String>());
        }

        @Override
        public void onRequestDisplayAsterisk(int count) {
            transactionState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Asterisk;
            Hashtable<String, Object> data = new Hashtable<>();
            data.put("key", String.valueOf(count));
            result(CheckCardProcessResults.PIN_Asterisk, data);
        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult,
                                           Hashtable<String, String> decodeData) {
            if (pinEntryResult == BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH) {
                // the PIN pad stays open for another try
                result(CheckCardProcessResults.PIN_WRONG_PIN_LENGTH, new Hashtable<String, Object>());
                return;
            }
            pinPadClosed();
            transactionState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results;
            pinEntered = pinEntryResult == BBDeviceController.PinEntryResult.ENTERED;
            pinBlock = value(decodeData, "epb");
            result(byName(CheckCardProcessResults.class, "PIN_" + pinEntryResult.name(),
                    CheckCardProcessResults.PIN_UNKNOWN_ERROR), new Hashtable<String, Object>());
            // For a swipe this controller has to continue the sale itself. For a chip card the
            // reader continues the EMV transaction, and onRequestOnlineProcess follows.
            if (entry == Entry.SWIPE) {
                // A bypass goes online without a PIN; any other result ends the swipe at Ready.
                if (pinEntered || pinEntryResult == BBDeviceController.PinEntryResult.BYPASS) {
                    requestOnline();
                } else {
                    transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
                }
            }
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            chipOnline(tlv);
        }

        @Override
        public void onReturnBatchData(String tlv) {
            finalData(tlv);
        }

        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
            // Also closes the PIN pad when the transaction ends without a PIN result.
            pinPadClosed();
            transactionEnded(transactionResult);
        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
            display(displayText.name());
        }

        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
            display(batteryStatus.name());
        }

        @Override
        public void onRequestPrintData(int index, boolean isReprint) {
            // An index outside the list sends null to the reader.
            reader.sendPrintData(index < printData.size() ? printData.get(index) : null);
        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
            if (listener != null) {
                // The print result is mapped by name with PRINT_ in front; a name with no match
                // becomes PRINT_PRINTER_ERROR.
                listener.onPrintResult(byName(PrintResult.class, "PRINT_" + printResult.name(),
                        PrintResult.PRINT_PRINTER_ERROR));
            }
        }

        @Override
        public void onPrintDataEnd() {
            if (listener != null) {
                listener.onPrintResult(PrintResult.PRINT_DATA_END);
            }
        }
    }
}
