package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.systemupdate.util.CommonConst;
import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;

import devices.k21.K21TestApp;
import devices.tms.TmsStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class SysUpdateManagerTest {

    private K21TestApp app;
    private TmsStandIn tms;

    @Before
    public void terminalAndTms() throws Exception {
        // the manager is a process-wide singleton keeping the first Application it is given: drop
        // the one an earlier test left, as a freshly started app has none
        Field self = SysUpdateManager.class.getDeclaredField("self");
        // The field is private, so reflection has to open it, and setting a static field takes a
        // null target.
        self.setAccessible(true);
        self.set(null, null);
        app = K21TestApp.start();
        tms = TmsStandIn.start();
        tms.pointTerminalHere(app);
    }

    @After
    public void stopTms() throws Exception {
        tms.close();
    }

    @Test
    public void downloadFailingItsMd5CheckIsRefused() throws Exception {
        tms.offer("2", "com.example.menu", "2.0.0", "menu-2.0.0.apk", "menu app 2.0.0".getBytes());
        // After this the served bytes no longer match the offered MD5, so the check after the
        // download must fail.
        tms.damageDownloads();
        UpdateCallbacks.SysUpdate update = downloadAndUpdateTheOffer();

        // Exactly one error, with code F3, is reported and nothing else.
        assertEquals(Arrays.asList("F3"), update.errors);
        assertFalse(update.result);
        StrategyDaoImpl tasks = new StrategyDaoImpl(app);
        // No task reaches the downloaded status "0". The task stays pending under "2", and no
        // package file is left at the path CommonConst derives for it.
        assertTrue(tasks.getAppTask("0").isEmpty());
        List<Strategy> pending = tasks.getAppTask("2");
        assertFalse(new File(CommonConst.getAppPackagePath(pending.get(0))).exists());
    }

    @Test
    public void downloadAndUpdateThatSucceedsEndsReportingSuccess() throws Exception {
        tms.offer("2", "com.example.menu", "2.0.0", "menu-2.0.0.apk", "menu app 2.0.0".getBytes());
        UpdateCallbacks.SysUpdate update = downloadAndUpdateTheOffer();

        assertTrue(update.errors.isEmpty());
        assertTrue(update.result);
    }

    /** Asks the TMS what it offers, then downloads and updates it; gives the update's outcome. */
    private UpdateCallbacks.SysUpdate downloadAndUpdateTheOffer() throws Exception {
        SysUpdateManager manager = SysUpdateManager.getInstance(app);
        UpdateCallbacks.UpInfo info = new UpdateCallbacks.UpInfo();
        assertTrue(manager.upTermInfos(info, TmsStandIn.HOST));
        assertTrue(info.await().needUpdate);

        // With a null awaited message, await() waits for onEndUpdate, so result is always set when
        // this helper returns.
        UpdateCallbacks.SysUpdate update = new UpdateCallbacks.SysUpdate(null);
        assertTrue(manager.downloadAndUpdate(update));
        update.await();
        return update;
    }
}
