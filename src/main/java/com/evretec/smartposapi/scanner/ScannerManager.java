/*
 * Exposes the device's scanner service as a process-wide singleton and adds a background listener
 * for a single scan. The remote proxy is fetched from ApiServiceFactory and cached, and each
 * direct call wraps any failure in SDKException. The listener thread powers the scanner on and
 * polls read every 300 ms until it gets data or is asked to stop, then powers the scanner off.
 */
package com.evretec.smartposapi.scanner;

import android.os.SystemClock;
import android.util.Log;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.aidl.ApiServiceFactory;

/**
 * 扫码模块数据获取.
 *
 * Access to the integrated scanner module.
 */
public class ScannerManager {
    private static final ScannerManager INSTANCE = new ScannerManager();
    private static final String TAG = "ScannerManager";
    private IScannerManager mService;
    private ScanListenerThread thread;

    public static ScannerManager getInstance() {
        return INSTANCE;
    }

    private ScannerManager() {
    }

    /**
     * A null proxy is not cached, so the next call looks the service up again; calling a method on
     * it throws a NullPointerException that the callers' catch turns into SDKException.
     */
    private IScannerManager getService() throws Exception {
        if (null == mService) {
            mService = IScannerManager.Stub.asInterface(ApiServiceFactory.getInstance()
                    .getSmartPosApi(1)
                    .getScannerManager());
        }
        return mService;
    }

    /**
     * Check if the scanner is available
     *
     * @return {@code true} if the scanner is available
     * @throws SDKException If error occurs
     */
    public boolean isSupport() throws SDKException {
        try {
            return getService().isSupported();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException(e.getMessage());
        }
    }

    /**
     * Power on the integrated scanner module
     *
     * @throws SDKException If error occurs
     */
    public void powerOn() throws SDKException {
        try {
            getService().powerOn();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException(e.getMessage());
        }
    }

    /**
     * Power off the integrated scanner module
     *
     * @throws SDKException If error occurs
     */
    public void powerOff() throws SDKException {
        try {
            getService().powerOff();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException(e.getMessage());
        }
    }

    /**
     * Read scanned data
     *
     * @return byte array read from the scanner
     * @throws SDKException If error occurs
     */
    public byte[] read() throws SDKException {
        try {
            return getService().read();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException(e.getMessage());
        }
    }

    /**
     * Only one live listener is allowed, so a start while the previous thread still runs throws. A
     * thread that has already finished, for example after delivering a result, is simply replaced.
     */
    public void startListeningScanCallbacks(OnScanResultCallback callback) throws SDKException {
        if (thread != null && thread.isAlive()) {
            throw new SDKException(new String[]{SDKException.ERR_UNKNOWN[0],"A listening task already exists"});
        }
        thread = new ScanListenerThread(callback);
        thread.start();
    }

    /**
     * Sets the stop flag and drops the reference without waiting; the thread leaves its loop after
     * its current sleep and read, then powers the scanner off.
     */
    public void stopListeningScanCallbacks() {
        if (thread != null) {
            thread.requestStop();
            thread = null;
        }
    }

    private static class ScanListenerThread extends Thread {
        private boolean stopRequested = false;
        private OnScanResultCallback callback;

        public ScanListenerThread(OnScanResultCallback callback) {
            this.callback = callback;
        }

        public void requestStop() {
            this.stopRequested = true;
        }

        @Override
        public void run() {
            super.run();
            Log.d(TAG, "Started");
            try {
                ScannerManager.getInstance().powerOn();
                // Example: reads that return empty arrays keep the loop going every 300 ms, while
                // the first non-empty read calls onResult once, sets the stop flag and breaks in
                // that same pass, so each start yields at most one result.
                while (true) {
                    SystemClock.sleep(300);
                    byte[] data = ScannerManager.getInstance().read();
                    if (data != null && data.length > 0) {
                        if (callback != null) callback.onResult(data);
                        this.requestStop();// 停止当前线程，要读后续条码，需要手动开始线程
                    }
                    if (stopRequested) break;
                }
            } catch (SDKException e) {
                e.printStackTrace();
                if (callback != null) callback.onError(e);
            } finally {
                try {
                    ScannerManager.getInstance().powerOff();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "Closed");
        }
    }

    /**
     * Callback for reading from {@link ScannerManager#startListeningScanCallbacks}.
     */
    public interface OnScanResultCallback {
        void onResult(byte[] data);
        void onError(SDKException e);
    }
}
