/*
 * Drives the shared barcode controller under Robolectric and records each listener callback as a
 * short string in heard, so each test checks one ordered list. Setup sets the device model,
 * obtains the controller with a recording listener, starts the reader and idles the main looper,
 * so both tests expect "connected" first. Reads are requested with getBarcode, and their answers
 * arrive only once the main looper is idled. Teardown clears the held code and stops the reader.
 */
package com.mivanor.wisepad.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The barcode controller as an app uses it on a WisePOS, whose reader head reads the codes: the
 * test holds codes in front of the reader stand-in and each read asked for hands one back.
 */
@RunWith(RobolectricTestRunner.class)
public class MswipeWiseposBarcodeControllerTest {

    /**
     * Shared by the listener and the asserts, and filled in the order the callbacks run.
     */
    private final List<String> heard = new ArrayList<>();
    private MswipeWiseposBarcodeController scanner;

    @Before
    public void startReader() {
        // Set before the controller is obtained and started, so the model is already in place when
        // the controller is created.
        ShadowBuild.setModel("BBPOS_WSC2.0");
        scanner = MswipeWiseposBarcodeController.getSharedWiseposBarcodeController(
                RuntimeEnvironment.getApplication(), new MswipeWiseposBarcodeListener() {
                    @Override
                    public void onBarcodeReaderConnected() {
                        heard.add("connected");
                    }

                    @Override
                    public void onBarcodeReaderDisconnected() {
                        heard.add("disconnected");
                    }

                    @Override
                    public void onReturnBarcode(String barcode) {
                        heard.add("code " + barcode);
                    }

                    @Override
                    public void onError(Error error, String errorMessage) {
                        heard.add("error " + error);
                    }
                });
        scanner.startBarcodeReader();
        // Lets the connect callback run before any test step, so "connected" is logged ahead of
        // any code.
        idle();
    }

    @After
    public void stopReader() {
        // holdBarcode is static, so a code left held would carry into the next test's reads unless
        // cleared here.
        BBDeviceController.holdBarcode(null);
        scanner.stopBarcodeReader();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoHeldCodesComeBackInTheOrderRead() {
        String table = "TABLE-07/ORDER-2291";
        String voucher = "4006381333931";

        // The first read is asked for with nothing held; holding the table code and idling then
        // answers that pending read. The voucher is held before the second read, so idling answers
        // it at once, and heard gets table and then voucher.
        scanner.getBarcode();
        idle();
        BBDeviceController.holdBarcode(table);
        idle();
        BBDeviceController.holdBarcode(voucher);
        scanner.getBarcode();
        idle();

        assertEquals(Arrays.asList("connected", "code " + table, "code " + voucher), heard);
    }

    @Test
    public void readWithNothingHeldTimesOut() {
        scanner.getBarcode();
        // Idles exactly the controller's read timeout with nothing held, so the pending read ends
        // in a TIMEOUT error and returns no code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BBDeviceController.BARCODE_READ_TIMEOUT_MS));

        assertEquals(Arrays.asList("connected", "error TIMEOUT"), heard);
    }
}
