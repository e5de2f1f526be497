package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.IPGBankListData;
import com.mivanor.wisepad.sdk.data.IPGBankResponseData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;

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
}
