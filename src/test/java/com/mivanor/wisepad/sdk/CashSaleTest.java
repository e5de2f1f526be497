package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashSaleTest extends GatewayJob {

    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    @Test
    public void cashSaleIsRecorded() throws Exception {
        // The helper runs the cash sale and hands back its response, so it can be checked directly
        // against the ledger.
        CashSaleResponseData sale = cashSale("150.00", "RCPT3001");

        Ledger.Trx trx = gateway.ledger().last();
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        assertEquals(Ledger.CASH, trx.kind);
        assertEquals("150.00", trx.amount);
        // The invoice and voucher numbers in the response must be those the ledger recorded.
        assertEquals(trx.invoiceNo, sale.getInvoiceNo());
        assertEquals(trx.voucherNo, sale.getVoucherNo());
    }

    @Test
    public void bankSaleIsRecordedWithTheCheque() throws Exception {
        Answer answer = new Answer();
        // The date and 000123 follow the notes, and the ledger must file the sale as a cheque with
        // 000123 as its cheque number.
        controller.processBankSaleOnline(user, token,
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
        // The receipt needs a drawn signature before it is submitted, and that signature is
        // compared with the gateway's copy below.
        sign(receipt);
        Answer answer = new Answer();
        controller.processCashSaleReceipt(user, token, sale, receipt, answer);
        CashSaleReceiptResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        String signature = receipt.getCashSaleSignatureData();
        assertFalse(signature.isEmpty());
        // The signature drawn on the view must reach the gateway unchanged, and equals keeps both
        // long strings out of the failure message.
        assertTrue("the gateway keeps the drawn signature", signature.equals(gateway.ledger().last().signature));
    }
}
