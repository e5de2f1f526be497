/*
 * Checks PosAccessoryManager against a simulated accessory service that PosServices starts while
 * ServiceManagerShadow is installed. One test reads the version, the manager's reported SDK
 * version and a command written as a service property; the other checks that info the service
 * reports reaches a registered listener.
 */
package com.d.pos.accessory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        // The service starts with this version string, which getVersion must hand back unchanged.
        PosServices services = PosServices.start("2.1.15.20211020");
        PosAccessoryManager accessory = PosAccessoryManager.getInstance();

        assertEquals("2.1.15.20211020", accessory.getVersion());
        // Just by being reached, the manager is expected to have stored its SDK version in this
        // service property.
        assertEquals(PosServices.SDK_VERSION, services.accessory.property("sys.pos.sub_sdk_version"));
        // A command is a property write; 0 means it was accepted.
        assertEquals(0, accessory.sendCommand("persist.pos.printer_density", "3"));
        assertEquals("3", services.accessory.property("persist.pos.printer_density"));
    }

    @Test
    public void registeredListenerGetsTheInfoTheAccessoryServiceReports() throws Exception {
        PosServices services = PosServices.start();
        PosAccessoryManager accessory = PosAccessoryManager.getInstance();
        StringBuilder heard = new StringBuilder();
        PosAccessoryManager.AccessoryListener listener = new PosAccessoryManager.AccessoryListener() {
            public void onInfo(PosAccessoryManager manager, int type, int ret) {
                heard.append("info ").append(type).append(' ').append(ret);
            }

            public void onError(PosAccessoryManager manager, int type, int code) {
            }

            public void onRawCmdReturn(PosAccessoryManager manager, byte[] data) {
            }
        };
        accessory.registerListener(listener);

        services.accessory.reportInfo(2, 7);
        // The listener is expected to be called on the main looper, so the report is heard only
        // once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        accessory.unregisterListener(listener);

        assertEquals("info 2 7", heard.toString());
    }
}
