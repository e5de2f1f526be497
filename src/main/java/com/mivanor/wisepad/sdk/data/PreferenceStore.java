package com.mivanor.wisepad.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivanor.wisepad.sdk.MSWisepadController;

/**
 * The SDK's persistent settings (gateway endpoints, keys, the logged-in merchant's profile and the
 * last transaction), kept in SharedPreferences reached through the context SessionState keeps.
 */
public class PreferenceStore {

    /** Name of the SharedPreferences file. */
    public static final String PREFERENCES_NAME = "wisepad_sdk_settings";

    /** SDK version sent to the gateway in the request header. */
    public static final String SDK_VERSION = "1.0.0";

    /** Port of the default endpoints, all on this machine. */
    public static final int DEFAULT_PORT = 8080;
    private static final String DEFAULT_HOST = "http://127.0.0.1:" + DEFAULT_PORT;

    private static final String DEFAULT_ENCRYPTION_KEY = "wisepad-sdk-encryption-key";
    private static final String DEFAULT_CHECKSUM_KEY = "wisepad-sdk-checksum-key";

    // settings kept by clearPreferences
    private static final String KEY_ENVIRONMENT = "gatewayEnvironment";
    private static final String KEY_WEB_SERVICE_URL = "webServiceUrl";
    private static final String KEY_PAYMENT_GATEWAY_URL = "paymentGatewayUrl";
    private static final String KEY_BANK_EMI_URL = "bankEmiUrl";
    private static final String KEY_JF_URL = "jfUrl";
    private static final String KEY_MCARD_URL = "mcardUrl";
    private static final String KEY_WISEPAD_USB_MODE = "wisepadUsbMode";
    private static final String KEY_ENCRYPTION_KEY = "encryptionKey";
    private static final String KEY_CHECKSUM_KEY = "checksumKey";

    // last transaction, kept by clearPreferences
    /** Invoice of the last card sale sent (duplicate check). */
    private static final String KEY_CUSTOM_VALUE_1 = "customValue1";
    /** Non-empty while a card sale waits to be verified; empty lets a new sale start. */
    private static final String KEY_CUSTOM_VALUE_2 = "customValue2";
    /** Amount of the last card sale sent (duplicate check). */
    private static final String KEY_CUSTOM_VALUE_3 = "customValue3";
    /** Sale amount of the transaction to recover after a network failure. */
    private static final String KEY_CUSTOM_VALUE_4 = "customValue4";
    /** Pin block (card's last digits) of the last card sale sent (duplicate check). */
    private static final String KEY_CUSTOM_VALUE_5 = "customValue5";
    /** Card's last digits of the transaction to recover after a network failure. */
    private static final String KEY_CUSTOM_VALUE_6 = "customValue6";
    /** KSN (key serial) of the transaction to recover after a network failure. */
    private static final String KEY_TERMINAL_TOKEN = "terminalToken";

    // session and merchant profile, removed by clearPreferences
    private static final String KEY_REFERENCE_ID = "referenceId";
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final String KEY_CUST_CODE = "custCode";
    private static final String KEY_IMEI_NO = "imeiNo";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_CURRENCY_CODE = "currencyCode";
    private static final String KEY_MERCHANT_NAME = "merchantName";
    private static final String KEY_MERCHANT_ADDRESS = "merchantAddress";
    private static final String KEY_MERCHANT_ACC_NO = "merchantAccNo";
    private static final String KEY_MERCHANT_BANK_NAME = "merchantBankName";
    private static final String KEY_CITY = "city";
    private static final String KEY_STATE = "state";
    private static final String KEY_MID = "mid";
    private static final String KEY_TID = "tid";
    private static final String KEY_MCC = "mcc";
    private static final String KEY_CONVENIENCE_PERCENTAGE = "conveniencePercentage";
    private static final String KEY_SERVICE_PERCENTAGE = "servicePercentageOnConvenience";
    private static final String KEY_PIN_BYPASS = "pinBypass";
    private static final String KEY_PRINTER_SUPPORT = "printerSupport";
    private static final String KEY_PRINT_SIGNATURE = "printSignature";
    private static final String KEY_PIN_BASED_LOGIN = "pinBasedUserLogin";
    private static final String KEY_ADMIN_USER = "adminUser";
    private static final String KEY_TIP_ENABLED = "tipEnabled";
    private static final String KEY_RECEIPT_ENABLED = "receiptEnabled";
    private static final String KEY_PREAUTH_ENABLED = "preauthEnabled";
    private static final String KEY_EMI_ENABLED = "emiEnabled";
    private static final String KEY_SALE_WITH_CASH_ENABLED = "saleWithCashEnabled";
    private static final String KEY_CASH_SALE_ENABLED = "cashSaleEnabled";
    private static final String KEY_VOID_ENABLED = "voidEnabled";
    private static final String KEY_REFUND_ENABLED = "refundEnabled";
    private static final String KEY_CAAT_ENABLED = "caatEnabled";
    private static final String KEY_GROUP_LOGIN_USER = "groupLoginUser";
    private static final String KEY_G2_USER = "g2User";
    private static final String KEY_MVISA = "mvisa";

    private static final String[] SESSION_KEYS = {
            KEY_REFERENCE_ID, KEY_SESSION_TOKEN, KEY_CUST_CODE, KEY_IMEI_NO, KEY_FIRST_NAME,
            KEY_CURRENCY_CODE, KEY_MERCHANT_NAME, KEY_MERCHANT_ADDRESS, KEY_MERCHANT_ACC_NO,
            KEY_MERCHANT_BANK_NAME, KEY_CITY, KEY_STATE, KEY_MID, KEY_TID, KEY_MCC,
            KEY_CONVENIENCE_PERCENTAGE, KEY_SERVICE_PERCENTAGE, KEY_PIN_BYPASS, KEY_PRINTER_SUPPORT,
            KEY_PRINT_SIGNATURE, KEY_PIN_BASED_LOGIN, KEY_ADMIN_USER, KEY_TIP_ENABLED,
            KEY_RECEIPT_ENABLED, KEY_PREAUTH_ENABLED, KEY_EMI_ENABLED, KEY_SALE_WITH_CASH_ENABLED,
            KEY_CASH_SALE_ENABLED, KEY_VOID_ENABLED, KEY_REFUND_ENABLED, KEY_CAAT_ENABLED,
            KEY_GROUP_LOGIN_USER, KEY_G2_USER, KEY_MVISA
    };

    private PreferenceStore() {
    }

    private static SharedPreferences prefs() {
        Context context = SessionState.getInstance().getContext();
        if (context == null) {
            throw new IllegalStateException("SessionState.initialize(Context) has not been called");
        }
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value == null ? "" : value).apply();
    }

    /** Stores a value; null removes it, so the getter's default applies again. */
    private static void putOrRemove(String key, String value) {
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            putString(key, value);
        }
    }

    private static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    // ---- gateway environment and endpoints ----

    /**
     * Selects the environment whose endpoint URLs the getters return from now on (each environment
     * keeps its own URL settings).
     */
    public static void configureEndpoints(MSWisepadController.GATEWAY_ENVIRONMENT environment) {
        if (environment == null) {
            environment = MSWisepadController.GATEWAY_ENVIRONMENT.LABS;
        }
        putString(KEY_ENVIRONMENT, environment.name());
        SessionState.gatewayEnvironmentCopy = environment;
    }

    public static MSWisepadController.GATEWAY_ENVIRONMENT getGatewayEnvironment() {
        String name = getString(KEY_ENVIRONMENT, MSWisepadController.GATEWAY_ENVIRONMENT.LABS.name());
        try {
            return MSWisepadController.GATEWAY_ENVIRONMENT.valueOf(name);
        } catch (IllegalArgumentException e) {
            return MSWisepadController.GATEWAY_ENVIRONMENT.LABS;
        }
    }

    /** The network source in use, as kept by MSWisepadController. */
    public static MSWisepadController.NETWORK_SOURCE getNetworkSource() {
        return MSWisepadController.getNetworkSource();
    }

    private static String environmentPath(MSWisepadController.GATEWAY_ENVIRONMENT environment) {
        return environment == MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION ? "/live" : "/labs";
    }

    private static String urlKey(String key, MSWisepadController.GATEWAY_ENVIRONMENT environment) {
        return environment.name() + "." + key;
    }

    private static String getUrl(String key, String defaultPath) {
        MSWisepadController.GATEWAY_ENVIRONMENT environment = getGatewayEnvironment();
        return getString(urlKey(key, environment), DEFAULT_HOST + environmentPath(environment) + defaultPath);
    }

    /** Stores a URL for one environment; null goes back to the default. */
    private static void setUrl(String key, MSWisepadController.GATEWAY_ENVIRONMENT environment, String url) {
        putOrRemove(urlKey(key, environment), url);
    }

    /** SOAP and act-XML gateway; callers use it as is. */
    public static String getWebServiceUrl() {
        return getUrl(KEY_WEB_SERVICE_URL, "/gateway");
    }

    public static void setWebServiceUrl(MSWisepadController.GATEWAY_ENVIRONMENT environment, String url) {
        setUrl(KEY_WEB_SERVICE_URL, environment, url);
    }

    /** Pay-by-link services; callers append the method name, so it ends with "/". */
    public static String getPaymentGatewayUrl() {
        return getUrl(KEY_PAYMENT_GATEWAY_URL, "/ipg/");
    }

    public static void setPaymentGatewayUrl(MSWisepadController.GATEWAY_ENVIRONMENT environment, String url) {
        setUrl(KEY_PAYMENT_GATEWAY_URL, environment, url);
    }

    /** Bank EMI services; callers append the method name, so it ends with "/". */
    public static String getBankEmiUrl() {
        return getUrl(KEY_BANK_EMI_URL, "/emi/");
    }

    public static void setBankEmiUrl(MSWisepadController.GATEWAY_ENVIRONMENT environment, String url) {
        setUrl(KEY_BANK_EMI_URL, environment, url);
    }

    /** EMI token service; callers append the method name, so it ends with "/". */
    public static String getJfUrl() {
        return getUrl(KEY_JF_URL, "/jf/");
    }

    public static void setJfUrl(MSWisepadController.GATEWAY_ENVIRONMENT environment, String url) {
        setUrl(KEY_JF_URL, environment, url);
    }

    /** mCard services; callers append the method name, so it ends with "/". */
    public static String getMcardUrl() {
        return getUrl(KEY_MCARD_URL, "/mcard/");
    }

    public static void setMcardUrl(MSWisepadController.GATEWAY_ENVIRONMENT environment, String url) {
        setUrl(KEY_MCARD_URL, environment, url);
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    /**
     * The value of the card sale header's second field, where every other request sends the
     * version: the same value as getVersion().
     */
    public static String getSessionId() {
        return getVersion();
    }

    // ---- keys: the gateway's own, set for each installation; the built-in ones until then ----

    /** Key of the basic cipher (header fields, stored columns) and of the mCard request hashes. */
    public static String getEncryptionKey() {
        return getString(KEY_ENCRYPTION_KEY, DEFAULT_ENCRYPTION_KEY);
    }

    /** Stores the key getEncryptionKey returns; null goes back to the built-in one. */
    public static void setEncryptionKey(String key) {
        putOrRemove(KEY_ENCRYPTION_KEY, key);
    }

    /** Key of the secure cipher (payloads, replies) and of the EMI token checksum. */
    public static String getChecksumKey() {
        return getString(KEY_CHECKSUM_KEY, DEFAULT_CHECKSUM_KEY);
    }

    /** Stores the key getChecksumKey returns; null goes back to the built-in one. */
    public static void setChecksumKey(String key) {
        putOrRemove(KEY_CHECKSUM_KEY, key);
    }

    // ---- session ----

    public static String getReferenceId() {
        return getString(KEY_REFERENCE_ID, "");
    }

    public static void setReferenceId(String referenceId) {
        putString(KEY_REFERENCE_ID, referenceId);
    }

    /** The merchant user's id at the gateway: its reference id. */
    public static String getUserId() {
        return getReferenceId();
    }

    public static String getSessionToken() {
        return getString(KEY_SESSION_TOKEN, "");
    }

    public static void setSessionToken(String sessionToken) {
        putString(KEY_SESSION_TOKEN, sessionToken);
    }

    public static String getCustCode() {
        return getString(KEY_CUST_CODE, "");
    }

    public static void setCustCode(String custCode) {
        putString(KEY_CUST_CODE, custCode);
    }

    public static String getCurrencyCode() {
        return getString(KEY_CURRENCY_CODE, "");
    }

    /** Also copied into SessionState.currencyCode, which the screens read. */
    public static void setCurrencyCode(String currencyCode) {
        putString(KEY_CURRENCY_CODE, currencyCode);
        SessionState.currencyCode = currencyCode == null ? "" : currencyCode;
    }

    // ---- last transaction ----

    public static void setCustomValue1(String value) {
        putString(KEY_CUSTOM_VALUE_1, value);
    }

    public static void setCustomValue2(String value) {
        putString(KEY_CUSTOM_VALUE_2, value);
    }

    public static String getCustomValue2() {
        return getString(KEY_CUSTOM_VALUE_2, "");
    }

    public static void setCustomValue3(String value) {
        putString(KEY_CUSTOM_VALUE_3, value);
    }

    public static void setCustomValue4(String value) {
        putString(KEY_CUSTOM_VALUE_4, value);
    }

    public static void setCustomValue5(String value) {
        putString(KEY_CUSTOM_VALUE_5, value);
    }

    public static void setCustomValue6(String value) {
        putString(KEY_CUSTOM_VALUE_6, value);
    }

    public static void setTerminalToken(String value) {
        putString(KEY_TERMINAL_TOKEN, value);
    }

    /** Invoice of the last card sale sent (custom value 1). */
    public static String getLastInvoiceNo() {
        return getString(KEY_CUSTOM_VALUE_1, "");
    }

    /** Amount of the last card sale sent (custom value 3). */
    public static String getLastTrxAmount() {
        return getString(KEY_CUSTOM_VALUE_3, "");
    }

    /** Pin block of the last card sale sent (custom value 5). */
    public static String getLastPinBlock() {
        return getString(KEY_CUSTOM_VALUE_5, "");
    }

    /** Sale amount of the transaction to recover (custom value 4). */
    public static String getLastSaleAmount() {
        return getString(KEY_CUSTOM_VALUE_4, "");
    }

    /** Card's last digits of the transaction to recover (custom value 6). */
    public static String getLastCardDigits() {
        return getString(KEY_CUSTOM_VALUE_6, "");
    }

    /** KSN of the transaction to recover (the terminal token). */
    public static String getLastKsn() {
        return getString(KEY_TERMINAL_TOKEN, "");
    }

    /** Key serial the invoice of an interrupted sale is looked up by: the same terminal token as getLastKsn. */
    public static String getKSerial() {
        return getLastKsn();
    }

    // ---- flags ----

    public static boolean isPinBypass() {
        return getBoolean(KEY_PIN_BYPASS);
    }

    public static void setPinBypass(boolean value) {
        putBoolean(KEY_PIN_BYPASS, value);
    }

    public static boolean isPrinterSupport() {
        return getBoolean(KEY_PRINTER_SUPPORT);
    }

    public static void setPrinterSupport(boolean value) {
        putBoolean(KEY_PRINTER_SUPPORT, value);
    }

    public static boolean isPrintSignature() {
        return getBoolean(KEY_PRINT_SIGNATURE);
    }

    public static void setPrintSignature(boolean value) {
        putBoolean(KEY_PRINT_SIGNATURE, value);
    }

    /** Whether the card reader is connected over USB instead of Bluetooth. */
    public static boolean isWisepadUsbMode() {
        return getBoolean(KEY_WISEPAD_USB_MODE);
    }

    public static void setPinBasedUserLogin(boolean value) {
        putBoolean(KEY_PIN_BASED_LOGIN, value);
    }

    public static void setAdminUser(boolean value) {
        putBoolean(KEY_ADMIN_USER, value);
    }

    public static void setTipEnabled(boolean value) {
        putBoolean(KEY_TIP_ENABLED, value);
    }

    public static void setReceiptEnabled(boolean value) {
        putBoolean(KEY_RECEIPT_ENABLED, value);
    }

    public static void setPreauthEnabled(boolean value) {
        putBoolean(KEY_PREAUTH_ENABLED, value);
    }

    public static void setEmiEnabled(boolean value) {
        putBoolean(KEY_EMI_ENABLED, value);
    }

    public static void setSaleWithCashEnabled(boolean value) {
        putBoolean(KEY_SALE_WITH_CASH_ENABLED, value);
    }

    public static void setCashSaleEnabled(boolean value) {
        putBoolean(KEY_CASH_SALE_ENABLED, value);
    }

    public static void setVoidEnabled(boolean value) {
        putBoolean(KEY_VOID_ENABLED, value);
    }

    public static void setRefundEnabled(boolean value) {
        putBoolean(KEY_REFUND_ENABLED, value);
    }

    public static void setCaatEnabled(boolean value) {
        putBoolean(KEY_CAAT_ENABLED, value);
    }

    public static void setGroupLoginUser(boolean value) {
        putBoolean(KEY_GROUP_LOGIN_USER, value);
    }

    public static void setG2User(boolean value) {
        putBoolean(KEY_G2_USER, value);
    }

    public static void setMvisa(boolean value) {
        putBoolean(KEY_MVISA, value);
    }

    // ---- merchant profile ----

    public static void setConveniencePercentage(float value) {
        putFloat(KEY_CONVENIENCE_PERCENTAGE, value);
    }

    public static void setServicePercentageOnConvenience(float value) {
        putFloat(KEY_SERVICE_PERCENTAGE, value);
    }

    public static void setImeiNo(String value) {
        putString(KEY_IMEI_NO, value);
    }

    public static void setFirstName(String value) {
        putString(KEY_FIRST_NAME, value);
    }

    public static void setMerchantName(String value) {
        putString(KEY_MERCHANT_NAME, value);
    }

    public static void setMerchantAddress(String value) {
        putString(KEY_MERCHANT_ADDRESS, value);
    }

    public static void setMerchantAccNo(String value) {
        putString(KEY_MERCHANT_ACC_NO, value);
    }

    public static void setMerchantBankName(String value) {
        putString(KEY_MERCHANT_BANK_NAME, value);
    }

    public static void setCity(String value) {
        putString(KEY_CITY, value);
    }

    public static void setState(String value) {
        putString(KEY_STATE, value);
    }

    public static void setMid(String value) {
        putString(KEY_MID, value);
    }

    public static void setTid(String value) {
        putString(KEY_TID, value);
    }

    public static void setMcc(String value) {
        putString(KEY_MCC, value);
    }

    /**
     * Removes the session and the merchant profile, flags included (the session reset puts back
     * the printer flags itself). Endpoints, keys, the environment, the USB mode and the last
     * transaction values stay.
     */
    public static void clearPreferences() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.apply();
        SessionState.currencyCode = "";
    }
}
