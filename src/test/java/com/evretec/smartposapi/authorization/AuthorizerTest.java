/*
 * Checks that asking for a QR-code license on a started terminal ends in the error code "A5".
 * Setup starts the terminal before each test, and a helper turns Authorizer's asynchronous
 * listener into a blocking call that returns "success" or the error code that the listener got.
 */
package com.evretec.smartposapi.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evretec.smartposapi.license.LicenseType;

import devices.k21.K21TestApp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class AuthorizerTest {

    /**
     * Set anew before each test by startTerminal, then handed to every authorize call.
     */
    private Context context;

    @Before
    public void startTerminal() throws Exception {
        // the app has started the SDK (DeviceMaster.init): the terminal's K21 answers
        context = K21TestApp.start();
    }

    /** Waits for the listener's one answer: "success" or the error code. */
    private String authorize(LicenseType type) throws Exception {
        // A count of one, so whichever callback fires first releases the wait; the AtomicReference
        // carries its answer from the callback's thread to the test thread.
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<String> answer = new AtomicReference<>();
        Authorizer.authorize(context, type, new AuthListener() {
            @Override
            public void onSuccess() {
                answer.set("success");
                answered.countDown();
            }

            @Override
            public void onError(String code, String msg) {
                answer.set(code);
                answered.countDown();
            }
        });
        // Fails the test if neither callback fires within 60 seconds, so a silent Authorizer does
        // not hang the run.
        assertTrue(answered.await(60, TimeUnit.SECONDS));
        return answer.get();
    }

    @Test
    public void qrCodeNeedsACommercialDecoder() throws Exception {
        // The request must end in onError with code "A5"; an onSuccess would return "success" and
        // fail the comparison.
        assertEquals("A5", authorize(LicenseType.QRCODE));
    }
}
