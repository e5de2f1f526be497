/*
 * Checks the rules that wrap every request the controller sends to the gateway started in setup.
 * Two logins issued back to back within the throttle window reach the gateway as a single wm210
 * request, and the refused call is answered with error 105 only when the controller is set to
 * report it. A failure message set at the gateway reaches the listener as a failed answer with
 * that message. A reply held past the request timeout arrives as failure 804.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.sdk.network.connection.ConnectionConfig;
import com.mivanor.wisepad.sdk.data.LoginResponseData;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules every gateway job rests on: the 2000 ms request throttle, a gateway error answer and a
 * request timeout reaching the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest extends GatewayJob {

    @Test
    public void aSecondCallWithin2000msIsRefusedWithError105() throws Exception {
        // The refused call gets an answer only with this flag on. The finally block turns it off
        // again so the next test sees the default behaviour.
        controller.setMultipelRequestTrxRespose(true);
        try {
            Answer first = new Answer();
            Answer second = new Answer();
            controller.authenticateMerchant("9000000001", "pass123", first);
            controller.authenticateMerchant("9000000001", "pass123", second);

            LoginResponseData refused = await(second);
            assertFalse(refused.getResponseStatus());
            assertEquals(105, refused.getErrorNo());
            LoginResponseData accepted = await(first);
            assertTrue(accepted.getResponseFailureReason(), accepted.getResponseStatus());
            // The gateway recorded a single wm210 although both listeners were answered, so the
            // refusal of the second call was produced without a request.
            assertEquals(Collections.singletonList("wm210"), gateway.received());
        } finally {
            controller.setMultipelRequestTrxRespose(false);
        }
    }

    @Test
    public void aSecondCallWithin2000msSendsNothingByDefault() throws Exception {
        Answer first = new Answer();
        controller.authenticateMerchant("9000000001", "pass123", first);
        // This listener is never awaited. The test only checks that the gateway recorded one
        // wm210.
        controller.authenticateMerchant("9000000001", "pass123", new Answer());

        LoginResponseData accepted = await(first);
        assertTrue(accepted.getResponseFailureReason(), accepted.getResponseStatus());
        assertEquals(Collections.singletonList("wm210"), gateway.received());
    }

    @Test
    public void aGatewayErrorReachesTheListenerWithItsMessage() throws Exception {
        gateway.failNext("Merchant account suspended");
        LoginResponseData data = login("9000000001", "pass123");

        assertFalse(data.getResponseStatus());
        assertEquals("Merchant account suspended", data.getResponseFailureReason());
    }

    @Test
    public void aLateAnswerIsATimeOutFailure() throws Exception {
        int timeout = ConnectionConfig.requestTimeout;
        // The timeout is set to 1 while the gateway holds its reply for 3000 ms, so the reply
        // comes after the limit. ConnectionConfig.requestTimeout is static, so the finally block
        // puts the old value back.
        MSWisepadController.setRequestTimeOut(1);
        try {
            gateway.delayNext(3000);
            LoginResponseData data = login("9000000001", "pass123");

            assertFalse(data.getResponseStatus());
            assertEquals(804, data.getErrorNo());
        } finally {
            ConnectionConfig.requestTimeout = timeout;
        }
    }
}
