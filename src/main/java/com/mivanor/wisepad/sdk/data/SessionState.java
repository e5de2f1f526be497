package com.mivanor.wisepad.sdk.data;

import android.content.Context;
import android.graphics.Typeface;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

/**
 * Runtime state of the SDK for the running process: the application context and fonts (singleton),
 * the request throttle, the header values of the request being built and the card data the card
 * reader's controller fills in for the current sale.
 */
public class SessionState {

    /** How the SDK is packaged; picks the recovery path of an interrupted card sale. */
    public enum BuildType {
        SDK, APP, APK_KIT
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SessionState instance;

    /** Application context given to the last initialize call; PreferenceStore reads its settings through it. */
    private Context context;

    public Typeface fontRegular;
    public Typeface fontBold;
    public Typeface fontLight;
    public Typeface fontMedium;

    /**
     * Static, so it is shared by every caller whether or not initialize has run.
     */
    public static BuildType buildType = BuildType.SDK;

    /** Copy of the environment chosen through PreferenceStore.configureEndpoints (screen titles read it). */
    public static MSWisepadController.GATEWAY_ENVIRONMENT gatewayEnvironmentCopy =
            MSWisepadController.GATEWAY_ENVIRONMENT.LABS;

    // Request throttle: a controller call is refused while busy, or within 2000 ms of timestamp
    // (ms of the last request start or completion).
    public static volatile boolean busy = false;
    /**
     * Volatile, because the busy check and the stamp are read by threads other than the one that
     * sets them.
     */
    public static volatile long timestamp = 0L;

    // Values of the request being built. The names do not say what they hold:
    /** The device id (telephony id or wifi MAC), set by SdkUtils.storeDeviceId; sent as the "imeino". */
    public static String amount = "";
    /** The header value of the request being built, mostly the session token (login: its last 6 characters). */
    public static String transactionType = "";
    /** The other header value of the request being built, mostly the reference id (user). */
    public static String systemTraceNumber = "";
    /** Currency of the logged-in merchant, a copy of PreferenceStore.getCurrencyCode(). */
    public static String currencyCode = "";
    /** Balance of the card, returned by the last card sale reply. */
    public static String otherAmount = "";

    // Card sale track fields, filled by the card reader's controller for the current sale.
    public static String invoiceNo = "";
    public static String invoiceNoSuffix = "";
    public static String merchantId = "";
    public static String merchantIdSuffix = "";
    public static String terminalId = "";
    /** The device's response code, sent in clear beside the deferred sale's track data. */
    public static String responseCode = "";

    // Card data of the current sale, filled by the card reader's controller. The getters are read
    // under other names by CardSaleController (e.g. getPinBlock goes out as the last 4 digits).
    public static String pinBlock = "";
    public static String aid = "";
    public static String expiryDate = "";
    public static String cardNumber = "";
    public static String cardData = "";
    public static String appLabel = "";
    public static String receiptText = "";
    public static String tvr = "";
    public static String tsi = "";
    public static String deviceId = "";
    public static String cardType = "";
    public static String authCode = "";
    public static String cardHolderName = "";
    public static boolean pinRequired = false;
    public static boolean online = false;
    public static boolean signatureRequired = false;
    public static MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemeResult = null;

    // Written by the sale paths for the card reader's controller.
    public static boolean chip = false;
    public static boolean contactless = false;
    /** Receipt-enabled flag of the last approved deferred sale, kept for the finish of the transaction. */
    public static String statusCode = "";

    private SessionState() {
    }

    /**
     * Synchronized, so two threads asking at once still get the same instance.
     */
    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    /**
     * Keeps the application context of the given context (replacing any earlier one), loads the
     * fonts once and reloads the stored currency and environment.
     */
    public synchronized void initialize(Context context) {
        // getApplicationContext can return null for some contexts; the given context is then kept
        // instead.
        Context app = context.getApplicationContext();
        // The context is stored before the PreferenceStore reads below, because PreferenceStore
        // reads its settings through it.
        this.context = (app != null) ? app : context;

        // Only fontRegular is tested, and the four fonts are always set together. A second
        // initialize therefore keeps the first fonts.
        if (fontRegular == null) {
            fontRegular = Typeface.create("sans-serif", Typeface.NORMAL);
            fontBold = Typeface.create("sans-serif", Typeface.BOLD);
            fontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
            fontMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }

        // Runs on every initialize, so a currency or environment stored since the last call
        // replaces these static copies.
        currencyCode = PreferenceStore.getCurrencyCode();
        gatewayEnvironmentCopy = PreferenceStore.getGatewayEnvironment();
    }

    /** The context kept by initialize, or null before the first initialize. */
    Context getContext() {
        return context;
    }

    /**
     * Clears the amounts of the last sale attempt (the device id kept in amount, which every
     * request stores again before use, and the card balance), so a retry starts without them.
     * The card data is kept: the sale reply is still built from it.
     */
    public static void clearAmountState() {
        // Only these two fields are reset. The card fields are cleared by the card reader's
        // controller when a new card check starts.
        amount = "";
        otherAmount = "";
    }

    public static String getAmount() {
        return amount;
    }

    public static String getPinBlock() {
        return pinBlock;
    }

    public static String getAid() {
        return aid;
    }

    public static String getExpiryDate() {
        return expiryDate;
    }

    public static String getCardNumber() {
        return cardNumber;
    }

    public static String getCardData() {
        return cardData;
    }

    public static String getAppLabel() {
        return appLabel;
    }

    public static String getReceiptText() {
        return receiptText;
    }

    public static String getTvr() {
        return tvr;
    }

    public static String getTsi() {
        return tsi;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getCardType() {
        return cardType;
    }

    public static String getAuthCode() {
        return authCode;
    }

    public static String getCardHolderName() {
        return cardHolderName;
    }

    public static boolean isPinRequired() {
        return pinRequired;
    }

    public static boolean isOnline() {
        return online;
    }

    public static boolean isSignatureRequired() {
        return signatureRequired;
    }

    public static MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS getCardSchemeResult() {
        return cardSchemeResult;
    }

    public static void setCardSchemeResult(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS result) {
        cardSchemeResult = result;
    }

    public static void setChip(boolean isChip) {
        chip = isChip;
    }

    public static void setContactless(boolean isContactless) {
        contactless = isContactless;
    }

    public static void setStatusCode(String code) {
        statusCode = code;
    }
}
