package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.TransactionResponseData;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card sales of a swiped (mag-stripe) card: the card reader's data is put into SessionState as the
 * reader would, and the sale's non-deferred reply reaches the listener without a reader broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSaleTest extends GatewayJob {

    @Before
    public void logIn() throws Exception {
        // Every sale below is sent as a logged-in user, so login runs before each test.
        loggedIn();
    }

    /** The card data the reader leaves for a swiped card ending 4321 (R SHARMA). */
    private static void swipeCard(String invoiceNo) {
        // Each test passes its own invoice number, along with the card's prefix and last four
        // digits that the masked label repeats.
        swipeMagCard(invoiceNo, "485498", "4321", "R SHARMA", "2912", "9A3F0C11D2E4B5A6");
        // The label joins the same prefix and last four digits with six masked digits in between.
        SessionState.appLabel = "485498XXXXXX4321";
    }

    @Test
    public void swipedSaleIsApproved() throws Exception {
        swipeCard("INV1001");
        Answer answer = new Answer();
        // The sale is 250.00 with 0.00 as the second amount, and the trailing empty strings and
        // zeros leave the optional fields unset.
        controller.processCardSaleOnline(user, token,
                "250.00", "0.00", "9876543210", "RCPT1001", "guest@example.com", "table 4", false, false, "",
                0.0, 0.0, "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CardSaleResponseData sale = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        assertEquals("250.00", trx.amount);
        // The response's auth code and RRN must be exactly those the gateway recorded for this
        // transaction.
        assertEquals(trx.authCode, sale.getAuthCode());
        assertEquals(trx.rrn, sale.getRRNO());
    }

    @Test
    public void preAuthIsRecordedAsAPreAuthorisation() throws Exception {
        swipeCard("INV1002");
        Answer answer = new Answer();
        controller.processPreauthSaleOnline(user, token,
                "1800.00", "0.00", "9876543210", "RCPT1002", "guest@example.com", "room 12", false, true, "",
                "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CardSaleResponseData sale = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        // A pre-authorisation is told apart from a plain sale by the ledger kind and by the
        // response's pre-auth flag.
        assertEquals(Ledger.PREAUTH, trx.kind);
        assertTrue(sale.getIsPreAuthSale());
        assertEquals("1800.00", trx.amount);
        assertEquals(trx.authCode, sale.getAuthCode());
        // a pre-authorisation sends no device or user fields
        assertFalse(trx.request.containsKey("ad"));
    }

    @Test
    public void saleWithCashChargesTheCashToo() throws Exception {
        swipeCard("INV1003");
        Answer answer = new Answer();
        controller.processSaleWithCashOnline(user, token,
                "500.00", "0.00", "9876543210", "RCPT1003", "guest@example.com", "table 7", false, false, "",
                "100.00", "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CardSaleResponseData sale = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        // The response total of 600.00 is the 500.00 sale plus the 100.00 cash, while the ledger
        // keeps the cash part as its own field.
        assertEquals("600.00", sale.getTrxAmount());
        assertEquals("100.00", trx.cashAmount);
        assertEquals(trx.rrn, sale.getRRNO());
    }

    @Test
    public void emiSaleSendsTheTenureAndBank() throws Exception {
        swipeCard("INV1004");
        Answer answer = new Answer();
        controller.processEMISaleOnline(user, token,
                "12000.00", "0.00", "9876543210", "RCPT1004", "guest@example.com", "banquet", false, false, "",
                "6", "HDFC", "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CardSaleResponseData sale = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        // Request fields are checked by their short wire keys: z carries the tenure 6 and ac
        // carries the bank.
        assertEquals("6", trx.request.get("z"));
        assertEquals("HDFC", trx.request.get("ac"));
        assertEquals(trx.authCode, sale.getAuthCode());
    }

    @Test
    public void signedReceiptIsKeptWithTheSale() throws Exception {
        swipeCard("INV1005");
        Answer saleAnswer = new Answer();
        controller.processCardSaleOnline(user, token,
                "320.00", "0.00", "9876543210", "RCPT1005", "guest@example.com", "table 2", false, false, "",
                0.0, 0.0, "", "", "", "", "", "", "", "", "", "", "", "", saleAnswer);
        CardSaleResponseData sale = await(saleAnswer);
        nextRequest();

        CardSaleReceiptView receipt = new CardSaleReceiptView(context);
        receipt.setCardSaleResponseData(sale, "INR");
        // The receipt carries a drawn signature before it is submitted, and that signature data is
        // compared with the ledger below.
        sign(receipt);
        Answer answer = new Answer();
        controller.processCardSaleReceipt(user, token, sale, receipt, answer);
        CardSaleReceiptResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        String signature = receipt.getCardSaleSignatureData();
        assertFalse(signature.isEmpty());
        // Using equals keeps the long signature strings out of the failure message, which
        // assertEquals would print.
        assertTrue("the gateway keeps the drawn signature", signature.equals(gateway.ledger().last().signature));
    }

    @Test
    public void zeroAmountSaleIsApproved() throws Exception {
        Answer answer = new Answer();
        // No card is swiped for a zero-amount sale, and the first argument, INV2001, is what the
        // ledger must record as the merchant reference.
        controller.processZeroAmountSale(user, token,
                "INV2001", "REF2001", "0.00", "INR", "AI", "Air India", "0982345678", "PNR123",
                "BOM", "AG01", "R SHARMA", "2025-01-10", "", "", "", "", answer);
        TransactionResponseData data = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertEquals("INV2001", trx.merchantRef);
        assertEquals(trx.authCode, data.getAuthCode());
        assertEquals(trx.rrn, data.getRRNo());
    }
}
