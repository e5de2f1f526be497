// Stand-in for usb-serial-for-android's UsbSerialProber and the adapters it drives (served from
// JitPack only, not from the registries reachable here). Each adapter it finds has a loopback plug
// on its one port: what is written to the port comes back to be read, as from a device that echoes.
package com.evretec.smartposapi.device.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the USB-serial adapters among the USB devices attached: those of the usual serial chip
 * makers (FTDI, Silicon Labs, Prolific, QinHeng) and CDC-ACM devices.
 */
public class UsbSerialProber {

    private static final int[] SERIAL_CHIP_VENDORS = {0x0403, 0x10C4, 0x067B, 0x1A86};
    private static final int USB_CLASS_CDC = 2;

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for each attached device that is a USB-serial adapter. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Any device of these vendors or of class CDC gets a one-port loopback driver; the
            // library matches vendor and product ids to chip drivers.
            if (isSerialAdapter(device)) {
                drivers.add(new LoopbackDriver(device));
            }
        }
        return drivers;
    }

    private static boolean isSerialAdapter(UsbDevice device) {
        for (int vendor : SERIAL_CHIP_VENDORS) {
            if (device.getVendorId() == vendor) {
                return true;
            }
        }
        return device.getDeviceClass() == USB_CLASS_CDC;
    }

    private static final class LoopbackDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports;

        LoopbackDriver(UsbDevice device) {
            this.device = device;
            this.ports = Collections.<UsbSerialPort>singletonList(new LoopbackPort(this));
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return ports;
        }

        @Override
        public String toString() {
            return "UsbSerialDriver[" + device.getDeviceName() + "]";
        }
    }

    /** The port with its TX line wired to its RX line. */
    private static final class LoopbackPort implements UsbSerialPort {
        private final UsbSerialDriver driver;
        private final ArrayDeque<Byte> line = new ArrayDeque<>();
        private UsbDeviceConnection connection;

        LoopbackPort(UsbSerialDriver driver) {
            this.driver = driver;
        }

        @Override
        public UsbSerialDriver getDriver() {
            return driver;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("no connection to the device");
            }
            if (this.connection != null) {
                throw new IOException("already open");
            }
            this.connection = connection;
        }

        @Override
        public synchronized void close() throws IOException {
            if (connection == null) {
                throw new IOException("already closed");
            }
            connection = null;
            line.clear();
        }

        @Override
        public synchronized int read(byte[] dest, int timeout) throws IOException {
            checkOpen();
            long deadline = System.currentTimeMillis() + timeout;
            while (line.isEmpty()) {
                long left = deadline - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    return 0;
                }
                try {
                    wait(timeout > 0 ? left : 0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("read interrupted");
                }
                checkOpen();
            }
            int n = 0;
            while (n < dest.length && !line.isEmpty()) {
                dest[n++] = line.poll();
            }
            return n;
        }

        @Override
        public synchronized void write(byte[] src, int timeout) throws IOException {
            checkOpen();
            // Timeout ignored, nothing reaches the device: bytes only queue for read, unlike the
            // library, which sends them over USB.
            for (byte b : src) {
                line.add(b);
            }
            notifyAll();
        }

        private void checkOpen() throws IOException {
            if (connection == null) {
                throw new IOException("port not open");
            }
        }
    }
}
