/*
 * Voids card, pre-auth, OTP-confirmed and cash sales through the controller and checks that each
 * sale's ledger entry ends with status VOIDED. Each test first makes the sale and keeps the ledger
 * entry it created. It then passes the sale's STAN and voucher number, or for cash its invoice and
 * reference, to the void call. The same entry object is checked after the void, so the void must
 * change that entry in place.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoidTest extends GatewayJob {

    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    @Test
    public void cardVoidVoidsTheSale() throws Exception {
        CardSaleResponseData sale = cardSale("INV-VOID", "250.00", false);
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
        // The card sale is identified by its date, amount and last four digits, together with its
        // STAN and voucher number.
        controller.processVoidTransaction(user, token, today(), "250.00", "0119", sale.getStandId(), sale.getVoucherNo(),
                "INR", answer);
        VoidTransactionResponseData result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        assertEquals(Ledger.CARD, trx.kind);
        assertEquals(Ledger.VOIDED, trx.status);
    }

    @Test
    public void preauthVoidVoidsThePreAuthorisation() throws Exception {
        CardSaleResponseData sale = cardSale("INV-PAVOID", "480.00", true);
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
        controller.processPreauthVoidTransaction(user, token, today(), "480.00", "0119", sale.getStandId(),
                sale.getVoucherNo(), "INR", answer);
        VoidTransactionResponseData result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        // The kind check confirms that the voided entry is the pre-authorisation, not a sale.
        assertEquals(Ledger.PREAUTH, trx.kind);
        assertEquals(Ledger.VOIDED, trx.status);
    }

    @Test
    public void otpVoidVoidsTheSaleWithTheOtpTheGatewaySent() throws Exception {
        CardSaleResponseData sale = cardSale("INV-OTPVOID", "120.00", false);
        Ledger.Trx trx = gateway.ledger().last();
        Answer sent = new Answer();
        // The OTP is requested first and its answer awaited, and nextRequest() is called before
        // the second controller call. The void then passes the OTP the ledger issued last.
        controller.initiateVoidTransactionWithOTP(user, token, sent);
        OTPResponseData otp = await(sent);
        assertTrue(otp.getResponseFailureReason(), otp.getResponseStatus());
        nextRequest();

        Answer answer = new Answer();
        controller.processVoidTransactionWithOTP(user, token, today(), "120.00", "0119", sale.getStandId(),
                sale.getVoucherNo(), "INR", gateway.ledger().lastOtp(), answer);
        VoidTransactionResponseData result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        assertEquals(Ledger.VOIDED, trx.status);
        // Once used, the OTP no longer counts as pending in the ledger under this key.
        assertFalse(gateway.ledger().otpPending("void:9000000001"));
    }

    @Test
    public void cashVoidVoidsTheCashSale() throws Exception {
        CashSaleResponseData sale = cashSale("75.50", "RCPT-77");
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
        // A cash void is keyed by the sale's invoice and its reference RCPT-77, with no card
        // details.
        controller.processCashVoidTransaction(user, token, sale.getInvoiceNo(), "RCPT-77", "", answer);
        VoidTransactionResponseData result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        assertEquals(sale.getInvoiceNo(), trx.invoiceNo);
        assertEquals(Ledger.VOIDED, trx.status);
    }
}
