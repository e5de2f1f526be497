// Stand-in for the terminal's SmartPosApi service app (package com.welbera.smartposapi.welbera,
// action com.welbera.smartpos.service), which can't be had here. It hands out the sub-services the
// SDK asks for: the scanner head, the serial ports by device path, the GPIO lines and the DESFire
// card reader.
package devices.smartpos;

import android.os.IBinder;

import com.evretec.smartposapi.aidl.SmartPosApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SmartPosApi service app: one scanner head, one GPIO block, one DESFire reader, a
 * serial port per device path. Sub-services nobody here calls answer null.
 */
public class SmartPosServiceApp extends SmartPosApi.Stub {

    private final ScannerHead scanner = new ScannerHead();
    private final GpioPins gpio = new GpioPins();
    private final DesfireReader desfire = new DesfireReader();
    private final Map<String, SerialPortDevice> serialPorts = new HashMap<>();

    /** The scanner head, for a test to hold a code in front of it. */
    public ScannerHead scanner() {
        return scanner;
    }

    /** The DESFire reader, for a test to hold a card to it. */
    public DesfireReader desfire() {
        return desfire;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public IBinder getScannerManager() {
        return scanner;
    }

    @Override
    public synchronized IBinder getSerialPort(String desDevice) {
        if (desDevice == null) {
            return null;
        }
        SerialPortDevice port = serialPorts.get(desDevice);
        if (port == null) {
            port = new SerialPortDevice();
            serialPorts.put(desDevice, port);
        }
        return port;
    }

    @Override
    public IBinder getGpio() {
        return gpio;
    }

    @Override
    public String getSmartPosApiVersion() {
        return null;
    }

    @Override
    public IBinder getAraEmHelper() {
        return null;
    }

    @Override
    public IBinder getFingerHelper() {
        return null;
    }

    @Override
    public IBinder getAraEmFpiHelper() {
        return null;
    }

    @Override
    public IBinder getPrivdataHelper() {
        return null;
    }

    @Override
    public IBinder getAppHelper() {
        return null;
    }

    @Override
    public IBinder getMifareDesfire() {
        return desfire;
    }
}
