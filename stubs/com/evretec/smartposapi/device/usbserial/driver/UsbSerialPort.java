// Stand-in for usb-serial-for-android's UsbSerialPort (served from JitPack only, not from the
// registries reachable here).
package com.evretec.smartposapi.device.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB-serial adapter. */
public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    /** Opens the port over a connection to its USB device. */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Reads what the port received, waiting up to timeout ms (0: until data comes).
     *
     * @return the number of bytes put in dest, 0 when nothing came in time
     */
    int read(byte[] dest, int timeout) throws IOException;

    /** Sends src, within timeout ms. */
    void write(byte[] src, int timeout) throws IOException;
}
