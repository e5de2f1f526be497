/*
 * Starts MSAARHandlerActivity with the extras a host app sends and follows the activities it
 * starts for a result. The first test shows that a wrong password ends the entry with
 * RESULT_CANCELED, status false and a message, and starts no activity. The second builds the sale
 * screen from the handler's intent, swipes a card, and passes the sale's result back to the
 * handler. It then cancels the signature screen and expects the approved sale's auth code and RRN
 * in the handler's RESULT_OK result.
 */
package com.mivanor.wisepad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleActivity;

import devices.gateway.Ledger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's card-sale entry screen, started with the extras the host sends. */
@RunWith(RobolectricTestRunner.class)
public class MSAARHandlerActivityTest extends ReaderJob {

    @Test
    public void wrongPasswordEndsTheEntryWithoutASale() throws Exception {
        // Logs in with the same username as entry() and pass123, so the entry below differs only
        // in its password.
        login("9000000001", "pass123");
        MSAARHandlerActivity handler = start(MSAARHandlerActivity.class, entry("wrong-password"));
        // The failure arrives after gateway work on the main looper, so the test loops until the
        // handler finishes.
        runUntil(handler::isFinishing);

        Intent result = shadowOf(handler).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(handler).getResultCode());
        assertFalse(result.getBooleanExtra("status", true));
        assertEquals("Invalid user name or password", result.getStringExtra("statusMessage"));
        // Null means nothing was started for a result, so no sale screen was opened.
        assertNull(shadowOf(handler).getNextStartedActivityForResult());
    }

    @Test
    public void approvedSaleIsReturnedWhenTheSignatureScreenGivesNothingBack() throws Exception {
        MSAARHandlerActivity handler = start(MSAARHandlerActivity.class, entry("pass123"));
        Intent toSale = startedBy(handler);
        // The isPrinterSupported extra sent as true has been stored by the time the sale screen is
        // requested.
        assertTrue(PreferenceStore.isPrinterSupport());
        // Robolectric does not launch started activities, so the test builds the sale screen
        // itself from the captured intent.
        MSCardSaleActivity sale = start(MSCardSaleActivity.class, toSale);
        idleFor(1000);
        nextRequest();
        BBDeviceController.swipeCard(TRACK1, TRACK2);
        runUntil(sale::isFinishing);
        // Hands the sale's code and data back the way Android would, which leads the handler to
        // open the signature screen.
        returnResult(sale, handler, toSale);

        Intent toSignature = startedBy(handler);
        assertEquals("com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity", toSignature.getComponent().getClassName());
        // Cancelled with no data: the handler must still return the approved sale.
        shadowOf(handler).receiveResult(toSignature, Activity.RESULT_CANCELED, null);

        // The last ledger entry is the sale just approved, whose auth code and RRN the result must
        // carry.
        Ledger.Trx trx = gateway.ledger().last();
        Intent result = shadowOf(handler).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(handler).getResultCode());
        assertTrue(result.getBooleanExtra("status", false));
        assertEquals(trx.authCode, result.getStringExtra("AuthCode"));
        assertEquals(trx.rrn, result.getStringExtra("RRNo"));
    }

    /** The host's extras (MainActivity.processCardSale) for a sale of 250.00. */
    private static Intent entry(String password) {
        return new Intent(RuntimeEnvironment.getApplication(), MSAARHandlerActivity.class)
                .setType("mswipe.wisepad.sdk.CardSaleAction")
                .putExtra("username", "9000000001").putExtra("password", password).putExtra("production", false)
                .putExtra("Amount", "250.00").putExtra("Reciept", "T4-0007").putExtra("Notes", "table 4")
                .putExtra("MobileNumber", "0900000000").putExtra("networkSourceType", "wifi")
                .putExtra("orientation", "auto").putExtra("isSignatureRequired", true)
                .putExtra("isPrinterSupported", true).putExtra("isPrintSignatureOnReceipt", false)
                .putExtra("isWisepadUSBMode", false);
    }
}
