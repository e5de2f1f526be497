/*
 * Base class for serial port transports: subclasses supply the raw reads, writes and buffer
 * control, and this class builds timed blocking reads and a write that wakes the device first. The
 * timed reads poll availableIn and read in a loop, sleeping 1 ms between passes, until the
 * requested byte count arrives or the timeout passes. write pulses a GPIO line when no write has
 * happened within 120000 ms, drains pending input, and then writes. wakeTime carries that state
 * between calls on one instance.
 */
package com.evretec.smartposapi.apiservice.serialport;

import android.os.SystemClock;

import com.evretec.command.device2.DeviceModel;
import com.evretec.k21gpio.K21GpioController;

import java.io.File;
import java.io.IOException;

public abstract class SerialPortWrapper {
    /**
     * Holds the SystemClock.elapsedRealtime value of the last write, where 0 means no write yet,
     * and decides whether write must wake the device.
     */
    private long wakeTime = 0;
    /**
     * Milliseconds slept between polling passes in the timed reads.
     */
    private final static int SLEEP_TIME=1;
    /**
     * Created lazily on the first wakeUp and then reused.
     */
    private K21GpioController gpioController;

    public abstract int read() throws IOException;

    public abstract int read(byte[] buffer) throws IOException;

    public abstract int read(byte[] buffer, int offset, int timeLimit) throws IOException;

    public abstract boolean isOpened();

    public abstract void clearBuffer() throws IOException;

    public abstract boolean openSerialPort(File device, int baudrate) throws IOException;

    public abstract void closeSerialPort();

    public abstract int availableIn() throws IOException;

    public abstract boolean writeOnly(byte[] data) throws IOException;

    public abstract void flushOut() throws IOException;

    /**
     * Reads length bytes into buffer; returns 0 when complete, 2 on timeout.
     */
    public int read(byte[] buffer, int length, long timeout) throws IOException {
        // The timeout is a long in milliseconds, so an int literal there selects the abstract
        // read(byte[], int, int) overload instead of this method. For example, with length 10, a
        // first read of 4 leaves readLen at 4 and the next request covers the remaining 6.
        long startTime = System.currentTimeMillis();
        int readLen = 0;

        while (true) {
            if (this.availableIn() > 0) {
                // Both trailing arguments are int, so this resolves to the subclass's read(byte[],
                // int, int) rather than recursing into this method.
                int read = this.read(buffer, readLen, length - readLen);
                if (read > 0) {
                    readLen += read;
                    if (length == readLen) {
                        return 0;
                    }
                }
            }
            try {
                Thread.sleep(SLEEP_TIME);
                // The deadline is tested only after a sleep completes. An interrupted sleep is
                // printed and the loop simply polls again.
                if (System.currentTimeMillis() - startTime > timeout) {
                    return 2;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same loop as the length-based read, except that the target count is the full buffer length.
     */
    public int read(byte[] buffer, long timeout) throws IOException {
        long startTime = System.currentTimeMillis();
        int lastBufferLen = buffer.length;
        int readLen = 0;

        while (true) {
            if (this.availableIn() > 0) {
                int read = this.read(buffer, readLen, lastBufferLen - readLen);
                if (read > 0) {
                    readLen += read;
                    if (lastBufferLen == readLen) {
                        return 0;
                    }
                }
            }
            try {
                Thread.sleep(SLEEP_TIME);
                if (System.currentTimeMillis() - startTime > timeout) {
                    return 2;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads up to length bytes into buffer; returns the number of bytes read
     * once complete or when the timeout expires.
     */
    public int read2(byte[] buffer, int length, long timeout) throws IOException {
        // Unlike read, this returns the count obtained rather than a status. For example, asking
        // for 8 bytes when only 5 arrive before the timeout returns 5.
        long startTime = System.currentTimeMillis();
        int readLen = 0;

        while (true) {
            if (this.availableIn() > 0) {
                int read = this.read(buffer, readLen, length - readLen);
                if (read > 0) {
                    readLen += read;
                    if (length == readLen) {
                        return readLen;
                    }
                }
            }
            try {
                Thread.sleep(SLEEP_TIME);
                if (System.currentTimeMillis() - startTime > timeout) {
                    return readLen;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void write(byte[] data) throws IOException {
        long currentTime = SystemClock.elapsedRealtime();

        // For example, a write 130000 ms after the previous one exceeds 120000 and wakes the
        // device first, while one 5000 ms later does not. Either way wakeTime is then updated.
        if (wakeTime == 0 || currentTime - wakeTime > 120000) {
            wakeUp();
        }
        wakeTime = currentTime;
        // Discards every byte already waiting, one read() at a time, so input that arrives after
        // the write is not mixed with stale data.
        while (this.availableIn() > 0) {
            this.read();
        }
        // The boolean returned by writeOnly is not passed back to callers of write.
        this.writeOnly(data);
    }

    /**
     * Drives GPIO 92 through a short pulse whose shape depends on the security model.
     */
    private void wakeUp() {
        if (gpioController == null) {
            gpioController = new K21GpioController();
        }
        // On an MH1902 match the line goes high, low, waits 30 ms and ends high. Otherwise it goes
        // high, waits 10 ms and ends low.
        if (DeviceModel.matchesSecurityModel("MH1902")) {
            gpioController.X990SetGpioValue(92, 1);
            gpioController.X990SetGpioValue(92, 0);
            SystemClock.sleep(30);
            gpioController.X990SetGpioValue(92, 1);
        } else {
            gpioController.X990SetGpioValue(92,1);
            SystemClock.sleep(10);
            gpioController.X990SetGpioValue(92,0);

        }
    }

}
