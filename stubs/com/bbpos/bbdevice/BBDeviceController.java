// Stand-in for the card reader maker's SDK (com.bbpos.bbdevice), which can't be had here: a plain
// device that answers through its listener, as the reader does. It connects over Bluetooth, USB or
// its built-in serial link, reports its device info, waits for a card, reads a mag stripe's tracks,
// runs a chip card's EMV steps (application, amount, PIN on its keypad, online request, the host's
// answer), and prints on its printer. It has no keys: the PIN block it reports
// is the ISO 9564 format 0 block in clear and the tracks are reported as read. The person at the
// reader is played by a test or example through swipeCard, insertCard, removeCard, enterPin and
// holdBarcode, and reads back what the printer printed through lastPrinted.
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Consumer;

/**
 * The card reader (one per terminal, shared by every caller). It answers on the main thread
 * through the listener given last to {@link #getInstance}. Its barcode reader, once started,
 * reads the code held in front of it ({@link #holdBarcode}) each time a read is asked for. A card
 * check reports the card the person presents while it waits; a chip card stays in the slot until
 * it is removed.
 */
public class BBDeviceController {

    /** How long a barcode read waits for a code to be held in front of the reader. */
    public static final long BARCODE_READ_TIMEOUT_MS = 30_000;

    private static BBDeviceController instance;
    private static String heldBarcode;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private BBDeviceControllerListener listener;
    private boolean barcodeReaderOn;
    private Runnable pendingReadTimeout;

    /** How long a card check waits for a card before it reports NO_CARD. */
    public static final long CHECK_CARD_TIMEOUT_MS = 60_000;
    /** The reader's serial number, as getDeviceInfo reports it. */
    public static final String SERIAL_NUMBER = "WPC2-0043119";
    private static final String FIRMWARE_VERSION = "5.2.1";
    /** Key serial number of the reader's DUKPT key; the transaction counter (5 hex digits) follows. */
    private static final String KSN_PREFIX = "FFFF9876543210E";

    // What the person has put in the chip slot (null: the slot is empty).
    private static String[] cardInSlot;
    private static boolean cardInSlotAsksPin;

    /** How the reader is connected to the phone or terminal. */
    private enum Link { BLUETOOTH, USB, SERIAL }

    /** The step a running EMV transaction waits on. */
    private enum EmvStep { NONE, SELECT_APPLICATION, AMOUNT, PIN, ONLINE }

    private Link link;
    private CheckCardMode waitingMode;
    private Runnable checkTimeout;
    private int transactionCounter;
    private String ksn = "";
    private String swipedPan;
    private String keypadPan;
    // the chip card read by the last check, and its EMV transaction
    private String[] emvApps;
    private boolean emvAsksPin;
    private String emvApp;
    private EmvStep emvStep = EmvStep.NONE;
    private String emvAmount;
    private boolean pinEntered;
    private int printTotal;
    private int printIndex;
    // the pieces of the print job running, and of the last one printed
    private final List<byte[]> printJob = new ArrayList<>();
    private static List<byte[]> lastPrinted = new ArrayList<>();

    private BBDeviceController() {
    }

    /** The reader; the listener replaces the one given before. */
    public static synchronized BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (instance == null) {
            instance = new BBDeviceController();
        }
        instance.listener = listener;
        return instance;
    }

    /**
     * Stand-in: the person holds a barcode with this text in front of the reader (null takes it
     * away). A read that is waiting gets it at once.
     */
    public static void holdBarcode(String text) {
        BBDeviceController reader;
        synchronized (BBDeviceController.class) {
            heldBarcode = text;
            reader = instance;
        }
        if (reader != null && text != null) {
            reader.mainThread.post(reader::completePendingRead);
        }
    }

    /** Switches the barcode reader on; the listener hears onBarcodeReaderConnected. */
    public void startBarcodeReader() {
        mainThread.post(() -> {
            barcodeReaderOn = true;
            listener.onBarcodeReaderConnected();
        });
    }

    /**
     * Switches the barcode reader off, dropping a waiting read; the listener hears
     * onBarcodeReaderDisconnected. Does nothing when the reader is off.
     */
    public void stopBarcodeReader() {
        mainThread.post(() -> {
            if (!barcodeReaderOn) {
                return;
            }
            barcodeReaderOn = false;
            clearPendingRead();
            listener.onBarcodeReaderDisconnected();
        });
    }

    /**
     * Reads one barcode: the held code comes back through onReturnBarcode, at once or as soon as
     * one is held. Errors: COMM_LINK_UNINITIALIZED with the reader off, DEVICE_BUSY while a read
     * already waits, TIMEOUT when nothing is held within {@link #BARCODE_READ_TIMEOUT_MS}.
     */
    public void getBarcode() {
        mainThread.post(() -> {
            if (!barcodeReaderOn) {
                listener.onError(Error.COMM_LINK_UNINITIALIZED, "Barcode reader is not started");
                return;
            }
            if (pendingReadTimeout != null) {
                listener.onError(Error.DEVICE_BUSY, "A barcode read is already in progress");
                return;
            }
            pendingReadTimeout = () -> {
                pendingReadTimeout = null;
                listener.onError(Error.TIMEOUT, "No barcode read");
            };
            mainThread.postDelayed(pendingReadTimeout, BARCODE_READ_TIMEOUT_MS);
            completePendingRead();
        });
    }

    private void completePendingRead() {
        String text;
        synchronized (BBDeviceController.class) {
            text = heldBarcode;
        }
        if (pendingReadTimeout == null || text == null) {
            return;
        }
        clearPendingRead();
        listener.onReturnBarcode(text);
    }

    private void clearPendingRead() {
        if (pendingReadTimeout != null) {
            mainThread.removeCallbacks(pendingReadTimeout);
            pendingReadTimeout = null;
        }
    }

    // ---- the person at the reader ----

    /**
     * Stand-in: the person swipes a card with these tracks (track 1 may be null). Only a card check
     * that is waiting reads it; a track 2 that can't be read is a bad swipe.
     */
    public static void swipeCard(final String track1, final String track2) {
        atReader(reader -> reader.cardSwiped(track1, track2));
    }

    /**
     * Stand-in: the person inserts a chip card with these EMV applications (each the TLV hex of one
     * application's data: 4F AID, 50 label, 5A PAN, 5F20 holder, 5F24 expiry, 57 track 2
     * equivalent, 5F30 service code, 9F26 cryptogram...; none: a card without a chip). pinAsked:
     * the card's cardholder verification asks for the PIN. The card stays in the slot until
     * {@link #removeCard}.
     */
    public static void insertCard(boolean pinAsked, String... applications) {
        synchronized (BBDeviceController.class) {
            cardInSlot = applications.clone();
            cardInSlotAsksPin = pinAsked;
        }
        atReader(BBDeviceController::cardInserted);
    }

    /** Stand-in: the person pulls the chip card out; a transaction still running with it ends. */
    public static void removeCard() {
        synchronized (BBDeviceController.class) {
            cardInSlot = null;
        }
        atReader(BBDeviceController::cardRemoved);
    }

    /** Stand-in: the person types this PIN on the reader's keypad and presses enter. */
    public static void enterPin(final String pin) {
        atReader(reader -> reader.pinKeyed(pin));
    }

    private static void atReader(final Consumer<BBDeviceController> action) {
        final BBDeviceController reader;
        synchronized (BBDeviceController.class) {
            reader = instance;
        }
        if (reader != null) {
            reader.mainThread.post(() -> action.accept(reader));
        }
    }

    // ---- connection ----

    /** Connects over Bluetooth to the paired reader device: onBTConnected, or FAIL_TO_START_BT. */
    public void startBTConnection(final BluetoothDevice device) {
        mainThread.post(() -> {
            if (device == null) {
                listener.onError(Error.FAIL_TO_START_BT, "No Bluetooth device to connect to");
                return;
            }
            link = Link.BLUETOOTH;
            listener.onBTConnected(device);
        });
    }

    /** Drops the Bluetooth link: onBTDisconnected. */
    public void stopBTConnection() {
        mainThread.post(() -> drop(Link.BLUETOOTH));
    }

    /** Connects over the USB cable: onUsbConnected. */
    public void startUsb() {
        mainThread.post(() -> {
            link = Link.USB;
            listener.onUsbConnected();
        });
    }

    /** Drops the USB link: onUsbDisconnected. */
    public void stopUsb() {
        mainThread.post(() -> drop(Link.USB));
    }

    /** Connects over the terminal's built-in serial link: onSerialConnected. */
    public void startSerial() {
        mainThread.post(() -> {
            link = Link.SERIAL;
            listener.onSerialConnected();
        });
    }

    /** Drops the serial link: onSerialDisconnected. */
    public void stopSerial() {
        mainThread.post(() -> drop(Link.SERIAL));
    }

    private void drop(Link which) {
        if (link != which) {
            return;
        }
        link = null;
        stopWaiting();
        emvStep = EmvStep.NONE;
        keypadPan = null;
        printTotal = 0;
        if (which == Link.BLUETOOTH) {
            listener.onBTDisconnected();
        } else if (which == Link.USB) {
            listener.onUsbDisconnected();
        } else {
            listener.onSerialDisconnected();
        }
    }

    private boolean linked() {
        if (link == null) {
            listener.onError(Error.COMM_LINK_UNINITIALIZED, "The reader is not connected");
            return false;
        }
        return true;
    }

    /** Reports serialNumber, firmwareVersion and batteryPercentage through onReturnDeviceInfo. */
    public void getDeviceInfo() {
        mainThread.post(() -> {
            if (!linked()) {
                return;
            }
            Hashtable<String, String> info = new Hashtable<>();
            info.put("serialNumber", SERIAL_NUMBER);
            info.put("firmwareVersion", FIRMWARE_VERSION);
            info.put("batteryPercentage", "87");
            listener.onReturnDeviceInfo(info);
        });
    }

    // ---- card check ----

    /**
     * Waits for a card (onWaitingForCard). A swipe reports MAG_STRIPE with maskedPAN,
     * cardholderName, expiryDate (yymm), serviceCode, track1, track2 and ksn, or BAD_SWIPE; a chip
     * card (one already in the slot too) INSERTED_CARD, or NOT_ICC without a chip; nothing within
     * {@link #CHECK_CARD_TIMEOUT_MS} NO_CARD.
     * DEVICE_BUSY while a check or a card's transaction runs.
     */
    public void checkCard(final CheckCardMode mode) {
        mainThread.post(() -> {
            if (!linked()) {
                return;
            }
            if (waitingMode != null || emvStep != EmvStep.NONE || keypadPan != null) {
                listener.onError(Error.DEVICE_BUSY, "A card check is in progress");
                return;
            }
            waitingMode = mode;
            swipedPan = null;
            emvApps = null;
            checkTimeout = () -> {
                checkTimeout = null;
                waitingMode = null;
                listener.onReturnCheckCardResult(CheckCardResult.NO_CARD, new Hashtable<>());
            };
            mainThread.postDelayed(checkTimeout, CHECK_CARD_TIMEOUT_MS);
            listener.onWaitingForCard(mode);
            cardInserted();
        });
    }

    /**
     * Stops the card check (onReturnCancelCheckCardResult true), the PIN entry of a swiped card
     * (PinEntryResult CANCEL) or the card's EMV transaction (TransactionResult CANCELED_OR_TIMEOUT);
     * with none of them running onReturnCancelCheckCardResult false.
     */
    public void cancelCheckCard() {
        mainThread.post(() -> {
            if (waitingMode != null) {
                stopWaiting();
                listener.onReturnCancelCheckCardResult(true);
            } else if (emvStep != EmvStep.NONE) {
                keypadPan = null;
                endEmv(TransactionResult.CANCELED_OR_TIMEOUT);
            } else if (keypadPan != null) {
                keypadPan = null;
                swipedPan = null;
                listener.onReturnPinEntryResult(PinEntryResult.CANCEL, new Hashtable<>());
            } else {
                listener.onReturnCancelCheckCardResult(false);
            }
        });
    }

    private void stopWaiting() {
        waitingMode = null;
        if (checkTimeout != null) {
            mainThread.removeCallbacks(checkTimeout);
            checkTimeout = null;
        }
    }

    private String nextKsn() {
        transactionCounter++;
        ksn = KSN_PREFIX + String.format("%05X", transactionCounter & 0xFFFFF);
        return ksn;
    }

    private void cardSwiped(String track1, String track2) {
        if (waitingMode == null) {
            return;
        }
        stopWaiting();
        String t2 = track2 == null ? "" : track2.replace(";", "").replace("?", "");
        int sep = t2.indexOf('=');
        String pan = sep < 0 ? "" : t2.substring(0, sep);
        if (!pan.matches("\\d{12,19}") || t2.length() < sep + 8) {
            listener.onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, new Hashtable<>());
            return;
        }
        String[] t1 = track1 == null ? new String[0] : track1.split("\\^");
        Hashtable<String, String> data = new Hashtable<>();
        data.put("maskedPAN", mask(pan));
        data.put("cardholderName", t1.length > 1 ? t1[1].trim() : "");
        data.put("expiryDate", t2.substring(sep + 1, sep + 5));
        data.put("serviceCode", t2.substring(sep + 5, sep + 8));
        data.put("track1", track1 == null ? "" : track1);
        data.put("track2", track2);
        data.put("ksn", nextKsn());
        swipedPan = pan;
        listener.onReturnCheckCardResult(CheckCardResult.MAG_STRIPE, data);
    }

    private void cardInserted() {
        String[] apps;
        boolean asksPin;
        synchronized (BBDeviceController.class) {
            apps = cardInSlot;
            asksPin = cardInSlotAsksPin;
        }
        if (waitingMode == null || apps == null) {
            return;
        }
        stopWaiting();
        if (apps.length == 0) {
            listener.onReturnCheckCardResult(CheckCardResult.NOT_ICC, new Hashtable<>());
            return;
        }
        emvApps = apps;
        emvAsksPin = asksPin;
        listener.onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, new Hashtable<>());
    }

    private void cardRemoved() {
        if (emvStep != EmvStep.NONE) {
            keypadPan = null;
            endEmv(TransactionResult.ICC_CARD_REMOVED);
        }
    }

    // ---- EMV transaction of a chip card ----

    /**
     * Starts the EMV transaction of the card the check read: onRequestSelectApplication with the
     * applications' labels when the card has more than one, then onRequestSetAmount.
     */
    public void startEmv() {
        mainThread.post(() -> {
            if (!linked()) {
                return;
            }
            if (emvApps == null || emvStep != EmvStep.NONE) {
                listener.onError(Error.CMD_NOT_AVAILABLE, "No chip card to start a transaction with");
                return;
            }
            ksn = nextKsn();
            pinEntered = false;
            emvAmount = null;
            if (emvApps.length > 1) {
                ArrayList<String> labels = new ArrayList<>();
                for (String app : emvApps) {
                    String label = tagValue(app, "50");
                    labels.add(label != null ? ascii(label) : tagValue(app, "4F"));
                }
                emvStep = EmvStep.SELECT_APPLICATION;
                listener.onRequestSelectApplication(labels);
            } else {
                emvApp = emvApps[0];
                askAmount();
            }
        });
    }

    /** Picks the application (0-based, in the order onRequestSelectApplication gave). */
    public void selectApplication(final int index) {
        mainThread.post(() -> {
            if (emvStep != EmvStep.SELECT_APPLICATION) {
                listener.onError(Error.CMD_NOT_AVAILABLE, "No application selection is asked");
            } else if (index < 0 || index >= emvApps.length) {
                listener.onError(Error.INPUT_OUT_OF_RANGE, "No application " + index);
            } else {
                emvApp = emvApps[index];
                askAmount();
            }
        });
    }

    private void askAmount() {
        emvStep = EmvStep.AMOUNT;
        listener.onRequestSetAmount();
    }

    /**
     * The amount (digits with up to two decimals) the reader asked for. Then the PIN, when the card
     * asks for it (onRequestPinEntry, the keypad takes it), and the online request.
     */
    public void setAmount(final String amount, final TransactionType transactionType) {
        mainThread.post(() -> {
            if (emvStep != EmvStep.AMOUNT) {
                listener.onError(Error.CMD_NOT_AVAILABLE, "No amount is asked");
            } else if (amount == null || !amount.matches("\\d{1,10}(\\.\\d{1,2})?") || transactionType == null) {
                listener.onError(Error.INPUT_INVALID_FORMAT, "Amount " + amount);
            } else {
                emvAmount = amount;
                if (emvAsksPin) {
                    emvStep = EmvStep.PIN;
                    openKeypad(panOf(emvApp));
                } else {
                    requestOnline();
                }
            }
        });
    }

    private void requestOnline() {
        emvStep = EmvStep.ONLINE;
        long minor = Math.round(Double.parseDouble(emvAmount) * 100);
        String tlv = emvApp
                + tlv("9F02", String.format("%012d", minor))
                + tlv("9C", "00")
                + tlv("95", "0000000000")
                + tlv("9B", "E800")
                + tlv("9F34", pinEntered ? "420300" : "1E0300")
                + tlv("C0", ksn);
        listener.onRequestDisplayText(DisplayText.PROCESSING);
        listener.onRequestOnlineProcess(tlv);
    }

    /**
     * The host's answer to the online request, as TLV hex: 8A the authorisation response code
     * ("00", hex 3030, approves) and any issuer scripts. The card then approves or declines:
     * onReturnBatchData (9F27, 9F26, 95, 9B, 8A), the APPROVED or DECLINED text and
     * onReturnTransactionResult.
     */
    public void sendOnlineProcessResult(final String tlv) {
        mainThread.post(() -> {
            if (emvStep != EmvStep.ONLINE) {
                listener.onError(Error.CMD_NOT_AVAILABLE, "No online request is waiting");
                return;
            }
            String response = tlv == null ? null : tagValue(tlv, "8A");
            boolean approved = "3030".equals(response);
            String cryptogram = tagValue(emvApp, "9F26");
            listener.onReturnBatchData(tlv("9F27", approved ? "40" : "00")
                    + (cryptogram == null ? "" : tlv("9F26", cryptogram))
                    + tlv("95", "0000000000") + tlv("9B", "E800")
                    + (response == null ? "" : tlv("8A", response)));
            listener.onRequestDisplayText(approved ? DisplayText.APPROVED : DisplayText.DECLINED);
            endEmv(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
        });
    }

    private void endEmv(TransactionResult result) {
        emvStep = EmvStep.NONE;
        emvApps = null;
        listener.onReturnTransactionResult(result);
    }

    // ---- PIN entry on the reader's keypad ----

    /**
     * Opens the keypad for the PIN of the swiped card (onRequestPinEntry); the result comes back
     * through onReturnPinEntryResult with the PIN block ("epb") and "ksn". Does nothing while the
     * keypad is already open (a chip card's PIN).
     */
    public void startPinEntry() {
        mainThread.post(() -> {
            if (keypadPan != null) {
                return;
            }
            if (swipedPan == null) {
                listener.onError(Error.CMD_NOT_AVAILABLE, "No card to take a PIN for");
                return;
            }
            openKeypad(swipedPan);
        });
    }

    private void openKeypad(String pan) {
        keypadPan = pan;
        listener.onRequestPinEntry(PinEntrySource.KEYPAD);
        listener.onRequestDisplayText(DisplayText.ENTER_PIN);
    }

    private void pinKeyed(String pin) {
        if (keypadPan == null) {
            return;
        }
        Hashtable<String, String> data = new Hashtable<>();
        if (pin == null || !pin.matches("\\d{4,12}")) {
            listener.onReturnPinEntryResult(PinEntryResult.WRONG_PIN_LENGTH, data);
            return;
        }
        for (int i = 1; i <= pin.length(); i++) {
            listener.onRequestDisplayAsterisk(i);
        }
        data.put("epb", pinBlock(pin, keypadPan));
        data.put("ksn", ksn);
        keypadPan = null;
        swipedPan = null;
        listener.onReturnPinEntryResult(PinEntryResult.ENTERED, data);
        if (emvStep == EmvStep.PIN) {
            pinEntered = true;
            listener.onRequestDisplayText(DisplayText.PIN_OK);
            requestOnline();
        }
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 PAN digits left of the check digit. */
    private static String pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder("0" + Integer.toHexString(pin.length()) + pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = pan.substring(0, pan.length() - 1);
        String panField = "0000" + digits.substring(Math.max(0, digits.length() - 12));
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            int x = Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16);
            block.append(Character.toUpperCase(Character.forDigit(x, 16)));
        }
        return block.toString();
    }

    // ---- the reader's printer ----

    /** Prints count pieces of data: onRequestPrintData for each, which sendPrintData answers. */
    public void startPrint(final int count) {
        mainThread.post(() -> {
            if (!linked()) {
                return;
            }
            if (count < 1) {
                listener.onError(Error.INPUT_OUT_OF_RANGE, "Nothing to print");
                return;
            }
            printTotal = count;
            printIndex = 0;
            printJob.clear();
            listener.onRequestPrintData(0, false);
        });
    }

    /**
     * One piece of printer commands. After the last: onReturnPrintResult SUCCESS and
     * onPrintDataEnd; empty data stops the job with WRONG_PRINTER_COMMAND.
     */
    public void sendPrintData(final byte[] data) {
        mainThread.post(() -> {
            if (printTotal == 0) {
                listener.onError(Error.CMD_NOT_AVAILABLE, "No print job");
            } else if (data == null || data.length == 0) {
                printTotal = 0;
                listener.onReturnPrintResult(PrintResult.WRONG_PRINTER_COMMAND);
            } else if (++printIndex < printTotal) {
                printJob.add(data.clone());
                listener.onRequestPrintData(printIndex, false);
            } else {
                printJob.add(data.clone());
                synchronized (BBDeviceController.class) {
                    lastPrinted = new ArrayList<>(printJob);
                }
                printTotal = 0;
                listener.onReturnPrintResult(PrintResult.SUCCESS);
                listener.onPrintDataEnd();
            }
        });
    }

    /** Stand-in: the printer commands of the last print job the printer finished, piece by piece. */
    public static synchronized List<byte[]> lastPrinted() {
        return new ArrayList<>(lastPrinted);
    }

    // ---- card data helpers ----

    private static String mask(String pan) {
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            masked.append('X');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String panOf(String app) {
        String pan = tagValue(app, "5A");
        if (pan == null) {
            String track2 = tagValue(app, "57");
            pan = track2 == null ? "" : track2.split("[Dd]")[0];
        }
        return pan.replaceAll("[Ff]+$", "");
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String len = length < 0x80 ? String.format("%02X", length) : String.format("81%02X", length);
        return tag + len + value;
    }

    /** The value (hex) of a tag at the top level of TLV hex, or null. */
    private static String tagValue(String tlv, String tag) {
        try {
            return findTag(tlv, tag);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String findTag(String tlv, String tag) {
        int i = 0;
        while (i + 4 <= tlv.length()) {
            int tagEnd = i + 2;
            if ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                tagEnd += 2;
            }
            int length = Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16);
            int valueStart = tagEnd + 2;
            if (length == 0x81) {
                length = Integer.parseInt(tlv.substring(valueStart, valueStart + 2), 16);
                valueStart += 2;
            }
            int valueEnd = valueStart + length * 2;
            if (valueEnd > tlv.length()) {
                return null;
            }
            if (tlv.substring(i, tagEnd).equalsIgnoreCase(tag)) {
                return tlv.substring(valueStart, valueEnd);
            }
            i = valueEnd;
        }
        return null;
    }

    private static String ascii(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /**
     * Turns a picture into one printer raster command: bytes {@code 1D 76 30 00}, the width in
     * bytes and the height in dots (each two bytes, low first), then the rows top to bottom, eight
     * dots a byte, leftmost dot in the high bit. A dot is printed where the pixel is opaque and its
     * grey level is below {@code threshold} (0..255).
     */
    public static byte[] getImageCommand(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream(8 + rowBytes * height);
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(0x00);
        out.write(rowBytes & 0xFF);
        out.write((rowBytes >> 8) & 0xFF);
        out.write(height & 0xFF);
        out.write((height >> 8) & 0xFF);
        int[] pixels = new int[width];
        byte[] row = new byte[rowBytes];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            Arrays.fill(row, (byte) 0);
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && grey < threshold) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(row, 0, rowBytes);
        }
        return out.toByteArray();
    }

    /** Reader errors (the order is relied on by callers that map them by position). */
    public enum Error {
        UNKNOWN,
        CMD_NOT_AVAILABLE,
        TIMEOUT,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT,
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED,
        CRC_ERROR,
        COMM_ERROR,
        FAIL_TO_START_BT,
        FAIL_TO_START_AUDIO,
        COMM_LINK_UNINITIALIZED
    }

    /** Kind of transaction sent with the amount. */
    public enum TransactionType {
        GOODS
    }

    // The enums below are named by the listener; their constants are added when a caller uses them.

    /** Battery level warnings. */
    public enum BatteryStatus {
    }

    /** Which card entries a card check accepts. */
    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE_OR_INSERT_OR_TAP
    }

    /** Outcome of a card check. */
    public enum CheckCardResult {
        NO_CARD,
        MAG_STRIPE,
        BAD_SWIPE,
        INSERTED_CARD,
        NOT_ICC,
        TAP_CARD_DETECTED
    }

    /** Contactless LED states. */
    public enum ContactlessStatus {
    }

    /** Contactless tones. */
    public enum ContactlessStatusTone {
    }

    /** Answer to a prompt shown on the reader. */
    public enum DisplayPromptResult {
    }

    /** Messages the reader asks the app to show. */
    public enum DisplayText {
        ENTER_PIN,
        PIN_OK,
        PROCESSING,
        APPROVED,
        DECLINED
    }

    /** Function keys of the reader. */
    public enum FunctionKey {
    }

    /** Outcome of an NFC card detection. */
    public enum NfcDetectCardResult {
    }

    /** Outcome of a phone number entry. */
    public enum PhoneEntryResult {
    }

    /** Outcome of a PIN entry. */
    public enum PinEntryResult {
        ENTERED,
        BYPASS,
        CANCEL,
        WRONG_PIN_LENGTH
    }

    /** Where the PIN is entered. */
    public enum PinEntrySource {
        KEYPAD
    }

    /** Outcome of printing on the reader's printer. */
    public enum PrintResult {
        SUCCESS,
        WRONG_PRINTER_COMMAND
    }

    /** Errors of a secure session. */
    public enum SessionError {
    }

    /** Status of one terminal setting update. */
    public enum TerminalSettingStatus {
    }

    /** Outcome of an EMV transaction. */
    public enum TransactionResult {
        APPROVED,
        DECLINED,
        CANCELED_OR_TIMEOUT,
        ICC_CARD_REMOVED
    }

    /** Outcome of a value-added-service read. */
    public enum VASResult {
    }

    /** Outcome of an account selection. */
    public enum AccountSelectionResult {
    }

    /** Errors of the audio jack auto-configuration. */
    public enum AudioAutoConfigError {
    }

    /**
     * Everything the reader reports: connections, card and PIN steps, printing, barcodes, errors.
     * An event a listener has no use for does nothing unless the listener overrides it.
     */
    public interface BBDeviceControllerListener {

        default void onBarcodeReaderConnected() {
        }

        default void onBarcodeReaderDisconnected() {
        }

        default void onReturnBarcode(String barcode) {
        }

        void onError(Error error, String errorMessage);

        default void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
        }

        void onBatteryLow(BatteryStatus batteryStatus);

        default void onDeviceHere(boolean isDeviceHere) {
        }

        void onUsbConnected();

        void onUsbDisconnected();

        void onSerialConnected();

        void onSerialDisconnected();

        void onBTConnected(BluetoothDevice bluetoothDevice);

        void onBTDisconnected();

        default void onSessionInitialized() {
        }

        default void onSessionError(SessionError sessionError, String errorMessage) {
        }

        void onWaitingForCard(CheckCardMode checkCardMode);

        default void onPowerButtonPressed() {
        }

        default void onReturnReversalData(String tlv) {
        }

        default void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> keyValues) {
        }

        default void onWaitingReprintOrPrintNext() {
        }

        default void onBTReturnScanResults(List<BluetoothDevice> listBTDevices) {
        }

        default void onBTScanStopped() {
        }

        default void onBTScanTimeout() {
        }

        default void onReturnAmount(Hashtable<String, String> decodeData) {
        }

        void onRequestOnlineProcess(String tlv);

        void onReturnTransactionResult(TransactionResult transactionResult);

        default void onBTRequestPairing() {
        }

        void onRequestSelectApplication(ArrayList<String> applicationList);

        default void onPrintDataCancelled() {
        }

        void onPrintDataEnd();

        default void onNoAudioDeviceDetected() {
        }

        default void onRequestTerminalTime() {
        }

        default void onAudioDeviceUnplugged() {
        }

        default void onReturnEmvReport(String emvReport) {
        }

        default void onReturnEmvReportList(Hashtable<String, String> reportList) {
        }

        default void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResultMap) {
        }

        default void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus) {
        }

        default void onReturnAmountConfirmResult(boolean isSuccess) {
        }

        default void onRequestProduceAudioTone(ContactlessStatusTone statusTone) {
        }

        default void onReturnPowerOffIccResult(boolean isSuccess) {
        }

        default void onReturnCAPKList(List<CAPK> capkList) {
        }

        default void onReturnCAPKLocation(String location) {
        }

        default void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> tlvDataList) {
        }

        default void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        }

        default void onPowerDown() {
        }

        void onRequestPrintData(int index, boolean isReprint);

        default void onReturnControlLEDResult(boolean isSuccess, String tlv) {
        }

        default void onReturnRemoveCAPKResult(boolean isSuccess) {
        }

        default void onAudioDevicePlugged() {
        }

        default void onEnterStandbyMode() {
        }

        default void onDeviceReset() {
        }

        default void onRequestClearDisplay() {
        }

        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

        void onRequestSetAmount();

        default void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        }

        default void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> decodeData) {
        }

        void onRequestDisplayAsterisk(int count);

        default void onRequestStartEmv() {
        }

        default void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int selection) {
        }

        default void onReturnSetPinPadButtonsResult(boolean isSuccess) {
        }

        default void onReturnReadTerminalSettingResult(Hashtable<String, Object> decodeData) {
        }

        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData);

        default void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
        }

        default void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError) {
        }

        default void onReturnDisableAccountSelectionResult(boolean isSuccess) {
        }

        void onReturnCancelCheckCardResult(boolean isSuccess);

        default void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> decodeData) {
        }

        void onReturnBatchData(String s);

        default void onDeviceDisplayingPrompt() {
        }

        void onRequestDisplayText(DisplayText displayText);

        default void onReturnCAPKDetail(CAPK capk) {
        }

        default void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult) {
        }

        default void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        }

        default void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
        }

        default void onAudioAutoConfigProgressUpdate(double progress) {
        }

        default void onReturnUpdateCAPKResult(boolean isSuccess) {
        }

        default void onRequestKeypadResponse() {
        }

        void onRequestPinEntry(PinEntrySource pinEntrySource);

        default void onRequestFinalConfirm() {
        }

        default void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> decodeData) {
        }

        void onReturnPrintResult(PrintResult printResult);

        default void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> decodeData) {
        }

        default void onReturnFunctionKey(FunctionKey functionKey) {
        }

        default void onReturnDisableInputAmountResult(boolean isSuccess) {
        }

        default void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> aidStatusMap) {
        }

        void onReturnDeviceInfo(Hashtable<String, String> decodeData);

        default void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        }

        default void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> decodeData) {
        }

        default void onReturnReadAIDResult(Hashtable<String, Object> decodeData) {
        }

        default void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        }

        default void onReturnEnableInputAmountResult(boolean isSuccess) {
        }

        default void onReturnEnableAccountSelectionResult(boolean isSuccess) {
        }

        default void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        }
    }
}
