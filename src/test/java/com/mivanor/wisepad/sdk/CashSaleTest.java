package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashSaleTest extends GatewayJob {

    private LoginResponseData merchant;

    @Before
    public void logIn() throws Exception {
        merchant = login("9000000001", "pass123");
    }

    /** A cash sale with the values of the cash sale screen (amount, receipt, mobile, email, notes). */
    private CashSaleResponseData cashSale(String amount, String receiptNo) throws Exception {
        Answer answer = new Answer();
        controller.processCashSaleOnline(merchant.getReferenceId(), merchant.getSessionTokeniser(),
                amount, receiptNo, "9876543210", "guest@example.com", "table 4",
                "", "", "", "", "", "", "", "", "", "", "", "", answer);
        return await(answer);
    }

    @Test
    public void cashSaleIsRecorded() throws Exception {
        CashSaleResponseData sale = cashSale("150.00", "RCPT3001");

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        assertEquals(Ledger.CASH, trx.kind);
        assertEquals("150.00", trx.amount);
        assertEquals(trx.invoiceNo, sale.getInvoiceNo());
        assertEquals(trx.voucherNo, sale.getVoucherNo());
    }

    @Test
    public void bankSaleIsRecordedWithTheCheque() throws Exception {
        Answer answer = new Answer();
        controller.processBankSaleOnline(merchant.getReferenceId(), merchant.getSessionTokeniser(),
                "1200.00", "RCPT3002", "9876543210", "guest@example.com", "banquet", "10/01/2025", "000123",
                "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CashSaleResponseData sale = await(answer);

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        assertEquals(Ledger.CHEQUE, trx.kind);
        assertEquals("000123", trx.chequeNo);
        assertEquals(trx.invoiceNo, sale.getInvoiceNo());
    }

    @Test
    public void signedCashReceiptIsKeptWithTheSale() throws Exception {
        CashSaleResponseData sale = cashSale("80.00", "RCPT3003");
        nextRequest();

        CashSaleReceiptView receipt = new CashSaleReceiptView(context);
        receipt.setCashSaleResponseData(sale, "INR");
        sign(receipt);
        Answer answer = new Answer();
        controller.processCashSaleReceipt(merchant.getReferenceId(), merchant.getSessionTokeniser(), sale, receipt, answer);
        CashSaleReceiptResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        String signature = receipt.getCashSaleSignatureData();
        assertFalse(signature.isEmpty());
        assertTrue("the gateway keeps the drawn signature", signature.equals(gateway.ledger().last().signature));
    }

    /** Draws a stroke on the signature pad (below the summary lines) with a finger's touch events. */
    private static void sign(View pad) {
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60f, 420f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 120f, 460f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 180f, 430f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 220f, 470f, 0));
    }
}
