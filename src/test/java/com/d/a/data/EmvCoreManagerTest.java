/*
 * Drives one contactless EMV transaction end to end against the simulated POS services. An AID is
 * loaded into the simulated EMV core, EmvCoreManager is configured and started, and a card is
 * presented. The Listener collects what the core calls back until onFinish releases the latch. The
 * test then checks the state sequence, the result bundle and that the manager is idle again.
 */
package com.d.a.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import devices.posservice.EmvCoreService;
import devices.posservice.PosServices;
import devices.posservice.ServiceManagerShadow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class EmvCoreManagerTest {

    /**
     * The seven-byte AID is loaded into the core and presented with the card; the result's "aid"
     * string is expected to be its uppercase hex.
     */
    private static final byte[] VISA_AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10};

    /** Records what the EMV core calls back. */
    private static class Listener extends IPosEmvCoreListener.Stub {
        /**
         * Callbacks arrive on a thread other than the test's, hence the copy-on-write list, the
         * volatile result and the latch the test waits on.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        volatile Bundle result;

        @Override public void onState(int state) { states.add(state); }
        @Override public void onResult(Bundle data) { result = data; }
        @Override public void onFinish() { finished.countDown(); }
        @Override public void onEvent(int event, Bundle data) { }
        @Override public void onCandidates(List<String> candidates, boolean flag) { }
        @Override public void onError2(int code, Bundle data) { }
        @Override public void onRequest(Bundle data) { }
        @Override public void onNotify(int type, Bundle data) { }
    }

    @Test
    public void startProcessRunsTheTappedCardAndCallsTheListenerBack() throws Exception {
        PosServices services = PosServices.start();
        EmvAid2 visa = new EmvAid2();
        visa.aid = VISA_AID;
        services.emvCore.loadAid(visa);
        EmvCoreManager emv = EmvCoreManager.getInstance();
        Bundle config = new Bundle();
        config.putLong("floorLimit", 5000);
        emv.setConfig(config);

        Listener listener = new Listener();
        Bundle params = new Bundle();
        params.putLong("amount", 12000);
        params.putInt("timeout", 5);
        // startProcess must answer 0 and leave the manager waiting for a card before any card is
        // presented. The amount of 12000 is above the floorLimit of 5000 set above, and the result
        // is expected to be marked online.
        assertEquals(0, emv.startProcess(params, listener));
        assertEquals(EmvCoreService.STATE_WAIT_CARD, emv.getState());
        services.emvCore.presentCard("4761739001010010", VISA_AID);

        assertTrue(listener.finished.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(EmvCoreService.STATE_WAIT_CARD, EmvCoreService.STATE_PROCESSING), listener.states);
        assertEquals(12000, listener.result.getLong("amount"));
        assertEquals("4761739001010010", listener.result.getString("pan"));
        assertEquals("A0000000031010", listener.result.getString("aid"));
        assertTrue(listener.result.getBoolean("online"));
        assertEquals(EmvCoreService.STATE_IDLE, emv.getState());
    }
}
