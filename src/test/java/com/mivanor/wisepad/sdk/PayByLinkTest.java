/*
 * Exercises the pay-by-link calls of the controller against the gateway that GatewayJob provides,
 * and each test starts from a login. A test that needs an existing link first creates one through
 * generateLink and then uses the invoice ID it returns to query, list or resend that link. Results
 * are checked both in the response object and in the gateway's ledger or in the calls it received.
 * The last test skips the controller and feeds an encrypted reply straight into PayByLinkRequest,
 * to check how an unsuccessful status is reported.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.PayByLinkResponseData;
import com.mivanor.wisepad.sdk.data.PayByLinkTrxData;
import com.mivanor.wisepad.sdk.manager.gateway.PayByLinkRequest;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import devices.gateway.Ledger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pay by link jobs. generatePayByLink hands its slots to the request in another order than its
 * parameter names say (see the controller's comment): the "orderNo" slot is the customer code,
 * "refNo" the amount, "amount" the mobile number, "currencyCode" the e-mail, "customerName" the
 * invoice id and "mobileNo" the merchant TID.
 */
@RunWith(RobolectricTestRunner.class)
public class PayByLinkTest extends GatewayJob {

    private static final String MOBILE = "9811122233";

    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    /**
     * Creates one link with a fixed customer code, mobile and e-mail and blank optional slots,
     * then waits for the answer. It then calls nextRequest() so a further controller call can
     * follow in the same test, which the tests that make a second call rely on.
     */
    private PayByLinkResponseData generateLink(String amount, String invoice) throws Exception {
        Answer answer = new Answer();
        controller.generatePayByLink(user, token, "DT0001", amount, MOBILE, "payer@example.com", invoice,
                gateway.merchant().tid, "", "", "", "", "", "", "", "", "", "", answer);
        PayByLinkResponseData data = await(answer);
        nextRequest();
        return data;
    }

    @Test
    public void generatePayByLinkSendsAPendingLink() throws Exception {
        PayByLinkResponseData data = generateLink("1200.00", "INV-501");

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        Ledger.Trx trx = gateway.ledger().last();
        assertEquals(trx.id, data.getInvoiceID());
        // The four fields are compared as one joined string, so a failure shows all of them
        // together; the status is PENDING because nothing has paid the link yet.
        assertEquals("1200.00 " + MOBILE + " INV-501 " + Ledger.PENDING,
                trx.amount + " " + trx.mobile + " " + trx.merchantRef + " " + trx.status);
        assertEquals("Payment link sent to " + MOBILE, data.getResponseSuccessMessage());
    }

    @Test
    public void checkPayByLinkStatusGivesTheLinksState() throws Exception {
        String id = generateLink("450.00", "INV-502").getInvoiceID();
        Answer answer = new Answer();
        controller.checkPayByLinkStatus(user, token, id, answer);
        PayByLinkResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertEquals(id, data.getTrxId());
        assertEquals("450.00", data.getAmount());
        assertEquals(Ledger.PENDING, data.getTrxStatus());
    }

    @Test
    public void getPayByTrxListListsTheLinks() throws Exception {
        String first = generateLink("100.00", "INV-503").getInvoiceID();
        String second = generateLink("200.00", "INV-504").getInvoiceID();
        Answer answer = new Answer();
        controller.getPayByTrxList(user, token, MOBILE, answer);
        PayByLinkResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // Both links share MOBILE, so the list for that mobile holds exactly the two made here,
        // and index 0 is the first one created.
        assertEquals(2, data.getmTransHistoryData().size());
        PayByLinkTrxData row = data.getmTransHistoryData().get(1);
        assertEquals(second + " 200.00 " + MOBILE, row.getTrxId() + " " + row.getAmount() + " " + row.getMobileNo());
        assertEquals(first, data.getmTransHistoryData().get(0).getTrxId());
    }

    @Test
    public void resendPayByLinkSendsThePendingLinkAgain() throws Exception {
        String id = generateLink("75.00", "INV-505").getInvoiceID();
        Answer answer = new Answer();
        controller.resendPayByLink(user, token, MOBILE, id, answer);
        PayByLinkResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // The resend is checked by the path of the last request the gateway received and by the
        // txn_ID in the body of its last JSON call, which must be the link's ID.
        assertEquals("/ipg/resendpaymentlink", gateway.received().get(gateway.received().size() - 1));
        assertEquals(id, new JSONObject(gateway.jsonCalls().get(gateway.jsonCalls().size() - 1).body).getString("txn_ID"));
    }

    @Test
    public void aFalseLinkStatusWithoutAMessageIsReportedAsAFailure() throws Exception {
        Answer answer = new Answer();
        // The reply body carries the encrypted payload under "aa"; here the status is the string
        // "false" and no message field is given, so the non-empty reason the test expects has to
        // come from the request itself.
        new PayByLinkRequest(context, answer).onResponse(
                new JSONObject().put("aa", SdkUtils.encrypt("{\"status\":\"false\"}")).toString(), "", "");
        PayByLinkResponseData data = await(answer);

        assertFalse("reported as a success", data.getResponseStatus());
        assertFalse(data.getResponseFailureReason().isEmpty());
    }
}
