package com.mivanor.wisepad.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import devices.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the payment SDK's job tests: the controller as an app gets it, talking to the gateway
 * stand-in on this machine; {@link #await} waits for the answer the listener receives.
 */
public abstract class GatewayJob {

    protected Context context;
    protected GatewayStandIn gateway;
    protected MSWisepadController controller;

    @Before
    public void startGateway() throws Exception {
        context = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn();
        gateway.start();
        controller = MSWisepadController.getSharedMSWisepadController(context,
                MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.WIFI, null);
        gateway.pointSdkHere();
        nextRequest();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Lets the next call through the controller's 2000 ms request throttle without waiting. */
    protected static void nextRequest() {
        SessionState.busy = false;
        SessionState.timestamp = 0;
    }

    /** A listener that keeps the answer it is given. */
    protected static final class Answer implements MSWisepadControllerResponseListener {
        private volatile MSDataStore data;

        @Override
        public void onReponseData(MSDataStore data) {
            this.data = data;
        }
    }

    /** Runs the main looper until the listener has an answer (or 20 s pass) and returns it. */
    @SuppressWarnings("unchecked")
    protected static <T extends MSDataStore> T await(Answer answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (answer.data == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answer.data == null) {
                Thread.sleep(10);
            }
        }
        if (answer.data == null) {
            throw new AssertionError("no answer reached the listener");
        }
        return (T) answer.data;
    }

    /** Logs the merchant in and returns the answer; its reference id and token open later calls. */
    protected LoginResponseData login(String user, String password) throws InterruptedException {
        Answer answer = new Answer();
        controller.authenticateMerchant(user, password, answer);
        LoginResponseData data = await(answer);
        nextRequest();
        return data;
    }
}
