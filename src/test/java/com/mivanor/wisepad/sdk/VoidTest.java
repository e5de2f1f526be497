package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

import devices.gateway.Ledger;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoidTest extends GatewayJob {

    private String user;
    private String token;

    @Before
    public void logIn() throws Exception {
        LoginResponseData login = login("9000000001", "pass123");
        user = login.getReferenceId();
        token = login.getSessionTokeniser();
    }

    @Test
    public void cardVoidVoidsTheSale() throws Exception {
        CardSaleResponseData sale = cardSale("INV-VOID", "250.00", false);
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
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
        assertEquals(Ledger.PREAUTH, trx.kind);
        assertEquals(Ledger.VOIDED, trx.status);
    }

    @Test
    public void otpVoidVoidsTheSaleWithTheOtpTheGatewaySent() throws Exception {
        CardSaleResponseData sale = cardSale("INV-OTPVOID", "120.00", false);
        Ledger.Trx trx = gateway.ledger().last();
        Answer sent = new Answer();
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
        assertFalse(gateway.ledger().otpPending("void:9000000001"));
    }

    @Test
    public void cashVoidVoidsTheCashSale() throws Exception {
        CashSaleResponseData sale = cashSale("75.50", "RCPT-77");
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
        controller.processCashVoidTransaction(user, token, sale.getInvoiceNo(), "RCPT-77", "", answer);
        VoidTransactionResponseData result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        assertEquals(sale.getInvoiceNo(), trx.invoiceNo);
        assertEquals(Ledger.VOIDED, trx.status);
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
