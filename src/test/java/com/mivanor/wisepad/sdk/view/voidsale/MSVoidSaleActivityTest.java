/*
 * Records a card sale in the gateway ledger, then runs the two void screens in order. The lookup
 * gets the sale's amount and last four digits and must finish with RESULT_OK. Its result extras
 * then open the details screen, whose next button voids the sale. The checks tie the returned rrNo
 * to the ledger entry and expect that entry's status to become VOIDED.
 */
package com.mivanor.wisepad.sdk.view.voidsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.LoginSessionManager;
import com.mivanor.wisepad.sdk.view.ReaderJob;

import devices.gateway.Ledger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The void screens: the lookup finds today's sale, the details screen voids it. */
@RunWith(RobolectricTestRunner.class)
public class MSVoidSaleActivityTest extends ReaderJob {

    @Test
    public void saleFoundByTheLookupIsVoidedFromItsDetailsScreen() throws Exception {
        new LoginSessionManager(context).saveLoginSession(loggedIn());
        cardSale("T9-0031", "250.00", false);
        // The same Trx object is read again after the void without being fetched anew, so the
        // final check expects this entry itself to be updated.
        Ledger.Trx trx = gateway.ledger().last();

        MSVoidSaleActivity lookup = start(MSVoidSaleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MSVoidSaleActivity.class)
                        .putExtra("amount", "250.00").putExtra("last4digits", "0119"));
        runUntil(lookup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(lookup).getResultCode());
        nextRequest();

        MSVoidSaleTxtDetailsActivity details = start(MSVoidSaleTxtDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MSVoidSaleTxtDetailsActivity.class)
                        .putExtras(shadowOf(lookup).getResultIntent()));
        details.findViewById(R.id.voidsaletxtdetails_BTN_next).performClick();
        runUntil(details::isFinishing);

        Intent result = shadowOf(details).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(result.getBooleanExtra("status", false));
        assertEquals(trx.rrn, result.getStringExtra("rrNo"));
        // VOIDED on the original entry shows the void reached the gateway, not just the screen's
        // result.
        assertEquals(Ledger.VOIDED, trx.status);
    }
}
