package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import devices.gateway.GatewayStandIn;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the payment SDK's job tests: the controller as an app gets it, talking to the gateway
 * stand-in on this machine; {@link #await} waits for the answer the listener receives.
 */
public abstract class GatewayJob {

    protected Context context;
    protected GatewayStandIn gateway;
    protected MSWisepadController controller;
    /** Reference id and session token of the merchant {@link #loggedIn} logged in. */
    protected String user;
    protected String token;

    @Before
    public void startGateway() throws Exception {
        context = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn();
        gateway.start();
        // The shared controller is fetched for the LABS environment before the SDK is pointed at
        // this machine's gateway, so the local address is set last.
        controller = MSWisepadController.getSharedMSWisepadController(context,
                MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.WIFI, null);
        gateway.pointSdkHere();
        // SessionState is static, so an earlier test's request can leave the throttle set; it is
        // cleared before each test.
        nextRequest();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Lets the next call through the controller's 2000 ms request throttle without waiting. */
    protected static void nextRequest() {
        SessionState.busy = false;
        // Timestamp 0 puts the last request far more than 2000 ms in the past.
        SessionState.timestamp = 0;
    }

    /** A listener that keeps the answer it is given (tests in other packages make their own too). */
    protected static final class Answer implements MSWisepadControllerResponseListener {
        /**
         * Volatile because the answer may be set on another thread than the one polling in await.
         */
        private volatile MSDataStore data;

        public Answer() {
        }

        @Override
        public void onReponseData(MSDataStore data) {
            this.data = data;
        }
    }

    /** Runs the main looper until the listener has an answer (or 20 s pass) and returns it. */
    @SuppressWarnings("unchecked")
    protected static <T extends MSDataStore> T await(Answer answer) throws InterruptedException {
        // The deadline is 20 s, after which await fails instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (answer.data == null && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, where the answer may be delivered; the
            // short sleep lets network threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            if (answer.data == null) {
                Thread.sleep(10);
            }
        }
        if (answer.data == null) {
            // Failing here keeps a missing answer from surfacing later as a NullPointerException.
            throw new AssertionError("no answer reached the listener");
        }
        // Unchecked: a wrong T shows up as a ClassCastException where the caller assigns the
        // result.
        return (T) answer.data;
    }

    /** Logs the merchant in and returns the answer; its reference id and token open later calls. */
    protected LoginResponseData login(String user, String password) throws InterruptedException {
        Answer answer = new Answer();
        controller.authenticateMerchant(user, password, answer);
        LoginResponseData data = await(answer);
        nextRequest();
        return data;
    }

    /** Logs the test merchant in; {@link #user} and {@link #token} then open the later calls. */
    protected LoginResponseData loggedIn() throws InterruptedException {
        LoginResponseData login = login("9000000001", "pass123");
        user = login.getReferenceId();
        token = login.getSessionTokeniser();
        return login;
    }

    /**
     * Puts a swiped mag-stripe card into SessionState as the card reader leaves it (the SDK reads
     * the fields under other names): the card's first six and last four digits, the holder's
     * name, the expiry (yymm) and the track data, for the sale invoiceNo.
     */
    protected static void swipeMagCard(String invoiceNo, String firstSix, String lastFour, String holder,
                                       String expiry, String track) {
        SessionState.setCardSchemeResult(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_CARD);
        SessionState.invoiceNo = invoiceNo;
        SessionState.cardNumber = firstSix;
        SessionState.pinBlock = lastFour;
        SessionState.aid = holder;
        SessionState.expiryDate = expiry;
        SessionState.cardData = track;
    }

    /** Swipes the card ending 0119 (ASHA RAO) for the sale invoiceNo. */
    protected static void swipeMagCard(String invoiceNo) {
        // Expiry is yymm, so "2812" is month 12 of year 28.
        swipeMagCard(invoiceNo, "476173", "0119", "ASHA RAO", "2812", "B476173XXXXXX0119");
    }

    /**
     * An approved swiped card sale (or pre-authorisation) of amount with the card ending 0119;
     * the next request may follow at once.
     */
    protected CardSaleResponseData cardSale(String invoice, String amount, boolean preAuth) throws Exception {
        swipeMagCard(invoice);
        Answer answer = new Answer();
        if (preAuth) {
            controller.processPreauthSaleOnline(user, token, amount, "", "", "", "INR", "", false, false, "",
                    "ASHA RAO", "", invoice, "", "", "", "", "", "", "", "", "", answer);
        } else {
            // The preAuth and plain sale calls take different argument lists: only the sale has
            // the two numeric fields, given here as 0.
            controller.processCardSaleOnline(user, token, amount, "", "", "", "INR", "", false, false, "", 0, 0,
                    "ASHA RAO", "", invoice, "", "", "", "", "", "", "", "", "", answer);
        }
        CardSaleResponseData sale = await(answer);
        // Asserting inside the helper stops a test at the failed setup rather than at a later,
        // unrelated check.
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        nextRequest();
        return sale;
    }

    /**
     * An approved cash sale with the values of the cash sale screen (amount, receipt number, mobile,
     * email, notes); the next request may follow at once.
     */
    protected CashSaleResponseData cashSale(String amount, String receiptNo) throws Exception {
        Answer answer = new Answer();
        controller.processCashSaleOnline(user, token, amount, receiptNo, "9876543210", "guest@example.com", "table 4",
                "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CashSaleResponseData sale = await(answer);
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        nextRequest();
        return sale;
    }

    /** Today as the void screen writes the sale's date ("yyyy-M-d"). */
    protected static String today() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH starts at 0, hence the +1; there is no zero padding, so 5 January 2025
        // gives "2025-1-5".
        return now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
    }

    /** Draws a stroke on the signature pad (below the summary lines) with a finger's touch events. */
    protected static void sign(View pad) {
        long down = SystemClock.uptimeMillis();
        // All four events share one down time and step 20 ms apart; y stays between 420 and 470,
        // below the summary lines.
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60f, 420f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 120f, 460f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 180f, 430f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 220f, 470f, 0));
    }
}
