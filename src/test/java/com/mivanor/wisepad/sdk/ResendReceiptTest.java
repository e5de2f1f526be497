/*
 * Checks that the receipt of a card sale can be sent again through processResendReceipt, either to
 * the sale's own contacts or to a mobile and e-mail given in the call. Each test makes a card sale
 * first and passes its invoice and RRN. It then inspects that sale's ledger entry to see where the
 * receipt went.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResendReceiptTest extends GatewayJob {

    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    @Test
    public void resendReceiptSendsTheSalesReceiptAgain() throws Exception {
        CardSaleResponseData sale = cardSale("INV-RESEND", "250.00", false);
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
        controller.processResendReceipt(user, token, "INV-RESEND", "", sale.getRRNO(), answer);
        ResendReceiptResponsedata result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        // The last gateway call must be method wm236, and the sale's stored request must gain a
        // receiptSentTo entry.
        assertEquals("wm236", gateway.lastCall().method);
        assertTrue(trx.request.containsKey("receiptSentTo"));
    }

    @Test
    public void resendReceiptToContactsSendsItToTheGivenMobileAndEmail() throws Exception {
        CardSaleResponseData sale = cardSale("INV-RESEND2", "250.00", false);
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
        controller.processResendReceipt(user, token, "INV-RESEND2", "", sale.getRRNO(), "9876543210",
                "guest@example.com", answer);
        ResendReceiptResponsedata result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        // The given mobile and e-mail are recorded in one value, joined by a single space.
        assertEquals("9876543210 guest@example.com", trx.request.get("receiptSentTo"));
    }
}
