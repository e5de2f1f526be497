/*
 * Drives the SDK's history and summary requests against sales the tests first make through the
 * same controller: card sales of 250.00 and 150.00, cash sales of 75.50 and 25.00, a cheque sale
 * of 640.00 and a QR code marked paid. Month and day requests must fold a sale type into one row
 * whose count and total add up the sales. Full and per-type history requests must list each sale,
 * and summaries must give the day's count and total. Each test logs in first so user and token are
 * set. The last test feeds a reply straight to the daily and monthly parsers to check that a
 * malformed row fails the whole answer.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.MSWisepadController.SaleType;
import com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.BankSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.data.HistoryResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.manager.history.DailyHistoryRequest;
import com.mivanor.wisepad.sdk.manager.history.MonthlyHistoryRequest;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import devices.gateway.Ledger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends GatewayJob {

    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    @Test
    public void monthHistoryOfCardSalesTotalsThisMonth() throws Exception {
        // 250.00 + 150.00 gives the 400.00 expected. Both sales fall in the current month, so the
        // month view has exactly one row.
        twoCardSales();
        Answer answer = new Answer();
        controller.getMonthHistoryDetails(user, token, SaleType.card, answer);
        List<HistoryData> rows = rows(answer);

        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0).getTrxCount());
        assertEquals("400.00", rows.get(0).getTrxAmount());
    }

    @Test
    public void monthHistoryOfCashSalesTotalsThisMonth() throws Exception {
        twoCashSales();
        Answer answer = new Answer();
        // Two cash sales of 75.50 and 25.00 add up to the 100.50 checked below.
        controller.getMonthHistoryDetails(user, token, SaleType.cash, answer);
        List<HistoryData> rows = rows(answer);

        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0).getTrxCount());
        assertEquals("100.50", rows.get(0).getTrxAmount());
    }

    @Test
    public void dayHistoryOfCardSalesTotalsToday() throws Exception {
        twoCardSales();
        Answer answer = new Answer();
        // The day request takes the date as dd/MM/yyyy, and the returned row carries its date back
        // in that same form.
        controller.getDayHistoryDetails(user, token, SaleType.card, today("dd/MM/yyyy"), answer);
        List<HistoryData> rows = rows(answer);

        assertEquals(1, rows.size());
        assertEquals(today("dd/MM/yyyy"), rows.get(0).getTrxDate());
        assertEquals("400.00", rows.get(0).getTrxAmount());
    }

    @Test
    public void dayHistoryOfCashSalesTotalsToday() throws Exception {
        twoCashSales();
        Answer answer = new Answer();
        controller.getDayHistoryDetails(user, token, SaleType.cash, today("dd/MM/yyyy"), answer);
        List<HistoryData> rows = rows(answer);

        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0).getTrxCount());
        assertEquals("100.50", rows.get(0).getTrxAmount());
    }

    @Test
    public void allHistoryOfCardSalesListsEachSale() throws Exception {
        twoCardSales();
        Answer answer = new Answer();
        // Unlike the day and month views, this request gives one row per sale in the order they
        // were made. Row 0 is INV-H1 and row 1 carries the 150.00 of INV-H2.
        controller.getHistoryDetails(user, token, SaleType.card, today("dd/MM/yyyy"), answer);
        List<HistoryData> rows = rows(answer);

        assertEquals(2, rows.size());
        assertEquals("0119", rows.get(0).cardLastFourDigits);
        // The STAN is compared with the one the gateway recorded for the first sale, because its
        // value is assigned there and not fixed by the test.
        assertEquals(gateway.ledger().all().get(0).stan, rows.get(0).stanSale);
        assertEquals("150.00", rows.get(1).getTrxAmount());
    }

    @Test
    public void allHistoryOfCashSalesListsEachSale() throws Exception {
        twoCashSales();
        Answer answer = new Answer();
        controller.getHistoryDetails(user, token, SaleType.cash, today("dd/MM/yyyy"), answer);
        List<HistoryData> rows = rows(answer);

        assertEquals(2, rows.size());
        // Cash rows carry the receipt number in merchantInvoce. It is compared with the invoiceNo
        // the gateway recorded for the first cash sale.
        assertEquals(gateway.ledger().all().get(0).invoiceNo, rows.get(0).merchantInvoce);
        assertEquals("25.00", rows.get(1).getTrxAmount());
    }

    @Test
    public void cardHistoryListsTodaysCardSales() throws Exception {
        twoCardSales();
        Answer answer = new Answer();
        // This request takes no sale type or date. Row 0 must be INV-H1, and row 1's RRN must
        // match the gateway's second record.
        controller.getCardHistory(user, token, answer);
        CardHistoryDetailsResponseData history = await(answer);

        assertTrue(history.getResponseFailureReason(), history.getResponseStatus());
        assertEquals(2, history.getHistoryData().size());
        assertEquals("INV-H1", history.getHistoryData().get(0).merchantInvoce);
        assertEquals(gateway.ledger().all().get(1).rrn, history.getHistoryData().get(1).rrNo);
    }

    @Test
    public void cashHistoryListsTodaysCashSales() throws Exception {
        twoCashSales();
        Answer answer = new Answer();
        controller.getCashHistory(user, token, answer);
        CashHistoryDetailsResponseData history = await(answer);

        assertTrue(history.getResponseFailureReason(), history.getResponseStatus());
        assertEquals(2, history.getHistoryData().size());
        assertEquals("RCPT-H1", history.getHistoryData().get(0).merchantInvoce);
        assertEquals("25.00", history.getHistoryData().get(1).getTrxAmount());
    }

    @Test
    public void bankHistoryListsTodaysChequeSales() throws Exception {
        // The cheque number given here must come back in the history row's chequeNo field.
        bankSale("640.00", "CHQ-1001");
        Answer answer = new Answer();
        controller.getBankHistory(user, token, answer);
        BankHistoryDetailsResponseData history = await(answer);

        assertTrue(history.getResponseFailureReason(), history.getResponseStatus());
        assertEquals(1, history.getHistoryData().size());
        assertEquals("640.00", history.getHistoryData().get(0).getTrxAmount());
        assertEquals("CHQ-1001", history.getHistoryData().get(0).chequeNo);
    }

    @Test
    public void cardSummaryTotalsTodaysCardSales() throws Exception {
        twoCardSales();
        Answer answer = new Answer();
        // Summaries take the date as yyyy-MM-dd, not the dd/MM/yyyy of the day and full history
        // requests.
        controller.getCardSummary(user, token, today("yyyy-MM-dd"), answer);
        SummaryDetailsResponseData summary = await(answer);

        assertTrue(summary.getResponseFailureReason(), summary.getResponseStatus());
        assertEquals("2", summary.getTotalCount());
        assertEquals("400.00", summary.getTotalAmount());
    }

    /**
     * The QR code is made through the SDK; the payer's payment happens outside it, so the test
     * marks the stand-in's record of the QR sale paid.
     */
    @Test
    public void qrSaleSummaryTotalsTodaysPaidQrSales() throws Exception {
        Answer qr = new Answer();
        // Asks for an 88.00 QR code sized 200 by 200. Only the success of this answer is checked.
        controller.generateBQRCode(user, token, "88.00", "INR", "", "", "ORD-9", "9", "", "", "", "", "", "", "",
                200, 200, qr);
        MSDataStore code = await(qr);
        assertTrue(code.getResponseFailureReason(), code.getResponseStatus());
        gateway.ledger().last().status = Ledger.APPROVED;
        // The QR request went through the controller, so the throttle is cleared before the
        // summary call, as the sale helpers do.
        nextRequest();

        Answer answer = new Answer();
        controller.getQRSaleSummary(user, token, today("yyyy-MM-dd"), answer);
        SummaryDetailsResponseData summary = await(answer);

        assertTrue(summary.getResponseFailureReason(), summary.getResponseStatus());
        assertEquals("1", summary.getTotalCount());
        assertEquals("88.00", summary.getTotalAmount());
    }

    @Test
    public void cashSummaryTotalsTodaysCashSales() throws Exception {
        twoCashSales();
        Answer answer = new Answer();
        controller.getCashSummary(user, token, today("yyyy-MM-dd"), answer);
        CashSummaryDetailsResponseData summary = await(answer);

        assertTrue(summary.getResponseFailureReason(), summary.getResponseStatus());
        assertEquals("2", summary.getTotalCount());
        assertEquals("100.50", summary.getTotalAmount());
    }

    @Test
    public void bankSummaryTotalsTodaysChequeSales() throws Exception {
        bankSale("640.00", "CHQ-1001");
        Answer answer = new Answer();
        controller.getBankSummary(user, token, today("yyyy-MM-dd"), answer);
        BankSummaryDetailsResponseData summary = await(answer);

        assertTrue(summary.getResponseFailureReason(), summary.getResponseStatus());
        assertEquals("1", summary.getTotalCount());
        assertEquals("640.00", summary.getTotalAmount());
    }

    @Test
    public void dayAndMonthHistoryWithALaterRowMissingAFieldAreFailuresNotPartialLists() throws Exception {
        // The first row has all five fields; the second has only TrxAmount. The JSON is encrypted
        // with SdkUtils.encryptSecure, the form the parsers expect inside the result tag.
        String rows = SdkUtils.encryptSecure("[{\"TrxDate\":\"01/05/2026\",\"MonthAlias\":\"May\",\"TrxAmount\":\"10.00\","
                + "\"TrxCount\":\"1\",\"MonthId\":\"5\"},{\"TrxAmount\":\"20.00\"}]", context);
        Answer day = new Answer();
        // The parsers are called directly with the body wrapped in the method's result tag, wm127
        // for the day and wm122 for the month. No request goes to the gateway and the throttle
        // plays no part.
        new DailyHistoryRequest(context, day).onRequestComplete("<wm127Result>" + rows + "</wm127Result>", "", "wm127");
        Answer month = new Answer();
        new MonthlyHistoryRequest(context, month).onRequestComplete("<wm122Result>" + rows + "</wm122Result>", "", "wm122");
        HistoryResponseData dayHistory = await(day);
        HistoryResponseData monthHistory = await(month);

        // A failure is required, not a one-row list holding only the complete first row.
        assertFalse("day history reported success", dayHistory.getResponseStatus());
        assertFalse("month history reported success", monthHistory.getResponseStatus());
    }

    /** The rows of a successful history answer. */
    private List<HistoryData> rows(Answer answer) throws Exception {
        // Success is asserted before the rows are handed back, so a failed answer stops the test
        // with its failure reason.
        HistoryResponseData history = await(answer);
        assertTrue(history.getResponseFailureReason(), history.getResponseStatus());
        return history.getHistoryData();
    }

    /** Swiped card sales INV-H1 of 250.00 and INV-H2 of 150.00 with the card ending 0119. */
    private void twoCardSales() throws Exception {
        cardSale("INV-H1", "250.00", false);
        cardSale("INV-H2", "150.00", false);
    }

    /** Cash sales RCPT-H1 of 75.50 and RCPT-H2 of 25.00. */
    private void twoCashSales() throws Exception {
        cashSale("75.50", "RCPT-H1");
        cashSale("25.00", "RCPT-H2");
    }

    /**
     * Makes a cheque sale with receipt RCPT-B1, passing SBIN and the cheque number in the two
     * slots after the notes. Like the base class helpers, it clears the throttle once the answer
     * is approved.
     */
    private void bankSale(String amount, String chequeNo) throws Exception {
        Answer answer = new Answer();
        controller.processBankSaleOnline(user, token, amount, "RCPT-B1", "9876543210", "guest@example.com", "table 9",
                "SBIN", chequeNo, "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CashSaleResponseData sale = await(answer);
        assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
        nextRequest();
    }

    private static String today(String pattern) {
        // Locale.US keeps the digits in ASCII form, whatever the device's default locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
