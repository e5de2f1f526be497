/*
 * Checks that the ID-card reader refuses to work when no ID-card licence is present. initialize
 * returns false, yet a search still reports back through its callback instead of staying silent.
 * The callback pushes status, user info and message into a queue that the test thread polls.
 */
package com.evretec.smartposapi.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import cn.com.keshengxuanyi.mobilereader.UserInfo;

import devices.k21.K21TestApp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class CardReader3Test {

    @Test
    public void idCardReadingIsRefusedWithoutTheIdCardLicence() throws Exception {
        K21TestApp app = K21TestApp.start();
        // the licence check refuses, so the reader library is not set up
        assertFalse(CardReader3.initialize(app));

        // The queue has room for several results, but only the first one is read. Adding to a full
        // queue would throw on the callback thread.
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
        CardReader3.startSearch(10, new IdCardCallback() {
            @Override
            public void onResult(IdCardStatus status, UserInfo userInfo, String message, Bitmap photo) {
                results.add(new Object[]{status, userInfo, message});
            }

            @Override
            public void onData(String message) {
            }
        });

        // authorization asks the licence server for a licence, which is not there
        Object[] result = results.poll(60, TimeUnit.SECONDS);
        assertNotNull("no answer", result);
        assertEquals(IdCardStatus.NOT_ACTIVITED, result[0]);
        // On refusal there is no user info, and the message is the short code A1.
        assertNull(result[1]);
        assertEquals("A1", result[2]);
        CardReader3.release();
    }
}
