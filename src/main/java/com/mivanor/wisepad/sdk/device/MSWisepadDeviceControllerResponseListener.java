package com.mivanor.wisepad.sdk.device;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Receives the card reader's events from MSWisepadDeviceController: connection changes, card
 * check steps and results, prompts to show, printer results, device info and errors.
 */
public interface MSWisepadDeviceControllerResponseListener {

    /** How the card was read: chip, magnetic stripe, or an Amex magnetic stripe. */
    enum CARDSCHEMERRESULTS {
        ICC_CARD,
        MAG_CARD,
        MAG_AMEXCARD
    }

    /** The step the reader waits on during a card check. */
    enum CheckCardProcess {
        CheckCardProcess_WAITING_FOR_CARD,
        CheckCardProcess_WAITING_FOR_SWIPE,
        CheckCardProcess_WAITING_FOR_INSERT,
        CheckCardProcess_WAITING_FOR_TAP,
        CheckCardProcess_WAITING_FOR_SWIPE_OR_INSERT,
        CheckCardProcess_WAITING_FOR_SWIPE_OR_TAP,
        CheckCardProcess_WAITING_FOR_INSERT_OR_TAP,
        CheckCardProcess_WAITING_FOR_SWIPE_OR_INSERT_OR_TAP,
        CheckCardProcess_SET_AMOUNT,
        CheckCardProcess_PIN_ENTRY_MAG_CARD,
        CheckCardProcess_PIN_ENTRY_ICC_CARD,
        CheckCardProcess_SELECT_APPLICATION
    }

    /** Outcome of a card check, a PIN entry or the card transaction. */
    enum CheckCardProcessResults {
        ON_REQUEST_ONLINEPROCESS,
        NO_CARD,
        NOT_ICC,
        BAD_SWIPE,
        MAG_HEAD_FAIL,
        USE_ICC_CARD,
        PIN_ENTERED,
        PIN_BYPASS,
        PIN_CANCEL,
        PIN_TIMEOUT,
        PIN_UNKNOWN_ERROR,
        PIN_Asterisk,
        PIN_WRONG_PIN_LENGTH,
        PIN_INCORRECT_PIN,
        CANCEL_CHECK_CARD,
        TRANSACTION_TERMINATED,
        TRANSACTION_DECLINED,
        TRANSACTION_CANCELED_OR_TIMEOUT,
        TRANSACTION_CAPK_FAIL,
        TRANSACTION_NOT_ICC,
        TRANSACTION_SELECT_APP_FAIL,
        TRANSACTION_DEVICE_ERROR,
        TRANSACTION_APPLICATION_BLOCKED,
        TRANSACTION_ICC_CARD_REMOVED,
        TRANSACTION_CARD_BLOCKED,
        TRANSACTION_CARD_NOT_SUPPORTED,
        TRANSACTION_CONDITION_NOT_SATISFIED,
        TRANSACTION_INVALID_ICC_DATA,
        TRANSACTION_MISSING_MANDATORY_DATA,
        TRANSACTION_NO_EMV_APPS,
        TRANSACTION_FAILED
    }

    /** Prompts the reader asks the app to show (LOW and CRITICALLY_LOW are battery warnings). */
    enum DisplayText {
        APPROVED,
        CALL_YOUR_BANK,
        DECLINED,
        ENTER_PIN_BYPASS,
        ENTER_PIN,
        INCORRECT_PIN,
        INSERT_CARD,
        NOT_ACCEPTED,
        PIN_OK,
        PLEASE_WAIT,
        REMOVE_CARD,
        USE_MAG_STRIPE,
        TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        /**
         * A different constant from CheckCardProcessResults.TRANSACTION_TERMINATED; values of the
         * two enums never compare equal.
         */
        TRANSACTION_TERMINATED,
        PROCESSING,
        LAST_PIN_TRY,
        SELECT_ACCOUNT,
        LOW,
        CRITICALLY_LOW
    }

    /** Reader errors. */
    enum Error {
        /**
         * Same constants in the same order as MswipeWiseposBarcodeListener.Error, so ordinals line
         * up between the two enums.
         */
        UNKNOWN,
        CMD_NOT_AVAILABLE,
        TIMEOUT,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT,
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED,
        CRC_ERROR,
        COMM_ERROR,
        FAIL_TO_START_BT,
        FAIL_TO_START_AUDIO,
        COMM_LINK_UNINITIALIZED
    }

    /** Result of printing on the reader's printer. */
    enum PrintResult {
        PRINT_SUCCESS,
        PRINT_NO_PAPER_OR_COVER_OPENED,
        PRINT_WRONG_PRINTER_COMMAND,
        PRINT_OVERHEAT,
        PRINT_PRINTER_ERROR,
        PRINT_DATA_END
    }

    /** Transaction type sent with the amount. */
    enum TransactionType {
        /**
         * The only constant, so GOODS is the sole type that can be passed.
         */
        GOODS
    }

    /** Result of an NFC card detection (no value is named by the callers yet). */
    enum NfcDetectCardResult {
    }

    /** Function key pressed on the reader (no value is named by the callers yet). */
    enum FunctionKeyResult {
    }

    /** Kind of network setting the reader reports (no value is named by the callers yet). */
    enum WispadNetwrokSetting {
    }

    void onReturnWisepadConnection(WisePadConnection connection, BluetoothDevice device);

    /**
     * NfcDetectCardResult declares no constants, so the only value result can hold is null, and
     * switching on it throws a NullPointerException.
     */
    void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data);

    /**
     * Reports the transaction outcome with the same CheckCardProcessResults used for card checks
     * and PIN entry.
     */
    void onReturnWisePadOfflineCardTransactionResults(CheckCardProcessResults result, Hashtable<String, Object> data);

    void onReturnNfcDataExchangeResult(boolean success, Hashtable<String, String> data);

    void onRequestWisePadCheckCardProcess(CheckCardProcess process, ArrayList<String> data);

    void onRequestDisplayWispadStatusInfo(DisplayText displayText);

    /**
     * WispadNetwrokSetting is empty too, so setting is always null; only success and data carry
     * information.
     */
    void onReturnWispadNetwrokSettingInfo(WispadNetwrokSetting setting, boolean success, Hashtable<String, Object> data);

    void onPrintResult(PrintResult result);

    /**
     * FunctionKeyResult is empty, so result is always null here.
     */
    void onReturnFunctionKeyResult(FunctionKeyResult result);

    /**
     * Hashtable holds no null keys or values, so every entry read from deviceInfo is non-null, and
     * a missing key returns null.
     */
    void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

    void onError(Error error, String errorMessage);
}
