// Stand-in for the Zebra scan head and its decoder library (com.zebra.adc.decoder), which can't be
// had here: a plain device that decodes what is held in front of it. A test or example plays the
// person holding the code through show(String) and show(Bitmap); pictures are decoded with zxing.
package com.zebra.adc.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One opened scan head. A decode reads the code held in front of the head and reports it through
 * the {@link DecodeCallback} on the main thread: {@code onDecodeComplete(symbology, length, data)}
 * with length &gt; 0 for a read, 0 when nothing was read in time, -1 when the decode was stopped.
 * Symbologies are numbered by zxing's {@link BarcodeFormat} order starting at 1.
 */
public class BarCodeReader {

    /** Property read by {@link #getNumProperty}: 1 while a decode runs, else 0. */
    static final int PROPERTY_ENGINE_STATUS = 19;
    /** Error code given to the ErrorCallback when a decode is started while one runs. */
    static final int ERROR_DECODE_BUSY = 1;
    /** How long a single decode waits for a readable code. */
    public static final long DECODE_TIMEOUT_MS = 30_000;

    private static Object shown;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean decoding;
    private boolean handsFree;
    private Object lastHandsFreeRead;
    private final Runnable timeout = this::timeOut;

    private BarCodeReader() {
    }

    /** Opens the scan head with the given id. */
    public static BarCodeReader open(int readerId) {
        // readerId is not used: every call gives a new reader, and all readers see the same held
        // code or picture. The library opens the scan head with that id instead.
        return new BarCodeReader();
    }

    /** Opens the scan head with the given id for an application. */
    public static BarCodeReader open(int readerId, Context context) {
        // readerId and context are ignored here as well.
        return new BarCodeReader();
    }

    /**
     * Stand-in: the person holds a code with this text in front of the head (it reads as a QR
     * code); null takes it away. A running decode reads it at once.
     */
    public static void show(String barcodeText) {
        putInFront(barcodeText);
    }

    /**
     * Stand-in: the person holds this picture in front of the head; a running decode reads the
     * code in it, if zxing finds one. Null takes it away.
     */
    public static void show(Bitmap picture) {
        putInFront(picture);
    }

    private static void putInFront(Object item) {
        synchronized (BarCodeReader.class) {
            shown = item;
        }
        for (BarCodeReader reader : OpenReaders.ALL) {
            reader.mainThread.post(reader::attemptRead);
        }
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        this.errorCallback = callback;
    }

    /** Takes a configuration parameter of the head; returns 0 (accepted). Decoding here does not depend on any. */
    public int setParameter(int parameterNum, int value) {
        // The value is dropped and 0 is always returned, whereas the library configures the head
        // with it.
        return 0;
    }

    /** Reads a numeric property of the head; -1 for a property it does not have. */
    public int getNumProperty(int propertyNum) {
        if (propertyNum == PROPERTY_ENGINE_STATUS) {
            return decoding ? 1 : 0;
        }
        return -1;
    }

    /**
     * Starts one decode; it ends with the first code read, or after {@link #DECODE_TIMEOUT_MS}
     * with nothing readable. Starting while a decode runs reports ERROR_DECODE_BUSY.
     */
    public void startDecode() {
        if (decoding) {
            if (errorCallback != null) {
                errorCallback.onError(ERROR_DECODE_BUSY, this);
            }
            return;
        }
        begin(false);
        mainThread.postDelayed(timeout, DECODE_TIMEOUT_MS);
    }

    /**
     * Starts decoding that keeps going after each read (each code newly held in front is reported
     * once) until {@link #stopDecode}. Returns 0, or -1 when a decode already runs.
     */
    public int startHandsFreeDecode(int mode) {
        if (decoding) {
            return -1;
        }
        begin(true);
        return 0;
    }

    /** Stops a running decode, which then completes with length -1; does nothing otherwise. */
    public void stopDecode() {
        if (!decoding) {
            return;
        }
        end();
        complete(0, -1, new byte[0]);
    }

    /**
     * Stops the viewfinder preview. No member of this stand-in starts a preview, so none is ever
     * running and there is nothing to stop.
     */
    public void stopPreview() {
    }

    private void begin(boolean continuous) {
        decoding = true;
        handsFree = continuous;
        lastHandsFreeRead = null;
        OpenReaders.ALL.add(this);
        mainThread.post(this::attemptRead);
    }

    private void end() {
        decoding = false;
        mainThread.removeCallbacks(timeout);
        OpenReaders.ALL.remove(this);
    }

    private void timeOut() {
        if (decoding) {
            end();
            complete(0, 0, new byte[0]);
        }
    }

    private void attemptRead() {
        Object item;
        synchronized (BarCodeReader.class) {
            item = shown;
        }
        if (!decoding || item == null || (handsFree && item == lastHandsFreeRead)) {
            return;
        }
        String text;
        BarcodeFormat format;
        if (item instanceof String) {
            text = (String) item;
            format = BarcodeFormat.QR_CODE;
        } else {
            Result result = decodePicture((Bitmap) item);
            if (result == null) {
                return; // nothing readable: keep looking until the timeout
            }
            text = result.getText();
            format = result.getBarcodeFormat();
        }
        if (handsFree) {
            lastHandsFreeRead = item;
        } else {
            end();
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        complete(format.ordinal() + 1, data.length, data);
    }

    private void complete(int symbology, int length, byte[] data) {
        if (decodeCallback != null) {
            decodeCallback.onDecodeComplete(symbology, length, data, this);
        }
    }

    private static Result decodePicture(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }

    /** Readers with a decode running, told when a new code is held in front of the head. */
    private static final class OpenReaders {
        static final Set<BarCodeReader> ALL = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    /** Receives decode results and head events. */
    public interface DecodeCallback {

        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    /** Receives head errors. */
    public interface ErrorCallback {

        void onError(int error, BarCodeReader reader);
    }
}
