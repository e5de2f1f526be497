/*
 * Checks a loop-back serial port through SerialPortService on service app version 3: bytes written
 * come back on read, and the port reports closed afterwards.
 */
package com.evretec.smartposapi.apiservice.serialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import devices.smartpos.ServiceApps;
import devices.smartpos.SmartPosServiceApp;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortServiceTest {

    @Before
    public void connect() throws Exception {
        ServiceApps.connectSmartPosApi(3, new SmartPosServiceApp());
    }

    @Test
    public void bytesWrittenToTheLoopedBackPortAreReadBack() throws Exception {
        SerialPortService port = new SerialPortService("/dev/ttyGS0");

        // Opens at 115200 baud; the call returns false if the port does not open.
        assertTrue(port.openSerialPort(new File("/dev/ttyGS0"), 115200));
        assertTrue(port.writeOnly("PING\r\n".getBytes(StandardCharsets.US_ASCII)));
        byte[] buffer = new byte[16];
        // read returns the count of bytes filled, which bounds the string; the 16-byte buffer
        // holds the 6 bytes sent.
        int n = port.read(buffer);
        assertEquals("PING\r\n", new String(buffer, 0, n, StandardCharsets.US_ASCII));
        port.closeSerialPort();
        // isOpened turns false after closeSerialPort.
        assertFalse(port.isOpened());
    }
}
