/*
 * Implements the SerialPortWrapper operations by forwarding them to a remote ISerialPort, obtained
 * from the SmartPos API service for the device path given at construction. The constructor binds
 * once. The read, clear, available and write methods then check the handle and call the remote
 * method. Remote failures come back as IOException, and the reads and available count pass through
 * checkResult, which maps the service's negative status codes to exceptions. Opening, closing and
 * isOpened instead return false or print errors rather than throw.
 */
package com.evretec.smartposapi.apiservice.serialport;

import android.os.RemoteException;
import android.util.Log;

import com.evretec.smartposapi.aidl.ApiServiceFactory;

import java.io.File;
import java.io.IOException;

public class SerialPortService extends SerialPortWrapper {
    private static final String TAG = "SerialPort";
    /**
     * Stays null when the service returns no binder for the path. Most methods then throw "not
     * supported", while isOpened and openSerialPort return false and closeSerialPort does nothing.
     */
    private ISerialPort mSerialPort;
    private String path;

    /**
     * Failures while closing are printed and swallowed, so callers never see an exception from
     * here.
     */
    public void closeSerialPort() {
        if (mSerialPort != null) {
            try {
                mSerialPort.close();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

    }

    public SerialPortService(String path) throws IOException {
        this.path = path;
        try {
            // Any exception along this lookup chain, including a RemoteException, reaches the
            // caller as an IOException wrapping it.
            mSerialPort = ISerialPort.Stub.asInterface(ApiServiceFactory.getInstance().getSmartPosApi(2).getSerialPort(path));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public int read() throws IOException {
        if (mSerialPort == null)
            throw new IOException("Serial port is not supported by the server");

        try {
            int r= mSerialPort.readByte();
            return checkResult(r);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if(mSerialPort == null)
            throw new IOException("Serial port is not supported by the server");

        try {
            int r=mSerialPort.readBytes(buffer);
            return checkResult(r);
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int timeLimit) throws IOException {
        if(mSerialPort == null)
            throw new IOException("Serial port is not supported by the server");

        try {
            int r= mSerialPort.readBytesWithOffset(buffer,offset,timeLimit);
            return checkResult(r);
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void clearBuffer() throws IOException {
        if(mSerialPort == null)
            throw new IOException("Serial port is not supported by the server");
        try {
            mSerialPort.clearBuffer();
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    /**
     * Any remote error is printed and reported as false, so callers cannot tell "closed" from
     * "unreachable".
     */
    public boolean isOpened() {
        if(mSerialPort == null)
            return false;
        try {
            return mSerialPort.isOpened();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean openSerialPort(File device, int baudrate) throws IOException {
        // The File argument is only logged. The port actually opened is the one bound by path in
        // the constructor, at the given baud rate.
        Log.d(TAG, "path:" + device.getPath());

        try {
            if(mSerialPort == null)
                return false;
            return mSerialPort.open(baudrate);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    public int availableIn() throws IOException {
        if(mSerialPort == null)
            throw new IOException("Serial port is not supported by the server");

        try {
            return checkResult(mSerialPort.available());
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    /**
     * For example, a readByte result of -3 throws "The serial port is not open" and -2 throws "IO
     * Exception". Any other value, including other negatives, is returned unchanged as a byte or
     * count.
     */
    private int checkResult(int result) throws IOException {
        if(result==-2)
            throw new IOException("IO Exception");
        else if(result==-3)
            throw new IOException("The serial port is not open");
        else
            return result;
    }

    /**
     * Returns the service's boolean as is, without passing it through checkResult.
     */
    public boolean writeOnly(byte[] data) throws IOException{
        if(mSerialPort == null)
            throw new IOException("Serial port is not supported by the server");

        try {
            return mSerialPort.write(data);
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    public void flushOut() throws IOException {


    }

}
