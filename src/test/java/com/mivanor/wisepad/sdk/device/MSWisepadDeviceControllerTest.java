/*
 * Drives MSWisepadDeviceController through the steps a sale screen takes and checks what it
 * reports to its listener and what it leaves in SessionState. Where a sale follows, it also checks
 * what the gateway records. BBDeviceController is called statically to present a swiped or
 * inserted card and to enter a PIN. The controller's callbacks reach the Events listener only when
 * the main looper is idled, so each step is followed by idle() before its results are asserted. A
 * card read ends in ON_REQUEST_ONLINEPROCESS with a CardData under "cardData", and the later card
 * sale call passes no card fields, so it takes them from what the read stored.
 */
package com.mivanor.wisepad.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.GatewayJob;
import com.mivanor.wisepad.sdk.data.CardData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CheckCardProcess;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CheckCardProcessResults;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.DisplayText;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.PrintResult;

import devices.gateway.Ledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The card reader's controller as the sale screens use it: bound, set up with a listener,
 * connected to the paired WisePad, then a card is presented at the reader stand-in. The sale of
 * the card read goes to the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MSWisepadDeviceControllerTest extends GatewayJob {

    /**
     * Track 1 carries the number, the holder name RAO/ASHA between the carets, and the expiry.
     * Track 2 carries the number, then after "=" the expiry 2812 and the service code 101 that the
     * swipe test reads back.
     */
    private static final String TRACK1 = "%B4761739001010119^RAO/ASHA^28121010000000000000?";
    private static final String TRACK2 = ";4761739001010119=28121010000000000?";

    private ServiceController<MSWisepadDeviceController> service;
    private MSWisepadDeviceController reader;
    private BluetoothDevice wisepad;
    /**
     * One listener serves the whole test; its lists keep every callback in arrival order so
     * assertions can compare them with expected sequences.
     */
    private final Events events = new Events();

    /** What the sale screen hears from the controller; it answers SET_AMOUNT as a sale screen does. */
    private final class Events implements MSWisepadDeviceControllerResponseListener {
        final List<WisePadConnection> connections = new ArrayList<>();
        final List<BluetoothDevice> devices = new ArrayList<>();
        final List<CheckCardProcess> processes = new ArrayList<>();
        final List<CheckCardProcessResults> results = new ArrayList<>();
        final List<DisplayText> texts = new ArrayList<>();
        final List<PrintResult> prints = new ArrayList<>();
        /**
         * Set only when an ON_REQUEST_ONLINEPROCESS result arrives, so it stays null until a card
         * read reaches the online step.
         */
        Hashtable<String, Object> onlineData;
        /**
         * The amount handed to the reader whenever it asks for one; the chip test expects to find
         * it again as 250.00 in tag 9F02.
         */
        String saleAmount = "250.00";

        @Override
        public void onReturnWisepadConnection(WisePadConnection connection, BluetoothDevice device) {
            connections.add(connection);
            devices.add(device);
        }

        @Override
        public void onRequestWisePadCheckCardProcess(CheckCardProcess process, ArrayList<String> data) {
            processes.add(process);
            // Answered inside the callback itself, so the amount is set before the read goes on,
            // with no step needed from the test.
            if (process == CheckCardProcess.CheckCardProcess_SET_AMOUNT) {
                reader.setAmount(saleAmount, TransactionType.GOODS);
            }
        }

        @Override
        public void onReturnWisePadOfflineCardTransactionResults(CheckCardProcessResults result,
                                                                 Hashtable<String, Object> data) {
            results.add(result);
            if (result == CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS) {
                onlineData = data;
            }
        }

        @Override
        public void onRequestDisplayWispadStatusInfo(DisplayText displayText) {
            texts.add(displayText);
        }

        @Override
        public void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data) {
        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean success, Hashtable<String, String> data) {
        }

        @Override
        public void onReturnWispadNetwrokSettingInfo(WispadNetwrokSetting setting, boolean success,
                                                     Hashtable<String, Object> data) {
        }

        @Override
        public void onPrintResult(PrintResult result) {
            prints.add(result);
        }

        @Override
        public void onReturnFunctionKeyResult(FunctionKeyResult result) {
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        }

        @Override
        public void onError(Error error, String errorMessage) {
            // Any reader error fails the test where it is reported instead of being recorded with
            // the other events.
            throw new AssertionError("reader error " + error + ": " + errorMessage);
        }
    }

    @Before
    public void pairWisepadAndBind() {
        Application app = (Application) context;
        // Bluetooth is made usable before any device is created: the connect permission is granted
        // and the adapter switched on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        wisepad = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(wisepad).setName("WisePad 2 - 0043119");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:DD:EE:FF");
        shadowOf(headset).setName("Headset");
        // A headset is bonded alongside the WisePad, so the device check in connectAndCheckCard
        // shows that the controller picked the WisePad and not just any bonded device.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, wisepad)));

        // bound as a screen binds it
        service = Robolectric.buildService(MSWisepadDeviceController.class).create();
        // onBind is called directly, and the LocalBinder cast yields the service object, which the
        // tests then call as a screen would.
        reader = ((MSWisepadDeviceController.LocalBinder) service.get().onBind(new Intent())).getService();
    }

    @After
    public void unbind() {
        // The card a test presented is removed and the service destroyed; idling afterwards runs
        // any callbacks posted during shutdown.
        BBDeviceController.removeCard();
        service.destroy();
        idle();
    }

    private static void idle() {
        // Robolectric holds tasks posted to the main looper until it is idled; this runs all of
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the controller up as the card sale screen does, with autoConnect, and waits for the card. */
    private void connectAndCheckCard() {
        // The last argument is the check-card mode, here swipe or insert, which matches the
        // checkCard call below.
        reader.initMswipeWisepadDeviceController(events, true, false, true, false,
                MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
        idle();
        // Connection is reported twice, first CONNECTING and then CONNECTED, each time with a
        // device; the second device must be the WisePad.
        assertEquals(Arrays.asList(WisePadConnection.WisePadConnection_CONNECTING,
                WisePadConnection.WisePadConnection_CONNECTED), events.connections);
        assertEquals(wisepad, events.devices.get(1));
        assertTrue(reader.isDevicePresent());

        reader.checkCard(MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
        idle();
        // Only WAITING_FOR_CARD has been reported so far, while the controller's own process is
        // the more specific WAITING_FOR_SWIPE_OR_INSERT.
        assertEquals(Arrays.asList(CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD), events.processes);
        assertEquals(CheckCardProcess.CheckCardProcess_WAITING_FOR_SWIPE_OR_INSERT, reader.getCheckCardProcess());
        assertEquals(WisePadTransactionState.WisePadTransactionState_WaitingForCard, reader.getWisePadTransactionState());
    }

    @Test
    public void swipedCardGoesOnlineAndIsKeptForTheSale() {
        connectAndCheckCard();

        BBDeviceController.swipeCard(TRACK1, TRACK2);
        idle();

        assertEquals(Arrays.asList(CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS), events.results);
        CardData card = (CardData) events.onlineData.get("cardData");
        assertEquals(CARDSCHEMERRESULTS.MAG_CARD, card.getCardSchemeResults());
        // The masked number keeps the first six and last four digits of 4761739001010119 with six
        // X between them, sixteen characters in all.
        assertEquals("476173XXXXXX0119", card.getCreditCardNo());
        assertEquals("476173", card.getFirst4Digits());
        assertEquals("0119", card.getLast4Digits());
        assertEquals("RAO/ASHA", card.getCardHolderName());
        assertEquals("2812", card.getExpiryDate());
        assertEquals("101", card.getServiceCode());
        // This magnetic card, with service code 101 and no PIN taken, is marked as needing a
        // signature.
        assertTrue(card.isSignatureRequired());
        assertEquals(WisePadTransactionState.WisePadTransactionState_MAG_Online_Process,
                reader.getWisePadTransactionState());

        // the card as the sale sends it (CardSaleController reads these fields under other names)
        assertEquals(CARDSCHEMERRESULTS.MAG_CARD, SessionState.getCardSchemeResult());
        assertEquals("476173XXXXXX0119", SessionState.getAppLabel());
        assertEquals("476173", SessionState.getCardNumber());
        assertEquals("0119", SessionState.getPinBlock());
        assertEquals("RAO/ASHA", SessionState.getAid());
        assertEquals("2812", SessionState.getExpiryDate());
        assertEquals(TRACK2, SessionState.getCardData());
        // The device id is the reader's serial number, and a 20-character invoice number has been
        // generated for the sale.
        assertEquals(BBDeviceController.SERIAL_NUMBER, SessionState.getDeviceId());
        assertEquals(20, SessionState.invoiceNo.length());
        // No PIN was taken and the card was not read as a chip, so both flags stay false.
        assertFalse(SessionState.isPinRequired());
        assertFalse(SessionState.chip);
    }

    @Test
    public void swipedCardAskingForThePinGetsThePinPad() {
        connectAndCheckCard();

        // service code 106: the card asks for the PIN where a PIN pad is
        BBDeviceController.swipeCard(TRACK1, ";4761739001010119=28121060000000000?");
        idle();
        // The swipe stops at PIN entry instead of going online, and the reader is asked to show
        // ENTER_PIN.
        assertEquals(CheckCardProcess.CheckCardProcess_PIN_ENTRY_MAG_CARD, reader.getCheckCardProcess());
        assertEquals(WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request, reader.getWisePadTransactionState());
        assertTrue(events.texts.contains(DisplayText.ENTER_PIN));

        BBDeviceController.enterPin("4321");
        idle();

        // Each of the four PIN digits yields one PIN_Asterisk, then PIN_ENTERED follows, and only
        // then the online request.
        assertEquals(Arrays.asList(CheckCardProcessResults.PIN_Asterisk, CheckCardProcessResults.PIN_Asterisk,
                CheckCardProcessResults.PIN_Asterisk, CheckCardProcessResults.PIN_Asterisk,
                CheckCardProcessResults.PIN_ENTERED, CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS), events.results);
        CardData card = (CardData) events.onlineData.get("cardData");
        assertTrue(card.isPin());
        assertFalse(card.isSignatureRequired());
        // getEPB() holds 16 characters, and with a PIN taken the signature is no longer required.
        assertEquals(16, card.getEPB().length());
        assertTrue(SessionState.isPinRequired());
        assertTrue(SessionState.isOnline());
    }

    @Test
    public void swipedCardSaleIsApproved() throws Exception {
        // The sale needs a logged-in user and token, so the login comes before the card is read.
        loggedIn();
        connectAndCheckCard();
        BBDeviceController.swipeCard(TRACK1, TRACK2);
        idle();
        // The card must have reached the online step before the sale is sent, because the sale
        // call itself passes no card fields.
        assertNotNull(events.onlineData);

        Answer answer = new Answer();
        controller.processCardSaleOnline(user, token,
                "250.00", "0.00", "9876543210", "RCPT3001", "guest@example.com", "table 4", false, false, "",
                0.0, 0.0, "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CardSaleResponseData sale = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        // The card fields in the ledger entry are the ones the swipe stored, since none were
        // passed to processCardSaleOnline.
        assertEquals("0119", trx.cardLast4);
        assertEquals("476173", trx.cardFirstDigits);
        assertEquals("RAO/ASHA", trx.cardHolder);
        assertEquals("0119", sale.getLast4Digits());
        assertEquals(trx.authCode, sale.getAuthCode());
    }

    @Test
    public void chipCardSaleIsApprovedAndTheCardFinishesIt() throws Exception {
        loggedIn();
        // The chip's application data is built from tag-length-value fields, including the
        // application id under 4F and the name under 50, which the test reads back, and the card
        // number under 5A ending 0267.
        String application = tlv("4F", "A0000000031010") + tlv("50", hex("VISA CREDIT"))
                + tlv("5A", "4761739001010267") + tlv("5F20", hex("R SHARMA")) + tlv("5F24", "291231")
                + tlv("5F30", "0201") + tlv("9F26", "1A2B3C4D5E6F7081");
        connectAndCheckCard();
        BBDeviceController.insertCard(true, application);
        idle();
        // After the insert, the reader asks for the amount, which the listener answers, and then
        // waits for the PIN.
        assertEquals(CheckCardProcess.CheckCardProcess_PIN_ENTRY_ICC_CARD, reader.getCheckCardProcess());
        assertTrue(events.processes.contains(CheckCardProcess.CheckCardProcess_SET_AMOUNT));

        BBDeviceController.enterPin("1234");
        idle();
        CardData card = (CardData) events.onlineData.get("cardData");
        assertEquals(CARDSCHEMERRESULTS.ICC_CARD, card.getCardSchemeResults());
        assertEquals("A0000000031010", card.getAppIdentifier());
        assertEquals("VISA CREDIT", card.getApplicationName());
        assertEquals("0267", SessionState.getPinBlock());
        // The chip data kept for the sale contains tag 9F02 with length 06 and value 000000025000,
        // which is the 250.00 set through saleAmount written as twelve digits.
        assertTrue(SessionState.responseCode.contains("9F0206000000025000"));
        assertEquals(WisePadTransactionState.WisePadTransactionState_ICC_Online_Process,
                reader.getWisePadTransactionState());

        Answer answer = new Answer();
        controller.processCardSaleOnline(user, token,
                "250.00", "0.00", "9876543210", "RCPT3002", "guest@example.com", "table 9", false, false, "",
                0.0, 0.0, "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CardSaleResponseData sale = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        // This chip sale reaches the gateway as method wm8 and sends the application id under
        // APPLICATIONIDENTIFIER.
        assertEquals("wm8", trx.method);
        assertEquals("0267", trx.cardLast4);
        assertEquals("A0000000031010", trx.request.get("APPLICATIONIDENTIFIER"));
        // the card approved the host's answer, then the sale was reported
        assertTrue(events.texts.contains(DisplayText.APPROVED));
        // After the host's answer is handed back to the card, the reader returns to Ready, and the
        // sale response carries TSI E800.
        assertEquals(WisePadTransactionState.WisePadTransactionState_Ready, reader.getWisePadTransactionState());
        assertEquals("E800", sale.getTSI());
    }

    @Test
    public void receiptIsPrintedOnTheReadersPrinter() {
        // Printing needs only a connection, so no check-card mode is given and no card is read.
        reader.initMswipeWisepadDeviceController(events, true, false, false, false, null);
        idle();
        assertTrue(reader.isDevicePresent());

        ArrayList<byte[]> receipt = new ArrayList<>();
        receipt.add(new byte[] {0x1B, 0x40, 'T', 'a', 'b', 'l', 'e', ' ', '4', 0x0A});
        receipt.add(new byte[] {0x1D, 0x56, 0x00});
        // The receipt goes to the reader as a list of raw byte arrays.
        reader.print(receipt);
        idle();

        // Success is reported first, then the end of the print data.
        assertEquals(Arrays.asList(PrintResult.PRINT_SUCCESS, PrintResult.PRINT_DATA_END), events.prints);
    }

    private static String tlv(String tag, String value) {
        // The length is the number of bytes in the hex value, written as two hex digits. For
        // example, "A0000000031010" has 14 characters, so 7 bytes, and tlv("4F", it) gives
        // "4F07A0000000031010". Values must have an even number of hex digits and at most 255
        // bytes to fit.
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static String hex(String text) {
        // Each character becomes two hex digits of its code, so "VISA CREDIT" gives 22 digits and
        // a tlv length of 0B; only characters below 256 fit in two digits.
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }
}
