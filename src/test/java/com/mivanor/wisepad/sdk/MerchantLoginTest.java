package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.manager.login.LoginRequest;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MerchantLoginTest extends GatewayJob {

    @Test
    public void loginOpensASessionTheSdkKeeps() throws Exception {
        // login is a GatewayJob helper that takes the mobile number and the password.
        LoginResponseData data = login("9000000001", "pass123");

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // A successful login leaves the reply's reference id and session token in PreferenceStore,
        // which later requests read.
        assertEquals(data.getReferenceId(), PreferenceStore.getReferenceId());
        assertEquals(data.getSessionTokeniser(), PreferenceStore.getSessionToken());
        assertFalse(PreferenceStore.getSessionToken().isEmpty());
    }

    @Test
    public void loginRunsUnderTheGatewaysOwnKeysThatTheBuiltInOnesCannotRead() throws Exception {
        // Both site keys are set before the login, so the whole exchange with the gateway runs
        // under them.
        PreferenceStore.setEncryptionKey("this-site-encryption-key");
        PreferenceStore.setChecksumKey("this-site-checksum-key");
        LoginResponseData data = login("9000000001", "pass123");
        // Sealed while the site checksum key is still set; once that key is reset below,
        // decrypting this text must give something other than the number, or throw.
        String sealed = SdkUtils.encryptSecure("9000000001", context);
        PreferenceStore.setChecksumKey(null); // back to the built-in key

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        try {
            assertNotEquals("9000000001", SdkUtils.decryptSecure(sealed, context));
        } catch (Exception unreadable) {
            // a wrong key mostly fails on the padding
        }
    }

    @Test
    public void otpLoginIsConfirmedWithTheOtpTheGatewaySent() throws Exception {
        Answer first = new Answer();
        // The first step sends the credentials; the gateway then holds an OTP for the device, and
        // the reply carries the device's IMEI.
        controller.authenticateMerchantWithOTP("9000000001", "pass123", first);
        LoginResponseData login = await(first);
        nextRequest();

        // LoginRequest takes at least 10 characters and sends the last 6 as the OTP
        Answer second = new Answer();
        // The mobile number and the OTP that the ledger issued are joined into the one string that
        // the confirmation step takes.
        controller.sendAuthenticateOTP("9000000001" + gateway.ledger().lastOtp(), second);
        LoginResponseData confirmed = await(second);

        assertTrue(login.getResponseFailureReason(), login.getResponseStatus());
        assertTrue(confirmed.getResponseFailureReason(), confirmed.getResponseStatus());
        // Once the OTP is confirmed, the ledger no longer holds one pending for that IMEI.
        assertFalse(gateway.ledger().otpPending(login.getImeiNo()));
    }

    @Test
    public void otpLoginReplyWithAFalseStatusAndNoMessageIsARejectedLogin() throws Exception {
        Answer answer = new Answer();
        // The encrypted reply has a false Status and no message, so the failure reason checked
        // below has to be supplied by the parser itself.
        new LoginRequest(context, answer).onXmlResponse(
                SdkUtils.encryptSecure("{\"Status\":\"false\"}", context), "", "");
        LoginResponseData data = await(answer);

        assertFalse("reported as a successful login", data.getResponseStatus());
        assertFalse(data.getResponseFailureReason().isEmpty());
    }

    @Test
    public void nonPinBasedLoginOpensASessionMarkedNotPinBased() throws Exception {
        Answer answer = new Answer();
        controller.authenticateNonPinBasedMerchant("9000000002", "pass123", answer);
        LoginResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertFalse(data.isPinBasedLogin());
        // For this login, field "d" of the gateway call is "true", which is the only thing on the
        // wire that marks it apart from a PIN login.
        assertEquals("true", gateway.lastCall().f("d"));
        assertEquals(data.getSessionTokeniser(), PreferenceStore.getSessionToken());
    }

    @Test
    public void changedPasswordOpensTheNextLogin() throws Exception {
        login("9000000003", "pass123");

        Answer answer = new Answer();
        // The arguments are the mobile number, the old password, the new password and its
        // confirmation, which must match.
        controller.changePassword("9000000003", "pass123", "newPass456", "newPass456", answer);
        ChangePasswordResponseData changed = await(answer);
        nextRequest();
        // The login with the new password must succeed, which shows the change took effect at the
        // gateway.
        LoginResponseData again = login("9000000003", "newPass456");

        assertTrue(changed.getResponseFailureReason(), changed.getResponseStatus());
        assertTrue(again.getResponseFailureReason(), again.getResponseStatus());
    }
}
