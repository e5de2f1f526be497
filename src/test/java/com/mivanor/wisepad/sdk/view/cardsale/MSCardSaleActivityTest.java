/*
 * Runs MSCardSaleActivity for a 480.00 sale and feeds it card data through the static
 * BBDeviceController methods, reading outcomes from the activity's result or views and from the
 * gateway ledger. openSale builds the intent, creates the screen, lets its delayed steps run for
 * 1000 ms and calls nextRequest. Each test then inserts or swipes a card and runs the main looper
 * until the screen finishes or shows its state. Chip card data is written as concatenated TLV hex
 * built by tlv(). The three tests cover the TVR and TSI returned after a chip sale, an application
 * picked from a dialog, and an EMI sale refusing a card.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.view.ReaderJob;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The card sale screen with the reader connected and the merchant logged in. */
@RunWith(RobolectricTestRunner.class)
public class MSCardSaleActivityTest extends ReaderJob {

    @Before
    public void logIn() throws Exception {
        loggedIn();
        // Card state lives in static calls on BBDeviceController, so a card left by an earlier
        // test is removed first.
        BBDeviceController.removeCard();
    }

    @Test
    public void chipCardSaleIsFinishedOnTheCardAndReturnsItsTvrAndTsi() throws Exception {
        MSCardSaleActivity sale = openSale(new Intent());
        // One chip application given as EMV tags: 4F AID, 50 label, 5A PAN, 5F20 cardholder name,
        // 5F24 expiry, 57 track 2 equivalent, 5F30 service code, 9F26 application cryptogram.
        BBDeviceController.insertCard(false, tlv("4F", "A0000000031010") + tlv("50", "5649534120435245444954")
                + tlv("5A", "4761739001010119") + tlv("5F20", "52414F2F41534841") + tlv("5F24", "281231")
                + tlv("57", "4761739001010119D28122010000012300") + tlv("5F30", "0201")
                + tlv("9F26", "1122334455667788"));
        runUntil(sale::isFinishing);

        Intent result = shadowOf(sale).getResultIntent();
        Ledger.Trx trx = gateway.ledger().last();
        assertEquals(Activity.RESULT_OK, shadowOf(sale).getResultCode());
        // The amount from openSale reaches the gateway unchanged.
        assertEquals("480.00", trx.amount);
        assertEquals(trx.authCode, result.getStringExtra("AuthCode"));
        assertEquals(trx.rrn, result.getStringExtra("RRNo"));
        // the card's final TVR and TSI, after the reader finished the chip transaction
        assertEquals("0000000000", result.getStringExtra("TVR"));
        assertEquals("E800", result.getStringExtra("TSI"));
    }

    @Test
    public void applicationTheGuestPicksOnTheCardIsTheOneTheSaleUses() throws Exception {
        MSCardSaleActivity sale = openSale(new Intent());
        String card = tlv("5A", "4761739001010119") + tlv("5F20", "52414F2F41534841") + tlv("5F24", "281231")
                + tlv("57", "4761739001010119D28122010000012300") + tlv("5F30", "0201")
                + tlv("9F26", "1122334455667788");
        // Two application records share the same card tags and differ only in AID and label, and
        // the test waits for the selection dialog they bring up.
        BBDeviceController.insertCard(false,
                tlv("4F", "A0000000031010") + tlv("50", "5649534120435245444954") + card,
                tlv("4F", "A0000000032010") + tlv("50", "56495341204445424954") + card);
        // Both the dialog and its list must exist, so a dialog without the application list does
        // not end the wait.
        runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.application_customdlg_LST_applications) != null);

        // one tap on the second row (VISA DEBIT), then done
        Dialog apps = ShadowDialog.getLatestDialog();
        ListView list = apps.findViewById(R.id.application_customdlg_LST_applications);
        // Position 1 is the second row, counted from zero.
        list.performItemClick(null, 1, 1);
        apps.findViewById(R.id.application_customdlg_RLT_yes).performClick();
        runUntil(sale::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(sale).getResultCode());
        // The gateway request carries the second record's AID, not the first one's.
        assertEquals("A0000000032010", gateway.ledger().last().request.get("APPLICATIONIDENTIFIER"));
    }

    @Test
    public void emiSaleRefusesACardOtherThanTheOneThePlanWasChosenFor() throws Exception {
        // The plan is for cards starting 524242, while the swiped TRACK2 card starts 476173, so
        // the first six digits do not match.
        Intent emi = new Intent().putExtra("isEmiSale", true).putExtra("cardFirstSixDigit", "524242")
                .putExtra("emiperiod", "6").putExtra("emibankcode", "HDFC");
        MSCardSaleActivity sale = openSale(emi);
        // Recorded so the test can show that the swipe sent no request.
        int calls = gateway.received().size();
        BBDeviceController.swipeCard(TRACK1, TRACK2);
        // A fixed wait rather than runUntil, because success here means the screen never finishes.
        idleFor(100);

        assertFalse(sale.isFinishing());
        assertEquals(calls, gateway.received().size());
        assertEquals("invalid card", ((TextView) sale.findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg)).getText().toString());
        // The swipe button is enabled again, so another card can be tried.
        assertTrue(sale.findViewById(R.id.creditsale_swiperview_BTN_swipe).isEnabled());
    }

    /** Opens the sale of 480.00 as the entry screen does; the reader is bound, connected and waits. */
    private MSCardSaleActivity openSale(Intent extras) {
        // The caller's extras are added first, so the fixed amount, receipt and other keys set
        // after them override any extras with the same name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MSCardSaleActivity.class)
                .putExtras(extras)
                .putExtra("amount", "480.00").putExtra("mobileNumber", "0900000000")
                .putExtra("reciept", "T12-0041").putExtra("notes", "table 12").putExtra("title", "card sale");
        MSCardSaleActivity sale = start(MSCardSaleActivity.class, intent);
        idleFor(1000);
        nextRequest();
        return sale;
    }

    private static String tlv(String tag, String value) {
        // The length is the value's byte count (hex characters / 2) as two uppercase hex digits:
        // tlv("9F26", "1122334455667788") gives "9F26" + "08" + the value.
        return tag + String.format("%02X", value.length() / 2) + value;
    }
}
