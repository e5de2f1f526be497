// Stand-in for a serial port served by the terminal's SmartPosApi service app, which can't be had
// here. The port has a loopback plug: what is written comes back as input.
package devices.smartpos;

import com.evretec.smartposapi.apiservice.serialport.ISerialPort;

import java.util.ArrayDeque;

/**
 * Stand-in for one serial port with a loopback plug. Error codes as the SDK reads them: -3 when
 * the port is not open; readByte gives -1 when no byte is waiting.
 */
public class SerialPortDevice extends ISerialPort.Stub {

    private static final int NOT_OPEN = -3;

    private final ArrayDeque<Byte> input = new ArrayDeque<>();
    private boolean opened;

    @Override
    public synchronized boolean open(int baudRate) {
        if (baudRate <= 0) {
            return false;
        }
        opened = true;
        return true;
    }

    @Override
    public synchronized boolean isOpened() {
        return opened;
    }

    @Override
    public synchronized void close() {
        opened = false;
        input.clear();
    }

    @Override
    public synchronized boolean write(byte[] bytes) {
        if (!opened || bytes == null) {
            return false;
        }
        for (byte b : bytes) {
            input.add(b);
        }
        return true;
    }

    @Override
    public synchronized int available() {
        return opened ? input.size() : NOT_OPEN;
    }

    @Override
    public synchronized int readByte() {
        if (!opened) {
            return NOT_OPEN;
        }
        Byte b = input.poll();
        return b == null ? -1 : (b & 0xFF);
    }

    @Override
    public int readBytes(byte[] bytes) {
        return readBytesWithOffset(bytes, 0, 0);
    }

    /** Fills bytes from offset with what is waiting, at most to the end of the buffer. */
    @Override
    public synchronized int readBytesWithOffset(byte[] bytes, int offset, int timeOut) {
        if (!opened) {
            return NOT_OPEN;
        }
        if (bytes == null || offset < 0 || offset > bytes.length) {
            return 0;
        }
        int n = 0;
        while (offset + n < bytes.length && !input.isEmpty()) {
            bytes[offset + n] = input.poll();
            n++;
        }
        return n;
    }

    @Override
    public synchronized void clearBuffer() {
        input.clear();
    }

    @Override
    public void flushOut() {
        // written bytes are on the line at once
    }
}
