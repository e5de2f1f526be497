/*
 * Drives MainActivity under Robolectric, playing the Dart side through the Flutter engine's
 * DartExecutor: it listens on event channels and invokes methods on the payment method channel.
 * Each test gets a fresh host from startHost. listen turns every stream event into a string, so
 * assertions compare plain lists. playSale walks the activities the host starts (the handler, then
 * the sale screen, then the signature screen on approval) and hands each result back to the
 * activity that started it, innermost first. The tests cover reader connection events, payment
 * results, the Bluetooth permission request, amount formatting and unhandled methods.
 */
package com.belsavia.dine_touch_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.view.MSAARHandlerActivity;
import com.mivanor.wisepad.sdk.view.ReaderJob;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity;

import devices.gateway.Ledger;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The host's jobs, with the Dart side played on the engine's channels. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ReaderJob {

    /**
     * Channel names the host is expected to register; the tests reach the host only through these
     * strings.
     */
    private static final String DEVICE = "com.belsavia.dine_touch_pos/device";
    private static final String PAYMENT = "com.belsavia.dine_touch_pos/payment";
    private static final String PAYMENT_RESULT = "com.belsavia.dine_touch_pos/payment_result";

    private MainActivity main;
    private DartExecutor dart;

    @Before
    public void startHost() {
        // setup() takes the activity through create, start and resume, so the engine and its
        // channels exist before any test uses dart.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
    }

    @Test
    public void deviceStreamGetsTheReaderConnectionOneSecondAfterListening() {
        List<String> device = listen(DEVICE);

        // Nothing may arrive at 999 ms and both states must arrive after one more millisecond,
        // which pins the delay to exactly one second after listening.
        idleFor(999);
        assertTrue(device.isEmpty());
        idleFor(1);
        assertTrue(main.mIsMSWisepasConnectionServiceBound);
        assertEquals(List.of("WisePadConnection_CONNECTING", "WisePadConnection_CONNECTED"), device);
    }

    @Test
    public void approvedSaleArrivesOnThePaymentResultStream() throws Exception {
        List<String> results = listen(PAYMENT_RESULT);
        makeTransaction("480");
        playSale(null);

        Ledger.Trx trx = gateway.ledger().last();
        assertEquals("480.00", trx.amount);
        // Exactly one event: "success", the ledger's auth code, the RRN, the signature screen's
        // status message and "true", joined by spaces.
        assertEquals(List.of("success " + trx.authCode + " " + trx.rrn + " " + receiptMessage + " true"), results);
    }

    @Test
    public void declinedSaleArrivesOnThePaymentResultStreamAsAnError() throws Exception {
        List<String> results = listen(PAYMENT_RESULT);
        makeTransaction("75.5");
        playSale("Insufficient funds");

        // Arrives through listen's error callback as "error " + code + ": " + message, so the code
        // is "Insufficient funds" and the message is "failed Insufficient funds false".
        assertEquals(List.of("error Insufficient funds: failed Insufficient funds false"), results);
    }

    @Test
    public void leavingTheSaleWithoutAResultArrivesOnThePaymentResultStreamAsAFailure() throws Exception {
        List<String> results = listen(PAYMENT_RESULT);
        makeTransaction("480");
        // A cancelled result with no intent stands for leaving the sale; string concatenation
        // shows the null code as "null", giving "error null: failed null false".
        shadowOf(main).receiveResult(startedBy(main), Activity.RESULT_CANCELED, null);

        assertEquals(List.of("error null: failed null false"), results);
    }

    @Test
    public void saleAmountGoesToTheSaleScreenWithADecimalPointInAGermanLocale() throws Exception {
        Locale before = Locale.getDefault();
        // A German default locale formats decimals with a comma; the Amount extra must still read
        // "480.00". The finally block puts the old locale back so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            makeTransaction("480");
            assertEquals("480.00", startedBy(main).getStringExtra("Amount"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void grantingTheBluetoothPermissionWhenAskedConnectsTheReader() {
        Application app = RuntimeEnvironment.getApplication();
        // Denied first so the host has to ask; request code 2 is expected, and no connection
        // events may arrive while the request is pending.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        List<String> device = listen(DEVICE);
        idleFor(1000);
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(device.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric only records the permission request, so the test delivers the grant by
        // calling the callback itself.
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idleFor(1000);
        assertTrue(main.mIsMSWisepasConnectionServiceBound);
        assertEquals(List.of("WisePadConnection_CONNECTING", "WisePadConnection_CONNECTED"), device);
    }

    @Test
    public void cancellingTheDeviceStreamAfterListeningLeavesTheHostRunning() {
        listen(DEVICE);
        // Only checks that cancelling does not finish the activity.
        dart.cancel(DEVICE);

        assertFalse(main.isFinishing());
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        List<String> answers = new ArrayList<>();
        // An unknown method must be answered as not implemented and must not start any activity
        // for a result.
        dart.invokeMethod(PAYMENT, "refund", null, () -> answers.add("notImplemented"));

        assertEquals(List.of("notImplemented"), answers);
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());
    }

    // ---- the Dart side, the guest at the reader and the activity stack ----

    /** What the receipt upload answered (the signature screen's statusMessage). */
    private String receiptMessage;

    /**
     * Returns a list that keeps filling as events come in. Success events go through
     * String.valueOf, and error details are dropped.
     */
    private List<String> listen(String channel) {
        List<String> events = new ArrayList<>();
        dart.listen(channel, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(String.valueOf(event));
            }

            @Override
            public void error(String code, String message, Object details) {
                events.add("error " + code + ": " + message);
            }
        });
        return events;
    }

    /**
     * The reply handler throws if it is called, because the outcome is expected on the
     * payment_result stream, not as a reply to the method call.
     */
    private void makeTransaction(String amount) {
        Map<String, Object> args = new HashMap<>();
        args.put("username", "9000000001");
        args.put("password", "pass123");
        args.put("Amount", amount);
        args.put("Reciept", "T12-0041");
        args.put("Notes", "table 12");
        MethodChannel.Result unanswered = () -> {
            throw new AssertionError("makeTransaction is not answered on the method channel");
        };
        dart.invokeMethod(PAYMENT, "makeTransaction", args, unanswered);
    }

    /**
     * Runs the sale MainActivity started: the entry screen logs in, the sale screen reads the
     * swiped card (the gateway declines it with declineReason, when given) and, when approved, the
     * guest signs the receipt; each result goes back down.
     */
    private void playSale(String declineReason) throws Exception {
        Intent toHandler = startedBy(main);
        // The handler is started from the exact intent the host sent, so the extras the host put
        // in reach it.
        MSAARHandlerActivity handler = start(MSAARHandlerActivity.class, toHandler);
        Intent toSale = startedBy(handler);
        MSCardSaleActivity sale = start(MSCardSaleActivity.class, toSale);
        // Waits a second before the request and the swipe, as the device stream test does before
        // the reader is connected.
        idleFor(1000);
        nextRequest();
        if (declineReason != null) {
            // Set before the swipe so that this sale's gateway request is the one declined.
            gateway.failNext(declineReason);
        }
        BBDeviceController.swipeCard(TRACK1, TRACK2);
        runUntil(sale::isFinishing);
        // The sale's result goes to the handler with the intent that started it, as the activity
        // stack would do.
        returnResult(sale, handler, toSale);

        // Only an approved sale reaches the signature screen; a declined one returns straight to
        // the host.
        if (declineReason == null) {
            Intent toSignature = startedBy(handler);
            MSCardSaleSignatureActivity signature = start(MSCardSaleSignatureActivity.class, toSignature);
            sign(signature.findViewById(R.id.cardsalereceiptview_CSRV_receipt));
            signature.findViewById(R.id.creditsale_BTN_submitsignature).performClick();
            // The confirmation dialog shows up asynchronously after submit, so the test waits for
            // one that has the yes button.
            runUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.customdlg_sdk_BTN_yes) != null);
            Dialog answer = ShadowDialog.getLatestDialog();
            answer.findViewById(R.id.customdlg_sdk_BTN_yes).performClick();
            // Read before the result is returned; the approved result string on the stream must
            // include this message.
            receiptMessage = shadowOf(signature).getResultIntent().getStringExtra("statusMessage");
            returnResult(signature, handler, toSignature);
        }
        assertTrue(handler.isFinishing());
        // The handler's result reaches the host last, and that is what triggers the payment_result
        // event.
        returnResult(handler, main, toHandler);
    }
}
