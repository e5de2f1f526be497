// Stand-in for usb-serial-for-android's UsbSerialDriver (served from JitPack only, not from the
// registries reachable here).
package com.evretec.smartposapi.device.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** The driver of one USB-serial adapter: the USB device and its serial ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
