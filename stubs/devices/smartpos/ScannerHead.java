// Stand-in for the scanner head of the terminal's SmartPosApi service app, which can't be had here.
package devices.smartpos;

import com.evretec.smartposapi.scanner.IScannerManager;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the scanner head: while powered on, a read gives the text of the code held in
 * front of it ({@link #show}); powered off, or with nothing shown, a read gives no bytes.
 */
public class ScannerHead extends IScannerManager.Stub {

    private boolean powered;
    private String shown;

    /** The person holds a code with this text in front of the head (null takes it away). */
    public synchronized void show(String barcodeText) {
        this.shown = barcodeText;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public synchronized void powerOn() {
        powered = true;
    }

    @Override
    public synchronized void powerOff() {
        powered = false;
    }

    @Override
    public synchronized byte[] read() {
        if (!powered || shown == null) {
            return new byte[0];
        }
        return shown.getBytes(StandardCharsets.UTF_8);
    }
}
