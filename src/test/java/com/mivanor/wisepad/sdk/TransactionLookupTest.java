package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

import devices.gateway.Ledger;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionLookupTest extends GatewayJob {

    private String user;
    private String token;

    @Before
    public void logIn() throws Exception {
        LoginResponseData login = login("9000000001", "pass123");
        user = login.getReferenceId();
        token = login.getSessionTokeniser();
    }

    @Test
    public void lastTransactionIsTheCardSaleJustMade() throws Exception {
        cardSale("INV-LAST", "250.00", false);
        Answer answer = new Answer();
        controller.getLastTransactionDetails(user, token, answer);
        LastTransactionResponseData last = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(last.getResponseFailureReason(), last.getResponseStatus());
        assertEquals("250.00", last.getTrxAmount());
        assertEquals("0119", last.getCardLastFourDigits());
        assertEquals(trx.rrn, last.getRRNo());
    }

    @Test
    public void cardSaleDetailsFindTheSaleByDateAmountAndCard() throws Exception {
        cardSale("INV-DETAIL", "310.00", false);
        Answer answer = new Answer();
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
        assertFalse(emi.getEmiTxtArrayListData().isEmpty());
        assertEquals("3", emi.getEmiTxtArrayListData().get(0).emiTenure);
        assertEquals("HDFC", emi.getEmiTxtArrayListData().get(0).emiBankCode);
    }

    @Test
    public void preauthDetailsFindThePreAuthorisationByInvoice() throws Exception {
        cardSale("INV-PREAUTH", "480.00", true);
        Answer answer = new Answer();
        controller.getPreauthSaleTrxDetails(user, token, "INV-PREAUTH", "", "", answer);
        PreauthTransactionDetailsResponsedata details = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(details.getResponseFailureReason(), details.getResponseStatus());
        assertEquals(Ledger.PREAUTH, trx.kind);
        assertEquals("480.00", details.getTrxAmount());
        assertEquals(trx.authCode, details.getAuthNo());
    }

    @Test
    public void cashSaleDetailsFindTheSaleByItsInvoice() throws Exception {
        CashSaleResponseData sale = cashSale("75.50", "RCPT-77");
        Answer answer = new Answer();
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
        assertEquals("INV-STATUS", status.getInvoiceNO());
        assertEquals("99.00", status.getAmount());
        assertEquals(trx.rrn, status.getRRNO());
    }

    @Test
    public void cardSchemeNamesTheCardsNetworkAndType() throws Exception {
        Answer answer = new Answer();
        controller.getCardScheme(user, token, "5200000000001096", answer);
        CardTypeResponseData type = await(answer);

        assertTrue(type.getResponseFailureReason(), type.getResponseStatus());
        assertEquals("MASTERCARD", type.getCardScheme());
        assertEquals("CREDIT", type.getCardType());
    }

    /** A swiped card sale (or pre-authorisation) of the card ending 0119, as the card reader leaves it. */
    private CardSaleResponseData cardSale(String invoice, String amount, boolean preAuth) throws Exception {
        SessionState.setCardSchemeResult(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_CARD);
        SessionState.invoiceNo = invoice;
        SessionState.cardNumber = "476173";
        SessionState.pinBlock = "0119";
        SessionState.aid = "ASHA RAO";
        SessionState.expiryDate = "2812";
        SessionState.cardData = "B476173XXXXXX0119";
        Answer answer = new Answer();
        if (preAuth) {
            controller.processPreauthSaleOnline(user, token, amount, "", "", "", "INR", "", false, false, "",
                    "ASHA RAO", "", invoice, "", "", "", "", "", "", "", "", "", answer);
        } else {
            controller.processCardSaleOnline(user, token, amount, "", "", "", "INR", "", false, false, "", 0, 0,
                    "ASHA RAO", "", invoice, "", "", "", "", "", "", "", "", "", answer);
        }
        CardSaleResponseData sale = await(answer);
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        nextRequest();
        return sale;
    }

    private CashSaleResponseData cashSale(String amount, String receiptNo) throws Exception {
        Answer answer = new Answer();
        controller.processCashSaleOnline(user, token, amount, receiptNo, "9876543210", "guest@example.com", "table 4",
                "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CashSaleResponseData sale = await(answer);
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        nextRequest();
        return sale;
    }

    /** Today as the void screen writes the sale's date ("yyyy-M-d"). */
    private static String today() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
    }
}
