package com.mivanor.wisepad.sdk.device;

/**
 * Receives the barcode scanner events that MswipeWiseposBarcodeController forwards from the
 * scanner backend (BBPOS reader or Zebra scan head).
 */
public interface MswipeWiseposBarcodeListener {

    /**
     * Scanner errors. The BBPOS backend maps the device's error to this enum by ordinal, so the
     * constants must stay in the same order as the device's Error enum.
     */
    enum Error {
        /**
         * Adding or removing a constant here shifts the mapping of every later device error, since
         * the lookup goes by position.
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

    void onBarcodeReaderConnected();

    void onBarcodeReaderDisconnected();

    void onReturnBarcode(String barcode);

    void onError(Error error, String errorMessage);
}
