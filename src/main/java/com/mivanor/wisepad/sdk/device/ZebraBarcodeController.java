/*
 * Drives a Zebra imaging scanner through the native BarCodeReader, loading the native libraries
 * once when the class loads. getInstance hands out one shared controller and keeps the context and
 * ZebraCallback in static fields. startBarcodeReader must run next: it opens the reader and
 * registers this object for decode and error callbacks. getBarcode starts a decode,
 * onDecodeComplete turns the reader's bytes into text and reports it, and stopBarcodeReader halts
 * decoding. decodeState, scanMode and the accumulated strings link these steps, and every outcome,
 * including stop and timeout, reaches the caller only through the callback.
 */
package com.mivanor.wisepad.sdk.device;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.text.TextUtils;

import com.zebra.adc.decoder.BarCodeReader;

public class ZebraBarcodeController implements BarCodeReader.DecodeCallback,
        BarCodeReader.ErrorCallback {

    String logTag = "MainActivityTAG";

    private BarCodeReader barCodeReader = null;
    /**
     * Static and reset to 0 by each beginDecoding; a length of -3 stores the symbology here, and
     * any value above 1 makes later reads append with a ; separator instead of starting over.
     */
    private static int lastResultCode = 0;

    // 0 = level, 7 = hands-free, 9 = auto-aim
    private int scanMode = 0;
    /**
     * Changed only by setReaderParameter with parameter 324, where value 1 turns it on.
     */
    private boolean snapPreviewEnabled = false;

    private boolean beepOnScan = true;
    /**
     * Never reset, so the [n] prefix in the log keeps counting across decodes.
     */
    private int scanCount = 0;
    private ToneGenerator toneGenerator = null;
    private int motionEventCount = 0;
    private int scanModeChangeCount = 0;

    /**
     * Both start null and become empty strings once beginDecoding runs.
     */
    private String barcodeLog;
    private String barcodeData;
    /**
     * 0 means idle and 1 means a decode started by beginDecoding; stopActiveDecoding also has
     * branches for 2 and 5.
     */
    private int decodeState = 0;
    /**
     * Static, so every getInstance call replaces the callback and context of the one shared
     * controller.
     */
    static ZebraCallback callback;
    static Context appContext;

    static ZebraBarcodeController sharedInstance;

    public static ZebraBarcodeController getInstance(Context context, ZebraCallback callback){
        if(sharedInstance == null){
            sharedInstance = new ZebraBarcodeController();
        }
        appContext = context;
        ZebraBarcodeController.callback = callback;
        return sharedInstance;
    }

    static {
        // Runs once at class load, before getInstance can return. Models P1000 and WiseposPlus
        // skip native loading. Elsewhere the library is picked by API level: 19 and up loads
        // barcodereader44, 18 loads barcodereader43, and lower levels load barcodereader. A
        // missing library makes loadLibrary throw UnsatisfiedLinkError, which fails class
        // initialization.
        if (!Build.MODEL.equalsIgnoreCase("P1000") && !Build.MODEL.equalsIgnoreCase("WiseposPlus")) {
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                System.loadLibrary("barcodereader44");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                System.loadLibrary("barcodereader43");
            else
                System.loadLibrary("barcodereader");
        }
        lastResultCode = 0;
    }

    /**
     * The one receiver of everything the controller reports: decoded text, connection changes,
     * errors and status messages.
     */
    public interface ZebraCallback {
        void onBarcodeReaderConnected2();
        void onBarcodeRead(String barcode);
        void onBarcodeReaderDisconnected2();
        void onBarcodeError(String errorMessage);

    }

    public void startBarcodeReader(){

        // Created once and reused; volume 100 is the top of ToneGenerator's 0 to 100 range.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }
        // Stays true when the reader is already open, so repeat calls report connected again
        // without reopening it.
        boolean connected = true;
        decodeState = 0;
        try {
            if (barCodeReader == null) {
                // API 18 and up opens with the context; older versions open without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    barCodeReader = BarCodeReader.open(1, appContext);
                else
                    barCodeReader = BarCodeReader.open(0);
                // A null reader ends the call with an error and no connected callback, leaving
                // barCodeReader null so the next call tries again.
                if (null == barCodeReader) {
                    reportError("scan failed");
                    return;
                }
                // Registering this object is what routes reader events to onDecodeComplete and
                // onError.
                barCodeReader.setDecodeCallback(this);
                barCodeReader.setErrorCallback(this);
                barCodeReader.setParameter(765, 0);
                barCodeReader.setParameter(687, 4);

            }
        } catch (Exception e) {

            // On any exception the error is reported and the connected callback is skipped.
            reportError("scan exception");
            logMessage("" + e);
            connected = false;

        }
        if (connected) {
            if (callback != null) {
                callback.onBarcodeReaderConnected2();
            }
        }

    }

    public void getBarcode(){
        // Returns at once; text arrives later through onBarcodeRead from onDecodeComplete.
        beginDecoding();
    }

    /**
     * Stops decoding when the reader is open, and reports the reader disconnected either way.
     */
    public void stopBarcodeReader(){
        // setReaderParameter dereferences barCodeReader, hence the null check; scanMode is cleared
        // afterward even if the reader was never opened or the parameter call failed.
        if (barCodeReader != null)
            setReaderParameter(138, 0);
        scanMode = 0;
        // The stop message goes out through onBarcodeError before onBarcodeReaderDisconnected2.
        reportError("scan stopped");
        decodeState = 0;
        if (barCodeReader != null)
            barCodeReader.stopDecode();
        // The reader object is not released, so a later startBarcodeReader reuses it.
        if (callback != null) {
            callback.onBarcodeReaderDisconnected2();
        }
    }

    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data,
                                 BarCodeReader reader) {
        // Only state 1 is cleared here; other states stay for stopActiveDecoding to handle.
        if(decodeState==1)
            decodeState=0;
        if (length == -3) {
            lastResultCode = symbology;
        }
        if (length > 0) {
            // Modes 7 and 9 keep the engine decoding after a read; other modes stop after one
            // result.
            if ((scanMode != 7 && scanMode != 9)) {
                barCodeReader.stopDecode();
            }
            scanCount += 1;
            // Symbology 105 still counts toward scanCount and beeps, but its data is never
            // reported.
            if (symbology != 105) {
                // The loop reads this layout: data[0] replaces the symbology, data[1] is the
                // symbol count, and each record has two skipped bytes, one length byte, then that
                // many data bytes, the first record starting at index 2. Example with two symbols
                // of lengths 3 and 2: k moves to 4, bytes 5 to 7 are copied and k becomes 8; then
                // k moves to 10, bytes 11 and 12 are copied, and idx ends at 5.
                if (symbology == 153) {
                    // Concatenate the data of each contained symbol
                    symbology = data[0];
                    byte numSymbols = data[1];
                    byte[] data2 = new byte[data.length];

                    int j, k, idx = 0;
                    j = 0;
                    k = 2;
                    while (j < numSymbols) {
                        k += 2;
                        // The mask reads the length byte as 0 to 255 instead of a negative byte.
                        System.arraycopy(data, k + 1, data2, idx, data[k] & 0xFF);
                        idx += data[k] & 0xFF;
                        k += 1 + (data[k] & 0xFF);
                        j++;
                    }
                    // A zero byte marks the end of the joined data.
                    data2[idx] = 0;
                    data = data2;
                }

                barcodeLog += "[" + scanCount + "] type: " + symbology + " len: " + length;
                // new String uses the platform default charset.
                barcodeData += new String(data);
                logMessage(barcodeLog);
                // reportBarcode sends the whole accumulated string, not just this read.
                reportBarcode(barcodeData);

                // Example with lastResultCode 2: reading A delivers A and leaves A ; behind, then
                // reading B delivers A ; B. With 0 or 1 both strings are cleared after each
                // delivery.
                if (lastResultCode > 1) {
                    barcodeLog += " ; ";
                    barcodeData += " ; ";

                } else {
                    barcodeData = "";
                    barcodeLog = "";
                }
            }

            // toneGenerator exists only after startBarcodeReader, so reads without it make no
            // sound.
            if (beepOnScan && toneGenerator != null) {
                toneGenerator.startTone(43);
            }
        } else {
            reportBarcode("");
            // Length -1 means cancelled and 0 means timed out; any other non-positive length,
            // including -3, is reported as scan failed.
            if (length == -1) {
                reportError("scan cancelled");
            } else if (length == 0) {
                reportError("scan timed out");
            } else {
                reportError("scan failed");
            }
        }
    }

    private void beginDecoding() {
        // A non-zero result means a decode or preview was running and has just been stopped, and
        // the call ends there. So getBarcode toggles: a second call during a decode cancels it,
        // and a third starts a new one.
        if (stopActiveDecoding() != 0) {
            return;
        }
        // No reader means startBarcodeReader has not opened one; the call returns without any
        // callback.
        if (barCodeReader == null) {
            return;
        }

        // The state is set before startDecode so that onDecodeComplete can bring it back to 0.
        decodeState = 1;
        lastResultCode = 0;
        barcodeData = "";
        barcodeLog = "";

        reportBarcode("");

        int engineState = barCodeReader
                .getNumProperty(19);
        barcodeLog = "[Decoding] Engine Status 0x"
                + Integer.toHexString(engineState);
        logMessage(barcodeLog);
        barcodeLog = "";

        try {
            barCodeReader.startDecode();
        } catch (Exception e) {
            logMessage("open excp:" + e);
            reportError("scan failed");
        }
    }

    /**
     * Always clears decodeState and returns the previous value. States 1 and 2 stop the decode and
     * report decode stopped, and state 2 also returns the scan mode to level. State 5 stops the
     * preview without a report. Any other state returns 0, meaning nothing was running.
     */
    private int stopActiveDecoding() {
        int oldDecodeState = decodeState;
        decodeState = 0;
        switch (oldDecodeState) {
            case 1: // decoding active
                break;
            case 2:
                setReaderParameter(138, 0);
                scanMode = 0;
                break;
            case 5: // preview
                barCodeReader.stopPreview();
                return oldDecodeState;
            default:
                return 0;
        }
        reportError("decode stopped");
        barCodeReader.stopDecode();
        return oldDecodeState;

    }

    /**
     * Returns the reader's acknowledgement and treats -1 as failure; only on success does
     * parameter 138 update scanMode or parameter 324 update snapPreviewEnabled. Needs
     * barCodeReader to be non-null.
     */
    private int setReaderParameter(int parameterNum, int parameterValue) {
        int ackResponse = barCodeReader.setParameter(parameterNum, parameterValue);
        String value = "";
        if(ackResponse!= -1) {
            if(parameterNum== 138) {
                scanMode = parameterValue;
                if(parameterValue == 7)
                    value = "HandsFree";
                else if (parameterValue == 9) {
                    // Auto-aim also needs startHandsFreeDecode; a non-zero result is reported as
                    // an error and becomes the returned value.
                    ackResponse = barCodeReader
                            .startHandsFreeDecode(9);
                    if(ackResponse != 0) {
                        logMessage("ERROR: AUtoAIm start FAILED");
                        reportError("sacn error");
                    }
                    value = "AutoAim";
                } else if(parameterValue == 0)
                    value = "Level";
            }else if(parameterNum==324){
                snapPreviewEnabled = (parameterValue==1);
                if(snapPreviewEnabled)
                    value = "SnapPreview";
            }

        }else{
            value = " FAILED ("+ackResponse+")";
        }
        // The label and message only go to logMessage.
        logMessage("Set #"+parameterNum+" to "+parameterValue+" "+ value);
        return ackResponse;
    }

    /**
     * Status messages such as scan stopped and decode stopped use this same error path.
     */
    private void reportError(String msg) {
        if (callback != null) {
            callback.onBarcodeError(msg);
        }
    }

    private void reportBarcode(String barcode) {
        // TextUtils.isEmpty is true for both null and empty strings, so blank results never reach
        // the callback.
        if (TextUtils.isEmpty(barcode)) return;
        if (callback != null) {
            callback.onBarcodeRead(barcode);
        }
    }

    // Logging is disabled; messages are discarded
    private void logMessage(String msg) {

    }


    @Override
    public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
        // Only events 5, 6 and 7 are counted and logged, under the names in their log messages;
        // other events are ignored and the caller is never notified.
        switch (event) {
            case 7: {
                logMessage("Reset Event");
            }
            break;
            case 6: {
                motionEventCount += 1;
                logMessage("Motion Detect Event (#" + motionEventCount + ")");
            }
            break;
            case 5: {
                scanModeChangeCount += 1;
                logMessage("Scan Mode Changed Event (#" + scanModeChangeCount
                        + ")");
            }
            break;
        }
    }

    @Override
    public void onError(int errorNumber, BarCodeReader br) {
        if (callback != null) {
            callback.onBarcodeError("unknown error");
        }

    }



}
