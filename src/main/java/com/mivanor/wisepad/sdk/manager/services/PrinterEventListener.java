package com.mivanor.wisepad.sdk.manager.services;

import android.bluetooth.BluetoothDevice;

import com.bbpos.simplyprint.SimplyPrintController;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * What {@link MSPrinterService} reports about the receipt printer, always on the main thread.
 * Screens extend it and override the events they handle; the others do nothing.
 */
public abstract class PrinterEventListener {

    /** State of the link to the printer. */
    public enum PrinterConnectionState {
        CONNECTED,
        DISCONNECTED,
        /** A receipt is being sent to the connected printer. */
        PRINTING,
        /** A connection to the printer has been started and has not answered yet. */
        WAITINGFORCONNECTION
    }

    /** Why no printer could be (or is being) used. */
    public enum PrinterPairingResult {
        /** Bluetooth is off (or the phone has none). */
        BLUETOOTH_OFF,
        /** A print was asked for while the connection is still being made. */
        CONNECTING,
        /** No printer is paired with the phone. */
        NO_PAIRED_DEVICE_FOUND,
        /** Several printers are paired: the list comes with the result, one is to be chosen. */
        MULTIPLE_PAIRED_DEVICE,
        /** Bluetooth refused the request (for example a missing permission). */
        UNKNOWN,
        /** The chosen printer did not answer: switched off or out of range. */
        WISEPAD_SWITCHED_OFF,
        /** A print was asked for while another one is still going on. */
        PRINTING_IN_PROGRESS
    }

    /**
     * Called on every change of the printer link. The default ignores it.
     */
    public void onConnectionStateChanged(PrinterConnectionState state) {
    }

    /** devices: the paired printers for MULTIPLE_PAIRED_DEVICE, otherwise null. */
    public void onPairingResult(PrinterPairingResult result, ArrayList<BluetoothDevice> devices) {
    }

    /** Outcome of a print; by default handed to {@link #onPrinterResult}. */
    public void onPrintResult(SimplyPrintController.PrinterResult result) {
        // Screens override either name. An override of this one that skips super never reaches
        // onPrinterResult.
        onPrinterResult(result);
    }

    /** The other name screens use for {@link #onPrintResult}. */
    public void onPrinterResult(SimplyPrintController.PrinterResult result) {
    }

    /**
     * The keys and values are passed on as the printer controller gives them.
     */
    public void onDeviceInfo(Hashtable<String, String> deviceInfo) {
    }

    /** The printer has finished a job and takes the next one. */
    public void onPrinterReady() {
    }

    /** A printer error; by default handed to {@link #onPrinterError}. */
    public void onError(SimplyPrintController.Error error) {
        // Screens override either name. An override of this one that skips super never reaches
        // onPrinterError.
        onPrinterError(error);
    }

    /** The other name screens use for {@link #onError}. */
    public void onPrinterError(SimplyPrintController.Error error) {
    }

    /**
     * The default ignores the printer's battery report, like the other events.
     */
    public void onBatteryStatus(SimplyPrintController.BatteryStatus status) {
    }
}
