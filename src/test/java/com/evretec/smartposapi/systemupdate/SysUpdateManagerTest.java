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
        tms.damageDownloads();
        SysUpdateManager manager = SysUpdateManager.getInstance(app);
        UpdateCallbacks.UpInfo info = new UpdateCallbacks.UpInfo();
        assertTrue(manager.upTermInfos(info, TmsStandIn.HOST));
        assertTrue(info.await().needUpdate);

        UpdateCallbacks.SysUpdate update = new UpdateCallbacks.SysUpdate(null);
        assertTrue(manager.downloadAndUpdate(update));
        update.await();

        assertEquals(Arrays.asList("F3"), update.errors);
        assertFalse(update.result);
        StrategyDaoImpl tasks = new StrategyDaoImpl(app);
        assertTrue(tasks.getAppTask("0").isEmpty());
        List<Strategy> pending = tasks.getAppTask("2");
        assertFalse(new File(CommonConst.getAppPackagePath(pending.get(0))).exists());
    }
}
