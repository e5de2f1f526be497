package com.evretec.smartposapi.scanner;

import static org.junit.Assert.assertEquals;

import devices.smartpos.ServiceApps;
import devices.smartpos.SmartPosServiceApp;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {

    private final SmartPosServiceApp app = new SmartPosServiceApp();

    @Before
    public void connect() throws Exception {
        ServiceApps.connectSmartPosApi(1, app);
    }

    @Test
    public void readGivesTheCodeInFrontOfTheHeadOnlyWhilePoweredOn() throws Exception {
        ScannerManager scanner = ScannerManager.getInstance();
        // The code is in view from the start, so the empty first read is due to power alone.
        app.scanner().show("6901234567892");

        assertEquals(0, scanner.read().length);
        scanner.powerOn();
        assertEquals("6901234567892", new String(scanner.read(), StandardCharsets.UTF_8));
        scanner.powerOff();
        assertEquals(0, scanner.read().length);
    }
}
