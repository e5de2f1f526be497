/*
 * Checks the lookup calls of the controller against sales just made through GatewayJob's cardSale
 * and cashSale helpers. Each answer is compared with the entry the gateway's ledger holds for that
 * sale. The card sales use a card ending 0119, so lookups keyed on the last four digits pass
 * "0119". The EMI plan and card scheme lookups make no sale first and are called with only the
 * values passed in.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionLookupTest extends GatewayJob {

    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    @Test
    public void lastTransactionIsTheCardSaleJustMade() throws Exception {
        // The third argument false makes an ordinary sale; true, as in the pre-auth test, records
        // it with kind PREAUTH.
        cardSale("INV-LAST", "250.00", false);
        Answer answer = new Answer();
        controller.getLastTransactionDetails(user, token, answer);
        LastTransactionResponseData last = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(last.getResponseFailureReason(), last.getResponseStatus());
        // The amount comes back as the same two-decimal string that was sent with the sale.
        assertEquals("250.00", last.getTrxAmount());
        assertEquals("0119", last.getCardLastFourDigits());
        assertEquals(trx.rrn, last.getRRNo());
    }

    @Test
    public void cardSaleDetailsFindTheSaleByDateAmountAndCard() throws Exception {
        cardSale("INV-DETAIL", "310.00", false);
        Answer answer = new Answer();
        // today() supplies the sale date, so the date, amount and last four digits are the search
        // keys passed here.
        controller.getCardSaleTrxDetails(user, token, today(), "310.00", "0119", answer);
        TransactionDetailsResponseData details = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(details.getResponseFailureReason(), details.getResponseStatus());
        assertEquals(trx.stan, details.getStanNo());
        assertEquals(trx.voucherNo, details.getVoucherNo());
        assertEquals(trx.authCode, details.getAuthNo());
    }

    @Test
    public void emiDetailsListTheIssuersPlansForTheCard() throws Exception {
        Answer answer = new Answer();
        controller.getEMISaleTrxDetails(user, token, "485498", "12000.00", answer);
        EMITransactionDetailsResponseData emi = await(answer);

        assertTrue(emi.getResponseFailureReason(), emi.getResponseStatus());
        // The list is checked as non-empty before its first element is read; the first plan is
        // expected to have tenure 3 and bank code HDFC.
        assertFalse(emi.getEmiTxtArrayListData().isEmpty());
        assertEquals("3", emi.getEmiTxtArrayListData().get(0).emiTenure);
        assertEquals("HDFC", emi.getEmiTxtArrayListData().get(0).emiBankCode);
    }

    @Test
    public void preauthDetailsFindThePreAuthorisationByInvoice() throws Exception {
        cardSale("INV-PREAUTH", "480.00", true);
        Answer answer = new Answer();
        // Only the invoice is given; the two other keys are left blank.
        controller.getPreauthSaleTrxDetails(user, token, "INV-PREAUTH", "", "", answer);
        PreauthTransactionDetailsResponsedata details = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(details.getResponseFailureReason(), details.getResponseStatus());
        // The kind is checked on the ledger entry to show that the helper made a pre-authorisation
        // and not a plain sale.
        assertEquals(Ledger.PREAUTH, trx.kind);
        assertEquals("480.00", details.getTrxAmount());
        assertEquals(trx.authCode, details.getAuthNo());
    }

    @Test
    public void cashSaleDetailsFindTheSaleByItsInvoice() throws Exception {
        CashSaleResponseData sale = cashSale("75.50", "RCPT-77");
        Answer answer = new Answer();
        // The key is the invoice number the cash sale returned; the reference RCPT-77 given at the
        // sale comes back through getReferenceNo.
        controller.getCashSaleTrxDetails(user, token, sale.getInvoiceNo(), "", "", answer);
        CashSaleTrxDetailsResponseData details = await(answer);

        assertTrue(details.getResponseFailureReason(), details.getResponseStatus());
        assertEquals("75.50", details.getTrxAmount());
        assertEquals("RCPT-77", details.getReferenceNo());
        assertEquals(sale.getVoucherNo(), details.getVoucherNo());
    }

    @Test
    public void invoiceStatusReportsTheApprovedCardSale() throws Exception {
        cardSale("INV-STATUS", "99.00", false);
        Answer answer = new Answer();
        controller.verifyTransactionStatus(user, token, "INV-STATUS", "", answer);
        InvoiceTransactionDetailsResponseData status = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(status.getResponseFailureReason(), status.getResponseStatus());
        // The status is looked up by the invoice given at the sale and must carry that sale's RRN
        // from the ledger.
        assertEquals("INV-STATUS", status.getInvoiceNO());
        assertEquals("99.00", status.getAmount());
        assertEquals(trx.rrn, status.getRRNO());
    }

    @Test
    public void cardSchemeNamesTheCardsNetworkAndType() throws Exception {
        Answer answer = new Answer();
        // No sale is made here; the scheme and type are reported for the sixteen-digit number
        // passed in.
        controller.getCardScheme(user, token, "5200000000001096", answer);
        CardTypeResponseData type = await(answer);

        assertTrue(type.getResponseFailureReason(), type.getResponseStatus());
        assertEquals("MASTERCARD", type.getCardScheme());
        assertEquals("CREDIT", type.getCardType());
    }
}
