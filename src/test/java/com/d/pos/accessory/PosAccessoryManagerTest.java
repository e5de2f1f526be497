package com.d.pos.accessory;

import static org.junit.Assert.assertEquals;

import devices.posservice.PosServices;
import devices.posservice.ServiceManagerShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class PosAccessoryManagerTest {

    @Test
    public void getVersionAndSendCommandReachTheAccessoryService() {
        PosServices services = PosServices.start("2.1.15.20211020");
        PosAccessoryManager accessory = PosAccessoryManager.getInstance();

        assertEquals("2.1.15.20211020", accessory.getVersion());
        // The property holds the SDK version, not the service's own version read just above.
        assertEquals(PosServices.SDK_VERSION, services.accessory.property("sys.pos.sub_sdk_version"));
        // sendCommand sets the named property, and 0 means it was accepted.
        assertEquals(0, accessory.sendCommand("persist.pos.printer_density", "3"));
        assertEquals("3", services.accessory.property("persist.pos.printer_density"));
    }
}
