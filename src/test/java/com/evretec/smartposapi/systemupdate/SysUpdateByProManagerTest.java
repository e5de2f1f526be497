package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;

import devices.k21.K21TestApp;
import devices.tms.TmsStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class SysUpdateByProManagerTest {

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
    public void updateTheTmsOffersIsDownloadedAndChecked() throws Exception {
        byte[] menuApp = new byte[20000];
        // The seed makes the 20000 random bytes the same on every run, and random content makes
        // the byte-for-byte comparison after the download meaningful.
        new Random(7).nextBytes(menuApp);
        tms.offer("2", "com.example.menu", "2.0.0", "menu-2.0.0.apk", menuApp);
        SysUpdateByProManager manager = SysUpdateByProManager.getInstance(app);

        UpdateCallbacks.UpInfo info = new UpdateCallbacks.UpInfo();
        // True only means the query was started; the outcome arrives later on info, which is why
        // await() follows.
        assertTrue(manager.upTermInfos("UMS", info, TmsStandIn.HOST));
        info.await();
        assertTrue(info.needUpdate);
        assertEquals("com.example.menu", info.apps.get(0).getProgramid());
        assertEquals("2.0.0", info.apps.get(0).getNewVer());
        // The download size is the offered byte count, 20000, as a double, and a delta of 0
        // demands an exact match.
        assertEquals(20000d, info.apps.get(0).getDownloadSize(), 0);

        // await() returns as soon as this progress message is seen, not when the whole update
        // ends.
        UpdateCallbacks.SysUpdate update = new UpdateCallbacks.SysUpdate("正在更新应用和驱动");
        assertTrue(manager.downloadAndUpdate(update));
        update.await();
        assertTrue(update.messages.contains("com.example.menu下载进度:100%"));
        // the download passed its MD5 check: the task is marked downloaded, the package in place
        Strategy downloaded = new StrategyDaoImpl(app).getAppTask("0").get(0);
        assertEquals("menu-2.0.0.apk", downloaded.getFilename());
        assertArrayEquals(menuApp, Files.readAllBytes(new File(downloaded.getSavepath()).toPath()));
    }
}
