package com.evretec.smartposapi.barcode.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evretec.smartposapi.barcode.BarcodeResult;

/**
 * Main-thread side of a camera scan: hands each preview frame (what 7) to the decode thread
 * (what 3) while scanning, and gives decoded barcodes (what 4) to the SmartDecodeListener. A
 * frame with no barcode (what 5) needs nothing, the decode thread has asked for the next one.
 */
public final class ResultHandler extends Handler {

    static final int DECODE = 3;
    static final int DECODE_SUCCEEDED = 4;
    static final int DECODE_FAILED = 5;
    static final int QUIT = 6;
    static final int PREVIEW_FRAME = 7;

    private final CameraManager cameraManager;
    private final SmartDecodeListener listener;

    ResultHandler(CameraManager cameraManager, SmartDecodeListener listener) {
        // Bound to the main looper, so the listener runs on the main thread whichever thread posts
        // the message.
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case PREVIEW_FRAME:
                // Null once stopScan has begun; a frame that arrives then is dropped.
                Handler decodeHandler = cameraManager.getDecodeHandler();
                if (decodeHandler != null) {
                    decodeHandler.obtainMessage(DECODE, message.arg1, message.arg2, message.obj)
                            .sendToTarget();
                }
                break;
            case DECODE_SUCCEEDED:
                // A result that arrives after stopScan is not delivered.
                if (listener != null && cameraManager.isScanning()) {
                    listener.onDecodeResult((BarcodeResult) message.obj);
                }
                break;
            case DECODE_FAILED:
            default:
                break;
        }
    }
}
