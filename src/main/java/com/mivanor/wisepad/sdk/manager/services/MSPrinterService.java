package com.mivanor.wisepad.sdk.manager.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bbpos.simplyprint.SimplyPrintController;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.Printer2;
import com.mivanor.wisepad.sdk.manager.services.PrinterEventListener.PrinterConnectionState;
import com.mivanor.wisepad.sdk.manager.services.PrinterEventListener.PrinterPairingResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Bound service printing receipts on a paired Bluetooth printer (over an RFCOMM serial link) or,
 * for a Printer2 job, on the terminal's own printer. Results go to the listener on the main thread.
 */
public class MSPrinterService extends Service {

    /** The Bluetooth serial port profile the receipt printers speak. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * LocalBinder extends PrinterBinder, so the binder returned by onBind casts to either name.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Every listener call is posted here, so it runs on the main thread whichever thread triggered
     * it.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /** Connects, prints and closes one at a time, in the order asked. */
    private ExecutorService worker;

    /**
     * Written by setListener and onDestroy, and read in runnables on the main thread.
     */
    private volatile PrinterEventListener listener;

    // Guarded by this.
    /** The printer chosen last; reconnect() and the next print use it again. */
    private BluetoothDevice device;
    /** The open link to the printer, null while not connected. */
    private BluetoothSocket socket;
    /** The link being opened, null while no connection is being made. */
    private BluetoothSocket pending;
    private boolean printing;

    /** Binder of this service (MSCardSaleSignatureActivity's name for it). */
    public class PrinterBinder extends Binder {
        public MSPrinterService getService() {
            return MSPrinterService.this;
        }
    }

    /** The same binder under the name MSCashSaleSignatureView uses. */
    public class LocalBinder extends PrinterBinder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread means a connect and a write never overlap, and a print queued after a connect
        // runs after it.
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that events already queued on the main thread are dropped instead of
        // delivered.
        listener = null;
        // Sockets are closed before the shutdown so that a worker blocked in connect or write
        // fails out. It then finds its link is no longer current and reports nothing.
        closeLink();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Sets who hears the printer's events. When no printer is connected or connecting, the
     * printer is looked for and connected right away, so a screen that has a receipt waiting
     * prints it on CONNECTED; when one is connected already, CONNECTED is reported at once.
     */
    public void setListener(PrinterEventListener listener) {
        this.listener = listener;
        boolean connected;
        boolean idle;
        // Both flags come from one snapshot under the lock. Listener calls are made outside it.
        synchronized (this) {
            connected = socket != null;
            idle = socket == null && pending == null;
        }
        if (connected) {
            reportState(PrinterConnectionState.CONNECTED);
        } else if (idle) {
            connectPrinter();
        }
    }

    /** Connects to this printer (the one picked from several paired), dropping any other link. */
    public void connectDevice(BluetoothDevice printer) {
        synchronized (this) {
            device = printer;
        }
        // closeLink clears pending, so a connect still running to the old printer closes its
        // socket without reporting.
        closeLink();
        connect(printer);
    }

    /** Opens the link again, to the printer chosen last or else to the one paired printer. */
    public void reconnect() {
        BluetoothDevice printer;
        synchronized (this) {
            printer = device;
        }
        closeLink();
        if (printer != null) {
            connect(printer);
        } else {
            connectPrinter();
        }
    }

    /** Closes the link and forgets the chosen printer; DISCONNECTED is always reported. */
    public void disconnect() {
        synchronized (this) {
            device = null;
        }
        closeLink();
        // DISCONNECTED is reported even when nothing was connected.
        reportState(PrinterConnectionState.DISCONNECTED);
    }

    /**
     * Sends the receipt (printer command bytes) to the connected printer. Without a connection
     * nothing is printed: the printer is connected instead and the caller prints again on
     * CONNECTED. While connecting or printing the caller hears CONNECTING or PRINTING_IN_PROGRESS.
     */
    public void printData(final byte[] data) {
        final BluetoothSocket link;
        synchronized (this) {
            // printing is checked before pending, so a print in progress is reported ahead of a
            // connection being made.
            if (printing) {
                reportPairing(PrinterPairingResult.PRINTING_IN_PROGRESS, null);
                return;
            }
            if (pending != null) {
                reportPairing(PrinterPairingResult.CONNECTING, null);
                return;
            }
            link = socket;
            // The flag is set only when a write will actually be queued, so the early returns
            // below leave it false.
            if (link != null && data != null && data.length > 0) {
                printing = true;
            }
        }
        // The data is not kept. After CONNECTED the caller has to send it again.
        if (link == null) {
            connectPrinter();
            return;
        }
        if (data == null || data.length == 0) {
            reportError(SimplyPrintController.Error.INPUT_INVALID);
            return;
        }
        reportState(PrinterConnectionState.PRINTING);
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = link.getOutputStream();
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    boolean lost;
                    synchronized (MSPrinterService.this) {
                        printing = false;
                        // a link closed on purpose (disconnect, reconnect) is not a lost printer
                        lost = socket == link;
                        if (lost) {
                            // Clearing the socket makes the next print connect again.
                            socket = null;
                        }
                    }
                    closeQuietly(link);
                    if (lost) {
                        reportState(PrinterConnectionState.DISCONNECTED);
                        // DISCONNECTED is reported before TIMEOUT.
                        reportError(SimplyPrintController.Error.TIMEOUT);
                    }
                    return;
                }
                synchronized (MSPrinterService.this) {
                    printing = false;
                }
                reportPrinted(PrintRespCode.Print_Success);
            }
        });
    }

    /** Prints a job built for the terminal's own printer (what was appended to it). */
    public void printData(final Printer2 printer) {
        if (printer == null) {
            reportError(SimplyPrintController.Error.INPUT_INVALID);
            return;
        }
        synchronized (this) {
            if (printing) {
                reportPairing(PrinterPairingResult.PRINTING_IN_PROGRESS, null);
                return;
            }
            // This job needs no Bluetooth link and is guarded only by printing. It shares the
            // worker, so it waits behind a queued connect or write.
            printing = true;
        }
        reportState(PrinterConnectionState.PRINTING);
        run(new Runnable() {
            @Override
            public void run() {
                PrintRespCode code;
                try {
                    code = printer.startPrint();
                } catch (RuntimeException e) {
                    // Only runtime exceptions are caught. print_Unknow falls to the default case
                    // and reports UNKNOWN.
                    code = PrintRespCode.print_Unknow;
                }
                synchronized (MSPrinterService.this) {
                    printing = false;
                }
                reportPrinted(code);
            }
        });
    }

    /**
     * Connects to the chosen printer, or picks the printer among the paired devices (those of the
     * imaging class): none, several (the caller chooses and calls connectDevice) or exactly one.
     */
    private void connectPrinter() {
        BluetoothDevice printer;
        synchronized (this) {
            printer = device;
        }
        ArrayList<BluetoothDevice> printers = new ArrayList<BluetoothDevice>();
        try {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                reportPairing(PrinterPairingResult.BLUETOOTH_OFF, null);
                return;
            }
            // The paired devices are scanned only when no printer has been chosen.
            if (printer == null) {
                // Without Bluetooth permission these calls can throw SecurityException, which is
                // reported as UNKNOWN.
                for (BluetoothDevice paired : adapter.getBondedDevices()) {
                    BluetoothClass type = paired.getBluetoothClass();
                    // Only imaging-class devices count, and devices with no class are skipped.
                    if (type != null && type.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        printers.add(paired);
                    }
                }
            }
        } catch (SecurityException e) {
            reportPairing(PrinterPairingResult.UNKNOWN, null);
            return;
        }
        if (printer == null) {
            if (printers.isEmpty()) {
                reportPairing(PrinterPairingResult.NO_PAIRED_DEVICE_FOUND, null);
                return;
            }
            if (printers.size() > 1) {
                // The list is passed so the caller can pick one and call connectDevice.
                reportPairing(PrinterPairingResult.MULTIPLE_PAIRED_DEVICE, printers);
                return;
            }
            printer = printers.get(0);
            // The single printer is remembered so reconnect and later prints use it without
            // scanning.
            synchronized (this) {
                device = printer;
            }
        }
        connect(printer);
    }

    /** Opens the serial link to the printer on the worker; CONNECTED or WISEPAD_SWITCHED_OFF follows. */
    private void connect(BluetoothDevice printer) {
        final BluetoothSocket link;
        try {
            link = printer.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | SecurityException e) {
            reportPairing(PrinterPairingResult.UNKNOWN, null);
            return;
        }
        synchronized (this) {
            // pending is set before the job is queued. This lets closeLink cancel the attempt and
            // lets printData report CONNECTING.
            pending = link;
        }
        reportState(PrinterConnectionState.WAITINGFORCONNECTION);
        run(new Runnable() {
            @Override
            public void run() {
                boolean current;
                try {
                    // The worker blocks here, so queued prints wait until the connection succeeds
                    // or fails.
                    link.connect();
                } catch (IOException | SecurityException e) {
                    synchronized (MSPrinterService.this) {
                        // a connection given up on purpose (closeLink) is not reported
                        current = pending == link;
                        if (current) {
                            pending = null;
                        }
                    }
                    closeQuietly(link);
                    if (current) {
                        // A SecurityException gives UNKNOWN, and an IOException gives
                        // WISEPAD_SWITCHED_OFF.
                        reportPairing(e instanceof SecurityException ? PrinterPairingResult.UNKNOWN
                                : PrinterPairingResult.WISEPAD_SWITCHED_OFF, null);
                    }
                    return;
                }
                synchronized (MSPrinterService.this) {
                    current = pending == link;
                    if (current) {
                        pending = null;
                        socket = link;
                    }
                }
                if (current) {
                    reportState(PrinterConnectionState.CONNECTED);
                } else {
                    // Connected, but the attempt was given up meanwhile, so the socket is closed
                    // without a report.
                    closeQuietly(link);
                }
            }
        });
    }

    /** Closes the open link and gives up a connection being made, without reporting. */
    private void closeLink() {
        BluetoothSocket open;
        BluetoothSocket opening;
        synchronized (this) {
            open = socket;
            opening = pending;
            // Both fields are cleared under the lock before closing. Running jobs then see their
            // link is not current and stay quiet.
            socket = null;
            pending = null;
        }
        closeQuietly(open);
        closeQuietly(opening);
    }

    private static void closeQuietly(BluetoothSocket link) {
        if (link == null) {
            return;
        }
        try {
            link.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void run(Runnable job) {
        try {
            // After onDestroy the executor rejects new jobs, and they are dropped.
            worker.execute(job);
        } catch (RejectedExecutionException e) {
            // the service is gone
        }
    }

    /** Turns a print outcome into the listener's result or error. */
    private void reportPrinted(PrintRespCode code) {
        switch (code) {
            case Print_Success:
                // SUCCESS is posted before onPrinterReady, and both arrive in that order.
                reportResult(SimplyPrintController.PrinterResult.SUCCESS);
                post(new Event() {
                    @Override
                    void to(PrinterEventListener l) {
                        l.onPrinterReady();
                    }
                });
                break;
            case Printer_PaperLack:
                reportResult(SimplyPrintController.PrinterResult.NO_PAPER);
                break;
            case Printre_TooHot:
                reportResult(SimplyPrintController.PrinterResult.OVERHEAT);
                break;
            case Printer_Busy:
                reportError(SimplyPrintController.Error.DEVICE_BUSY);
                break;
            case Print_NO_CONTENT:
                reportError(SimplyPrintController.Error.INPUT_INVALID);
                break;
            case Printer_Bitmap_TooWide:
                reportError(SimplyPrintController.Error.INPUT_OUT_OF_RANGE);
                break;
            default:
                reportError(SimplyPrintController.Error.UNKNOWN);
                break;
        }
    }

    private void reportState(final PrinterConnectionState state) {
        post(new Event() {
            @Override
            void to(PrinterEventListener l) {
                l.onConnectionStateChanged(state);
            }
        });
    }

    private void reportPairing(final PrinterPairingResult result, final ArrayList<BluetoothDevice> printers) {
        post(new Event() {
            @Override
            void to(PrinterEventListener l) {
                l.onPairingResult(result, printers);
            }
        });
    }

    private void reportResult(final SimplyPrintController.PrinterResult result) {
        post(new Event() {
            @Override
            void to(PrinterEventListener l) {
                l.onPrintResult(result);
            }
        });
    }

    private void reportError(final SimplyPrintController.Error error) {
        post(new Event() {
            @Override
            void to(PrinterEventListener l) {
                l.onError(error);
            }
        });
    }

    /** One listener call, made on the main thread to the listener set at that time. */
    private abstract static class Event {
        abstract void to(PrinterEventListener l);
    }

    private void post(final Event event) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the event is delivered, not when it is posted. After
                // onDestroy it is null and the event is dropped.
                PrinterEventListener l = listener;
                if (l != null) {
                    event.to(l);
                }
            }
        });
    }
}
