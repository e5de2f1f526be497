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
        COMM_ERROR
    }

    void onBarcodeReaderConnected();

    void onBarcodeReaderDisconnected();

    void onReturnBarcode(String barcode);

    void onError(Error error, String errorMessage);
}
