/*
 * Wraps a serial device behind the SerialPortWrapper API. It opens the device through a native
 * call that returns a file descriptor, and falls back to SerialPortService when that call yields
 * null. Every I/O method tries the descriptor's streams first, then the service, and otherwise
 * fails or returns false. For the DEVICE_FINGER path, GPIO 89 is driven high before opening and
 * low on close. openSerialPort first closes any earlier session, so it can be called again to
 * reopen.
 */
package evretec.serialport;

import android.os.SystemClock;
import android.util.Log;

import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.apiservice.serialport.SerialPortService;
import com.evretec.smartposapi.apiservice.serialport.SerialPortWrapper;
import com.evretec.utils.CloseUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort extends SerialPortWrapper {
    private static final String TAG = "SerialPort";
    private static final boolean DEBUG = true;

    public static final String DEVICE_USB = "/dev/ttyGS0";
    public static final String DEVICE_FINGER = "/dev/ttyHSL0";

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;
    private FileDescriptor mFd;

    public boolean stopRead = false;
    /**
     * Guards closeSerialPort, so a second close does nothing.
     */
    private boolean isOpened;

    private SerialPortService mSerialPort;
    private String path;

    private K21GpioController mK21GpioController = new K21GpioController();

    // Getters and setters
    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void setmFileInputStream(FileInputStream mFileInputStream) {
        this.mFileInputStream = mFileInputStream;
    }

    public void setmFileOutputStream(FileOutputStream mFileOutputStream) {
        this.mFileOutputStream = mFileOutputStream;
    }

    /**
     * A null result means the native open failed and sends openSerialPort to the SerialPortService
     * fallback.
     */
    private native static FileDescriptor open(String path, int baudrate);

    public native void close();

    @Override
    public void closeSerialPort() {
        if (isOpened) {
            // Cleared before any cleanup, so a nested or repeated call returns at once.
            isOpened = false;
            // Runs while path still holds the closing device, because powerOff decides by path.
            powerOff();
            CloseUtils.closeIO(mFileInputStream);
            CloseUtils.closeIO(mFileOutputStream);
            mFileInputStream = null;
            mFileOutputStream = null;
            // Any Exception or Error from the native close, such as a link error, is swallowed so
            // the service cleanup below still runs.
            try {
                this.close();
            } catch (Exception | Error e) {
            }
            if (mSerialPort != null) {
                mSerialPort.closeSerialPort();
                mSerialPort = null;
            }
        }
    }

    /**
     * 上电
     */
    private void powerOn() {
        if (DEVICE_FINGER.equals(path)) {
            if (DEBUG) Log.d(TAG, "税控上电");
            mK21GpioController.X990SetGpioValue(89, 1);
            // Gives the powered device 100 ms before the native open is tried.
            SystemClock.sleep(100);
        }
    }

    /**
     * 下电
     */
    private void powerOff() {
        if (DEVICE_FINGER.equals(path)) {
            if (DEBUG) Log.d(TAG, "税控下电");
            mK21GpioController.X990SetGpioValue(89, 0);
        }
    }

    @Override
    public boolean openSerialPort(File device, int baudrate) throws SecurityException, IOException {
        if (DEBUG) Log.d(TAG, "path" + device.getPath());
        // Closing comes before path is replaced so the old device is powered off, not the new one.
        this.closeSerialPort();
        this.path = device.getPath();

        //open serial port
        {
            this.powerOn();

            // Power is already on here, so a failed native open leaves the GPIO high for the
            // fallback.
            mFd = open(device.getAbsolutePath(), baudrate);
            if (mFd == null) {
                if (DEBUG) {
                    Log.e(TAG, "native open returns null");
                }

                // fall back to SerialPortService
                try {
                    mSerialPort = new SerialPortService(path);
                    mSerialPort.openSerialPort(device, baudrate);
                    // The service's own state is returned, so the fallback can report false
                    // without throwing.
                    isOpened = mSerialPort.isOpened();
                    return isOpened;
                } catch (Exception | Error ex) {
                    // Any fallback failure is rethrown as an IOException with no message or cause.
                    throw new IOException();
                }
            }

            // Both streams wrap the same descriptor, so reads and writes share one open device.
            mFileInputStream = new FileInputStream(mFd);
            mFileOutputStream = new FileOutputStream(mFd);
            isOpened = true;
            return true;
        }
    }

    @Override
    public boolean writeOnly(byte[] sendBuffer) throws IOException {
        // Returns false instead of throwing when neither backend is set, unlike the read methods.
        if (mFileOutputStream != null) {
            mFileOutputStream.write(sendBuffer);
            return true;
        }

        if (mSerialPort != null) {
            mSerialPort.writeOnly(sendBuffer);
            return true;
        }

        return false;
    }

    @Override
    public boolean isOpened() {
        // The service's state takes precedence over the local flag whenever a service object
        // exists.
        if (mSerialPort != null) {
            return mSerialPort.isOpened();
        }

        return isOpened;
    }

    @Override
    public int availableIn() throws IOException {
        // Reports only what the descriptor stream can give without blocking.
        if (mFileInputStream != null) {
            return mFileInputStream.available();
        }

        if (mSerialPort != null) {
            return mSerialPort.availableIn();
        }

        throw new IOException("The serial port is not open");
    }

    @Override
    public void flushOut() throws IOException {
        if (mFileOutputStream != null) {
            mFileOutputStream.flush();
            return;
        }

        if (mSerialPort != null) {
            mSerialPort.flushOut();
            return;
        }

        throw new IOException("The serial port is not open");
    }

    @Override
    public int read() throws IOException {
        if (mFileInputStream != null) {
            return mFileInputStream.read();
        }

        if (mSerialPort != null) {
            return mSerialPort.read();
        }

        throw new IOException("The serial port is not open");
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (mFileInputStream != null) {
            return mFileInputStream.read(buffer);
        }

        if (mSerialPort != null) {
            return mSerialPort.read(buffer);
        }

        throw new IOException("The serial port is not open");
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (mFileInputStream != null) {
            // A return of -1 follows the InputStream contract for end of stream.
            return mFileInputStream.read(buffer, offset, count);
        }

        if (mSerialPort != null) {
            return mSerialPort.read(buffer, offset, count);
        }

        throw new IOException("The serial port is not open");
    }

    @Override
    public void clearBuffer() throws IOException {
        if (mFileInputStream != null) {
            //清空缓存
            while (mFileInputStream.available() > 0) {
                mFileInputStream.read();
            }
        }

        // Flushing pushes out pending output rather than discarding it.
        if (mFileOutputStream != null) {
            mFileOutputStream.flush();
        }

        // With no backend set, nothing runs and no exception is thrown.
        if (mSerialPort != null) {
            mSerialPort.clearBuffer();
        }
    }

    static {
        // Loaded when the class initializes; if the library is missing, the class cannot be used
        // at all.
        System.loadLibrary("evretec_serial_port");
    }
}
