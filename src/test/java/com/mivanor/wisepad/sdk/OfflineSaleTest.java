/*
 * Tests that offline sales survive until upload. A card, a cash and a cheque sale are each stored
 * through the offline controller. An upload service built as Android would build it then loads
 * them, uploads them and reports what is left. The login from setup supplies the reference id and
 * token for both the stored sales and the service. Card reader fields put into SessionState are
 * cleared after every test.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.OfflineResponseData;
import com.mivanor.wisepad.sdk.data.OfflineTransationData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import devices.gateway.Ledger;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Offline sales: each is stored on the device, read back by the sync service, uploaded by it and
 * then found in the gateway's ledger. The cash and bank entry points hand their slots on in
 * another order than their names say: (reference id, session token, amount, receipt number,
 * mobile, e-mail, notes, [bank code, cheque number,] extras 1..10, latitude, longitude).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSaleTest extends GatewayJob {

    /**
     * Kept from setup because the service and the cash and bank entry points need its reference id
     * and token. login() does not fill the base class's user and token fields.
     */
    private LoginResponseData login;
    private MSWisepadOfflineController offline;

    @Before
    public void logIn() throws Exception {
        login = login("9000000001", "pass123");
        // Uses the same environment and network source as the online controller built in the base
        // class setup.
        offline = MSWisepadOfflineController.getSharedMSWisepadController(context,
                MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.WIFI, null);
    }

    @After
    public void clearCardData() {
        // SessionState's fields are static. Without this reset, the card test's values would still
        // be present in the next test.
        SessionState.setCardSchemeResult(null);
        SessionState.cardNumber = "";
        SessionState.expiryDate = "";
        SessionState.cardHolderName = "";
        SessionState.cardData = "";
    }

    /** Every answer of the sync service, in order; next gets each one too. */
    private static final class SyncAnswers implements MSWisepadControllerResponseListener {
        final List<MSDataStore> all = new ArrayList<MSDataStore>();
        /**
         * sync() replaces this after each awaited answer, because await returns as soon as the
         * listener holds any answer and would otherwise return the old one.
         */
        Answer next = new Answer();

        @Override
        public void onReponseData(MSDataStore data) {
            // all keeps every answer, including any that arrives while nothing is awaiting next.
            all.add(data);
            next.onReponseData(data);
        }
    }

    /**
     * Creates the sync service as Android does, lets it load the stored sales and upload them.
     * Answers: [0] the stored sales loaded, [1] the upload's result, [2] what is left pending.
     */
    private List<MSDataStore> sync() throws Exception {
        // create() runs the service's onCreate before the test calls into it.
        OfflineTransactionUploadService service = Robolectric.buildService(OfflineTransactionUploadService.class)
                .create().get();
        SyncAnswers answers = new SyncAnswers();
        service.initOfflineService(login.getReferenceId(), login.getSessionTokeniser(),
                MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.WIFI, answers);
        // Loading and uploading are separate steps. The load's answer is awaited before the upload
        // starts.
        service.getOfflinedata();
        await(answers.next);
        answers.next = new Answer();
        // Clears the throttle so the upload is not refused as a second call within 2000 ms.
        nextRequest();
        service.startSyncProcess();
        // This await returns on the upload's result. The count check that follows expects the
        // pending list to be already in all as the third answer.
        await(answers.next);
        assertEquals(3, answers.all.size());
        // Once the upload succeeds, the third answer must list no pending sales.
        assertTrue(((OfflineResponseData) answers.all.get(2)).getOfflineTransactions().isEmpty());
        return answers.all;
    }

    private static OfflineTransationData onlyStoredSale(List<MSDataStore> answers) {
        // Answer 0 is the list loaded from storage. Each test stores one sale, so exactly one row
        // is expected.
        List<OfflineTransationData> stored = ((OfflineResponseData) answers.get(0)).getOfflineTransactions();
        assertEquals(1, stored.size());
        return stored.get(0);
    }

    @Test
    public void offlineCardSaleIsStoredThenUploaded() throws Exception {
        // what the card reader leaves in the session for a chip card
        SessionState.setCardSchemeResult(CARDSCHEMERRESULTS.ICC_CARD);
        // The full card number is set here. The stored row and the gateway keep only its last four
        // digits, 1111.
        SessionState.cardNumber = "4111111111111111";
        SessionState.expiryDate = "2812";
        SessionState.cardHolderName = "ASHA RAO";
        SessionState.cardData = "9F2608A1B2C3D4E5F60718";
        Answer answer = new Answer();
        // The card fields are passed back through SessionState's getters, as an app would pass on
        // what the reader left.
        offline.processCardsaleOffline("640.00", "INV-900", SessionState.getCardNumber(), SessionState.getExpiryDate(),
                "", SessionState.getCardHolderName(), "", "", false, true, "", 0, 0, "", "", "", "", "", "SN1",
                "", "", "VISA", SessionState.getCardData(), "", "", "", answer);
        CardSaleResponseData stored = await(answer);
        assertTrue(stored.getResponseFailureReason(), stored.getResponseStatus());

        List<MSDataStore> answers = sync();
        OfflineTransationData row = onlyStoredSale(answers);
        // Joining the fields checks four values in one assertion: type card, chip, amount 640.00
        // and last four digits 1111.
        assertEquals("card chip 640.00 1111", row.trxtype + " " + row.cardtype + " " + row.totalamount + " " + row.lastfourdigits);
        CardSaleResponseData uploaded = (CardSaleResponseData) answers.get(1);
        assertTrue(uploaded.getResponseFailureReason(), uploaded.getResponseStatus());
        Ledger.Trx trx = gateway.ledger().last();
        // The upload reaches the gateway as method wm239, with the invoice number as the merchant
        // reference.
        assertEquals("wm239 INV-900 640.00 1111", trx.method + " " + trx.merchantRef + " " + trx.amount + " " + trx.cardLast4);
        assertEquals(trx.authCode, uploaded.getAuthCode());
    }

    @Test
    public void offlineCashSaleIsStoredThenUploaded() throws Exception {
        Answer answer = new Answer();
        // 315.50 is the amount and RCPT-11 the receipt number, followed by the mobile, an empty
        // e-mail and the notes.
        offline.processCashSaleOffline(login.getReferenceId(), login.getSessionTokeniser(), "315.50", "RCPT-11",
                "9822233344", "", "table 4", "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CashSaleResponseData stored = await(answer);
        assertTrue(stored.getResponseFailureReason(), stored.getResponseStatus());

        List<MSDataStore> answers = sync();
        OfflineTransationData row = onlyStoredSale(answers);
        assertEquals("cash 315.50", row.trxtype + " " + row.totalamount);
        CashSaleResponseData uploaded = (CashSaleResponseData) answers.get(1);
        assertTrue(uploaded.getResponseFailureReason(), uploaded.getResponseStatus());
        Ledger.Trx trx = gateway.ledger().last();
        // The cash upload is recorded as Ledger.CASH with the receipt number as the merchant
        // reference. The voucher number returned to the app must equal the gateway's.
        assertEquals(Ledger.CASH + " 315.50 RCPT-11", trx.kind + " " + trx.amount + " " + trx.merchantRef);
        assertEquals(trx.voucherNo, uploaded.getVoucherNo());
    }

    @Test
    public void offlineBankSaleIsStoredThenUploaded() throws Exception {
        Answer answer = new Answer();
        // HDFC and 004512 are the bank code and cheque number, the eighth and ninth arguments. The
        // notes slot before them is empty.
        offline.processBankSaleOffline(login.getReferenceId(), login.getSessionTokeniser(), "2000.00", "RCPT-12",
                "9822233344", "", "", "HDFC", "004512", "", "", "", "", "", "", "", "", "", "", "", "", answer);
        CashSaleResponseData stored = await(answer);
        assertTrue(stored.getResponseFailureReason(), stored.getResponseStatus());

        List<MSDataStore> answers = sync();
        OfflineTransationData row = onlyStoredSale(answers);
        assertEquals("bank 2000.00", row.trxtype + " " + row.totalamount);
        CashSaleResponseData uploaded = (CashSaleResponseData) answers.get(1);
        assertTrue(uploaded.getResponseFailureReason(), uploaded.getResponseStatus());
        Ledger.Trx trx = gateway.ledger().last();
        // The cheque number and bank code must come through storage and upload unchanged.
        assertEquals(Ledger.CHEQUE + " 2000.00 RCPT-12 004512 HDFC",
                trx.kind + " " + trx.amount + " " + trx.merchantRef + " " + trx.chequeNo + " " + trx.bankCode);
        assertEquals(trx.voucherNo, uploaded.getVoucherNo());
    }
}
