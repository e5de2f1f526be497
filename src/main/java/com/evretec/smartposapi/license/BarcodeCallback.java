package com.evretec.smartposapi.license;

/**
 * Receives what a licence-gated barcode decoder reports while a licence is being requested: the
 * error code (0 = none) and the decoded data sent with the request. An error ends up in
 * {@link #onResult} with no data, so the request still goes out.
 */
public abstract class BarcodeCallback {

    public abstract void onResult(int errorCode, String decodeData);

    /**
     * By default an error reaches onResult with null data. Override this to handle errors apart.
     */
    public void onError(int errorCode, String message) {
        onResult(errorCode, null);
    }
}
