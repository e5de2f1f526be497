/*
 * Checks UsbSerialManager against Robolectric's UsbManager shadow, with devices added and
 * permission granted. findAllUsbSerialPort reports ports through a callback whose list is copied
 * into a queue; a test then connects a port, writes a line and expects the same bytes back, once
 * through readAtomic on the port and once through read without one. Each test disconnects the port
 * at its end.
 */
package com.evretec.smartposapi.device.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evretec.smartposapi.device.usbserial.driver.UsbSerialPort;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialManagerTest {

    @Test
    public void adapterIsFoundOpenedAndWhatIsWrittenComesBackThroughItsLoopbackPlug() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbDevice adapter = device("/dev/bus/usb/001/002", 0x0403, 0x6001); // FTDI FT232R
        // The true grants permission for the device, which connect needs later.
        shadowOf(usb).addOrUpdateUsbDevice(adapter, true);
        // A second device with other IDs; only one port must be found, so it must not count as a
        // serial adapter.
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x046D, 0xC31C), true); // a keyboard

        UsbSerialManager manager = new UsbSerialManager();
        BlockingQueue<List<UsbSerialPort>> found = new ArrayBlockingQueue<>(1);
        // The list is copied, so the test keeps the ports as they were when reported.
        manager.findAllUsbSerialPort(app, ports -> found.add(new ArrayList<>(ports)));
        // Null if the search has not answered within 5 seconds.
        List<UsbSerialPort> ports = found.poll(5, TimeUnit.SECONDS);
        assertNotNull("the search did not answer", ports);
        assertEquals(1, ports.size());
        UsbSerialPort port = ports.get(0);

        assertTrue(manager.connect(port, app));
        manager.writeData(port, "AT+VER?\r\n".getBytes(StandardCharsets.US_ASCII));
        byte[] answer = new byte[64];
        // Returns the number of bytes read within 500 ms, used to cut the answer down to size.
        int n = manager.readAtomic(port, answer, 500);
        assertEquals("AT+VER?\r\n", new String(answer, 0, n, StandardCharsets.US_ASCII));
        // Once the echo has been taken, a 50 ms read returns 0: nothing more came back.
        assertEquals(0, manager.readAtomic(port, answer, 50));
        manager.disconnect(port, app);
    }

    @Test
    public void readGivesTheAnswerOfTheConnectedPort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x0403, 0x6001), true);
        UsbSerialManager manager = new UsbSerialManager();
        BlockingQueue<List<UsbSerialPort>> found = new ArrayBlockingQueue<>(1);
        manager.findAllUsbSerialPort(app, ports -> found.add(new ArrayList<>(ports)));
        UsbSerialPort port = found.poll(5, TimeUnit.SECONDS).get(0);

        assertTrue(manager.connect(port, app));
        manager.writeData(port, "AT+VER?\r\n".getBytes(StandardCharsets.US_ASCII));
        byte[] answer = new byte[64];
        // This read names no port and must still return the answer of the port connected just
        // before.
        int n = manager.read(answer, 0, 500);
        assertEquals("AT+VER?\r\n", new String(answer, 0, n, StandardCharsets.US_ASCII));
        manager.disconnect(port, app);
    }

    private static UsbDevice device(String name, int vendorId, int productId) {
        // Builds a device with no configurations; only the path and the two IDs differ between the
        // test devices.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }
}
