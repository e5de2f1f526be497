package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResendReceiptTest extends GatewayJob {

    private String user;
    private String token;

    @Before
    public void logIn() throws Exception {
        LoginResponseData login = login("9000000001", "pass123");
        user = login.getReferenceId();
        token = login.getSessionTokeniser();
    }

    @Test
    public void resendReceiptSendsTheSalesReceiptAgain() throws Exception {
        CardSaleResponseData sale = cardSale("INV-RESEND");
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
        controller.processResendReceipt(user, token, "INV-RESEND", "", sale.getRRNO(), answer);
        ResendReceiptResponsedata result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        assertEquals("wm236", gateway.lastCall().method);
        assertTrue(trx.request.containsKey("receiptSentTo"));
    }

    @Test
    public void resendReceiptToContactsSendsItToTheGivenMobileAndEmail() throws Exception {
        CardSaleResponseData sale = cardSale("INV-RESEND2");
        Ledger.Trx trx = gateway.ledger().last();
        Answer answer = new Answer();
        controller.processResendReceipt(user, token, "INV-RESEND2", "", sale.getRRNO(), "9876543210",
                "guest@example.com", answer);
        ResendReceiptResponsedata result = await(answer);

        assertTrue(result.getResponseFailureReason(), result.getResponseStatus());
        assertEquals("9876543210 guest@example.com", trx.request.get("receiptSentTo"));
    }

    /** A swiped card sale of 250.00 with the card ending 0119, as the card reader leaves it. */
    private CardSaleResponseData cardSale(String invoice) throws Exception {
        SessionState.setCardSchemeResult(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_CARD);
        SessionState.invoiceNo = invoice;
        SessionState.cardNumber = "476173";
        SessionState.pinBlock = "0119";
        SessionState.aid = "ASHA RAO";
        SessionState.expiryDate = "2812";
        SessionState.cardData = "B476173XXXXXX0119";
        Answer answer = new Answer();
        controller.processCardSaleOnline(user, token, "250.00", "", "", "", "INR", "", false, false, "", 0, 0,
                "ASHA RAO", "", invoice, "", "", "", "", "", "", "", "", "", answer);
        CardSaleResponseData sale = await(answer);
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        nextRequest();
        return sale;
    }
}
