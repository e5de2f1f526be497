/*
 * Tests the mCard requests after a login. Sending an OTP for the card must reach the mobile
 * derived from it and leave an OTP pending, and verifying the last issued OTP must return a token
 * and use the OTP up. A sale must be approved and recorded as an mCard transaction, and a receipt
 * image uploaded for it must be kept with that sale on the gateway. The sendOtp and sale helpers
 * clear the throttle after their answer so another request can follow at once.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.McardOTPResponseData;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * mCard jobs. The controller's parameter names do not say what the requests put in them: the
 * OTP request takes the card number in the "invoiceNo" slot, the validation takes the OTP there,
 * and the receipt upload reads its slots as (custcode, amount, last digits, RRN, STAN, voucher).
 */
@RunWith(RobolectricTestRunner.class)
public class McardTest extends GatewayJob {

    private static final String CARD = "6071234512345678";
    private static final String MOBILE = "9512345678"; // 9 + the card's last nine digits

    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    private McardOTPResponseData sendOtp() throws Exception {
        Answer answer = new Answer();
        // user is passed twice: as the reference id and again in the slot after the card number.
        controller.sendMcardOTP(user, token, CARD, user, answer);
        McardOTPResponseData data = await(answer);
        nextRequest();
        return data;
    }

    private CardSaleResponseData sale(String amount) throws Exception {
        Answer answer = new Answer();
        // INV-77 is the merchant reference the gateway records. The card number is the ninth
        // argument, and an e-mail goes last before the listener.
        controller.processMCardSaleOnline(user, token, "INV-77", "REF-77", "", amount, "INR", "ASHA RAO", CARD,
                "", "", "", "", "", "", "", "", "", "", "", "asha@example.com", answer);
        CardSaleResponseData data = await(answer);
        nextRequest();
        return data;
    }

    @Test
    public void sendMcardOtpSendsTheOtpToTheCardsMobile() throws Exception {
        McardOTPResponseData data = sendOtp();

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertEquals(MOBILE, data.getmMobileNo());
        // The holder name the gateway gives for this card ends in the card's last four digits,
        // 5678.
        assertEquals("MCARD HOLDER 5678", data.getmCardHolderName());
        assertTrue(gateway.ledger().otpPending(MOBILE));
    }

    @Test
    public void verifyMcardOtpAcceptsTheIssuedOtp() throws Exception {
        sendOtp();
        Answer answer = new Answer();
        // lastOtp reads back the OTP the gateway issued during sendOtp, so the test does not
        // depend on its value.
        controller.verifyMcardOTP(user, token, gateway.ledger().lastOtp(), MOBILE, answer);
        McardOTPResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertFalse(data.getmToken().isEmpty());
        assertFalse("the OTP is used up", gateway.ledger().otpPending(MOBILE));
    }

    @Test
    public void processMcardSaleOnlineIsApprovedAndRecorded() throws Exception {
        CardSaleResponseData data = sale("250.00");

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        Ledger.Trx trx = gateway.ledger().last();
        assertEquals(Ledger.MCARD, trx.kind);
        assertEquals("INV-77", trx.merchantRef);
        // The three ids are joined into one string so that a mismatch in any of them shows all
        // three in the failure message.
        assertEquals(trx.authCode + "/" + trx.rrn + "/" + trx.voucherNo,
                data.getAuthCode() + "/" + data.getRRNO() + "/" + data.getVoucherNo());
        assertEquals("5678", data.getLast4Digits());
        // 9750.00 left after a 250.00 sale means the gateway's card started with 10000.00.
        assertEquals("9750.00", data.getmCardBalanceAmount());
    }

    @Test
    public void processMcardSaleReceiptKeepsTheImageWithTheSale() throws Exception {
        CardSaleResponseData sale = sale("99.00");
        // A blank 40 by 60 bitmap is enough. Only the presence of a stored signature is checked,
        // not its content.
        Bitmap receipt = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);

        Answer answer = new Answer();
        // DT0001 fills the custcode slot. The other slots come from the sale's answer so the
        // upload names that sale, which the voucher check confirms.
        controller.processMcardSaleReceipt(user, token, "DT0001", sale.getTrxAmount(), sale.getLast4Digits(),
                sale.getRRNO(), sale.getStandId(), sale.getVoucherNo(), receipt, answer);
        CardSaleReceiptResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertFalse(gateway.ledger().last().signature.isEmpty());
        assertEquals(sale.getVoucherNo(), gateway.ledger().last().voucherNo);
    }
}
