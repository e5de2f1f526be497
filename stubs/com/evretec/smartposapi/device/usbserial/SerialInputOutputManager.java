// Stand-in for usb-serial-for-android's SerialInputOutputManager (served from JitPack only, not from
// the registries reachable here).
package com.evretec.smartposapi.device.usbserial;

/**
 * The library's read loop that hands a port's incoming data to a Listener. The SDK only stops one
 * (UsbSerialManager starts none), so only stop() and the Listener it implements are here.
 */
public class SerialInputOutputManager {

    /** Told of each chunk of data the port received, and of the error that ended the loop. */
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    /** Ends the read loop; the listener is told nothing more. No loop is ever started here. */
    public void stop() {
    }
}
