/*
 * Tests the payment gateway's settlement bank requests after a login. The bank list must show the
 * merchant's account, IFSC and bank code as the gateway holds them. Sending the OTP must leave one
 * pending for the merchant, and an update must change the account number and bank code held at the
 * gateway. Two tests hand reply text with no whitespace between tags straight to the bank list
 * parser and the update reply handler. One test checks that an empty session token yields a
 * failure with a reason.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.IPGBankListData;
import com.mivanor.wisepad.sdk.data.IPGBankResponseData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.manager.gateway.BankListRequest;
import com.mivanor.wisepad.sdk.manager.gateway.GatewayClient;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payment gateway (IPG) settlement bank jobs: the bank list, the OTP and the bank update. */
@RunWith(RobolectricTestRunner.class)
public class IpgBankTest extends GatewayJob {

    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    @Test
    public void getIpgBankListGivesTheMerchantsAccount() throws Exception {
        Answer answer = new Answer();
        controller.getIPGBankList(user, token, answer);
        IPGBankResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // Only the first bank in the list is checked, field by field, against the merchant record
        // held at the gateway.
        IPGBankListData bank = data.getmIPGBankListData().get(0);
        assertEquals(gateway.merchant().accountNo, bank.getAccountNo());
        assertEquals(gateway.merchant().ifsc, bank.getIFSC());
        assertEquals(gateway.merchant().bankCode, bank.getBankCode());
    }

    @Test
    public void sendIpgBankOtpSendsTheMerchantAnOtp() throws Exception {
        Answer answer = new Answer();
        controller.sendIPGBankOTP(user, token, answer);
        OTPResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // The pending OTP is looked up under the gateway's key for bank OTPs, which ends in the
        // login id 9000000001.
        assertTrue(gateway.ledger().otpPending("mpgbank:9000000001"));
    }

    @Test
    public void updateIpgBankDetailsChangesTheSettlementBank() throws Exception {
        Answer answer = new Answer();
        controller.updateIPGBankDetails(user, token, "HDFC", "HDFC Bank", "50100012345678", answer);
        IPGBankResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertEquals("HDFC Bank", data.getmBankName());
        assertEquals("50100012345678", gateway.merchant().accountNo);
        assertEquals("HDFC", gateway.merchant().bankCode);
    }

    @Test
    public void aBankListWithoutWhitespaceBetweenTagsGivesItsBank() throws Exception {
        BankListRequest request = new BankListRequest(context, new Answer());
        // The parser is fed the body directly. The unknown zz element around BankCode must not
        // hide the bank, and the result is read from the request's bankList field.
        request.parseBankList("<NewDataSet><zz><BankCode>HDFC</BankCode></zz></NewDataSet>");

        assertEquals(1, request.bankList.size());
        assertEquals("HDFC", request.bankList.get(0).getBankCode());
    }

    @Test
    public void aBankUpdateReplyWithoutWhitespaceBetweenTagsGivesTheBankName() throws Exception {
        Answer answer = new Answer();
        // The reply is encrypted inside wm168Result, as the handler expects. The name must still
        // be taken from the c element even though an empty zz element comes first.
        new GatewayClient(context, answer).onRequestComplete("<wm168Result>"
                + SdkUtils.encryptSecure("<d><zz/><c>HDFC Bank</c></d>", context) + "</wm168Result>", "", "");
        IPGBankResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertEquals("HDFC Bank", data.getmBankName());
    }

    @Test
    public void sendIpgBankOtpWithoutASessionTokenAnswersWithAFailure() throws Exception {
        Answer answer = new Answer();
        // Sends an empty token. The test needs only a failed answer with a non-empty reason,
        // whatever its wording.
        controller.sendIPGBankOTP(user, "", answer);
        OTPResponseData data = await(answer);

        assertFalse(data.getResponseStatus());
        assertFalse(data.getResponseFailureReason().isEmpty());
    }
}
