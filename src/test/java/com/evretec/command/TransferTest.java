package com.evretec.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evretec.controller.TerminalController;
import com.evretec.exception.SDKException;

import devices.k21.K21TestApp;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class TransferTest {

    @Test
    public void aK21ErrorCodeReachesTheCallerAsSDKException() throws Exception {
        K21TestApp app = K21TestApp.start();
        app.k21().failWith(0xF1, 0x01, "01");

        try {
            TerminalController.getInstance().getDeviceInfo();
            fail("the K21 answered 01");
        } catch (SDKException e) {
            assertEquals("01", e.getErrCode());
        }
        // Exactly one command went out: the error ends getDeviceInfo and nothing is retried.
        assertEquals(Arrays.asList("F101"), app.k21().commandsReceived());
    }

    /**
     * With no ROM service (getSystemService("SoSDKService") gives null) Transfer takes the serial
     * line, OldCommandTransfer, whose class needs the native library evretec_serial_port: that
     * library is not here, so the caller gets the LinkageError of loading it (UnsatisfiedLinkError,
     * or NoClassDefFoundError once the class failed to load in this process). Nothing reaches the
     * K21 through the ROM.
     */
    @Test
    public void withoutTheRomServiceTheSerialLineIsTaken() throws Exception {
        K21TestApp app = (K21TestApp) RuntimeEnvironment.getApplication();
        // Removed before K21TestApp.start(), so the terminal is started with no ROM service
        // present.
        app.removeRomService();
        K21TestApp.start();

        try {
            TerminalController.getInstance().getDeviceInfo();
            fail("the serial line has no native library here");
        } catch (LinkageError e) {
            // The pattern accepts '.' or '_' after evretec and an optional '_' before port, so
            // either LinkageError's wording of the library name passes.
            assertTrue(e.toString(), e.getMessage().matches(".*evretec[._]serial_?port.*"));
        }
        assertEquals(Collections.emptyList(), app.k21().commandsReceived());
    }
}
