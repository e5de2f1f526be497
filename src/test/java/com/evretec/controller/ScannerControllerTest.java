/*
 * Checks that both QR scan calls return the text shown to the scan head as bytes, and that the
 * head stops listening after a scan. The byte argument to each call is a timeout, as the second
 * test's name has it.
 */
package com.evretec.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class ScannerControllerTest {

    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
    }

    @Test
    public void qrCodesGiveTheTextHeldInFrontOfTheHead() throws Exception {
        ScannerController scanner = ScannerController.getInstance();

        k21.scanHead().show("upi://pay?pa=dinetouch@bank&am=480.00");
        // The returned bytes are decoded as UTF-8 and must equal the shown text exactly.
        assertEquals("upi://pay?pa=dinetouch@bank&am=480.00",
                new String(scanner.QRCode((byte) 0), StandardCharsets.UTF_8));

        k21.scanHead().show("ORDER-0042");
        assertEquals("ORDER-0042", new String(scanner.QRCode2((byte) 3), StandardCharsets.UTF_8));
        // After QRCode2 returns, the K21 is no longer listening for a code.
        assertFalse(k21.scanHead().isListening());
    }

    @Test
    public void aScanAllowedTwoHundredSecondsGivesTheCodeShown() throws Exception {
        k21.scanHead().show("TABLE-07");
        // (byte) 200 is -56 as a signed byte, so this checks that a timeout above 127 still gives
        // a scan.
        assertEquals("TABLE-07", new String(ScannerController.getInstance().QRCode2((byte) 200), StandardCharsets.UTF_8));
        assertFalse(k21.scanHead().isListening());
    }
}
