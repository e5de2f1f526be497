package com.evretec.smartposapi.barcode.camera;

import com.evretec.smartposapi.barcode.BarcodeResult;

/**
 * Receives, on the main thread, each barcode decoded from the camera preview while scanning.
 */
public interface SmartDecodeListener {

    /**
     * Called only while the scan is running; a result decoded just before stopScan is dropped.
     */
    void onDecodeResult(BarcodeResult result);
}
