package com.evretec.smartposapi.terminal;

import com.evretec.command.terminal.TerminalCommand2;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.utils.StringUtil;

import java.io.InputStream;

/**
 * Terminal facade of the SDK: K21 information, production strings, reset and firmware update
 * through TerminalCommand2, and the tamper line through K21GpioController. While a firmware
 * update it started runs, {@link #isOnUpdateK21()} is true and Transfer lets only the update's
 * own commands through.
 */
public class TerminalManager {

    /** Production string tag of the serial number (TerminalController.PRODUCT_SN). */
    private static final byte PRODUCT_SN = 0x01;
    /**
     * Production string tag of the hardware description, an XML text
     * ({@code <hardwareinfo><k21info>...</k21info><androidinfo>...</androidinfo></hardwareinfo>})
     * that HardWareInfoUtil parses; the next free bit after the TerminalController.PRODUCT_* tags.
     */
    private static final byte PRODUCT_HARDWARE_INFO = 0x20;

    /**
     * Created on first call to getInstance, under the class lock.
     */
    private static TerminalManager instance;

    /**
     * Volatile because the update callbacks clear it, possibly on another thread, while
     * isOnUpdateK21 reads it without the lock.
     */
    private volatile boolean onUpdateK21 = false;
    /** Created on first use: it loads the k21power native library. */
    private K21GpioController gpioController;

    private TerminalManager() {
    }

    public static synchronized TerminalManager getInstance() {
        if (instance == null) {
            instance = new TerminalManager();
        }
        return instance;
    }

    public DeviceInfo getDeviceInfo() throws SDKException {
        return TerminalCommand2.getInstance().getDeviceInfo();
    }

    /**
     * The hardware description the K21 keeps (see {@link #PRODUCT_HARDWARE_INFO}), as the bytes
     * it sent.
     */
    public byte[] getHardwareInfo() throws SDKException {
        // Re-encodes the text as GBK, so the bytes match what the K21 sent only when it sent GBK
        // text.
        return StringUtil.str2bytesGBK(getProductCmd(PRODUCT_HARDWARE_INFO));
    }

    /**
     * Reads the production string stored under type (e.g. TerminalController.PRODUCT_SN).
     */
    public String getProductCmd(byte type) throws SDKException {
        return TerminalCommand2.getInstance().readStringField(type);
    }

    /**
     * Stores a production string under type.
     */
    public boolean setProductCmd(byte type, String value) throws SDKException {
        return TerminalCommand2.getInstance().writeTagString(type, value);
    }

    /** The terminal serial number stored in the K21. */
    public String getSN() throws SDKException {
        return getProductCmd(PRODUCT_SN);
    }

    /** Resets the K21 (command FE 05). */
    public void reset() throws SDKException {
        TerminalCommand2.getInstance().resetTerminal();
    }

    /**
     * Value of the K21 security (tamper) line: 0 or 1.
     */
    public synchronized int getSafeGpioValue() {
        if (gpioController == null) {
            gpioController = new K21GpioController();
        }
        return gpioController.getSafeValue();
    }

    public boolean isOnUpdateK21() {
        return onUpdateK21;
    }

    /**
     * Sends a K21 application image in the background; callback gets the progress and the end.
     * Ignored while an update started here is still running.
     */
    public void updateApp(InputStream image, final OnUpdateCallback callback) {
        // Check and set under one lock, so two concurrent calls cannot both start an update.
        synchronized (this) {
            if (onUpdateK21) {
                // The ignored call's callback gets nothing, not even onEndUpdate.
                return;
            }
            onUpdateK21 = true;
        }
        TerminalCommand2.getInstance().upgradeFirmware(image, new OnUpdateCallback() {
            @Override
            public void onProgress(int progress) {
                // callback may be null; the update then runs without reporting.
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onError(String errCode, String errDesc) {
                // Cleared before the caller hears of the error, so a new update can be started
                // from onError.
                onUpdateK21 = false;
                if (callback != null) {
                    callback.onError(errCode, errDesc);
                }
            }

            @Override
            public void onEndUpdate(boolean success) {
                // Cleared before the caller is told, so a new update can be started from
                // onEndUpdate.
                onUpdateK21 = false;
                if (callback != null) {
                    callback.onEndUpdate(success);
                }
            }
        });
    }
}
