/*
 * Stores an update task through StrategyDaoImpl and finds it by its status string. It then changes
 * the status from "2" to "0" and checks that the saved path and the other stored fields come back.
 * The task is also found by program id, version and MD5 together.
 */
package com.evretec.smartposapi.systemupdate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrategyDaoImplTest {

    private static final String MD5 = "0cc175b9c0f1b6a831c399e269772661";

    @Test
    public void taskStoredThenMarkedDownloadedIsReadBack() {
        StrategyDao dao = new StrategyDaoImpl(RuntimeEnvironment.getApplication());
        Strategy task = new Strategy();
        task.setType("3");
        task.setProgramid("OEM");
        task.setVersion("V1.2.0_UMS");
        task.setMd5(MD5);
        task.setMirrors("127.0.0.1:7080");
        task.setUpMediaVsn("2048");
        task.setDownloaded("2");
        long id = dao.save(task);

        Strategy pending = dao.getAppTask("2").get(0);
        assertEquals(id, pending.getId());
        assertEquals("V1.2.0_UMS", pending.getVersion());
        assertEquals("127.0.0.1:7080", pending.getMirrors());
        // The lookup needs program id, version and MD5 to match together.
        assertTrue(dao.isStrategyExists("OEM", "V1.2.0_UMS", MD5));

        pending.setDownloaded("0");
        pending.setSavepath("/data/mtms_download/OEM/OEM_V1.2.0_UMS.pkg");
        assertTrue(dao.update(pending));
        // Changing the status moves the task out of the "2" list, so it is listed only under "0".
        assertTrue(dao.getAppTask("2").isEmpty());
        List<Strategy> downloaded = dao.getAppTask("0");
        assertEquals("/data/mtms_download/OEM/OEM_V1.2.0_UMS.pkg", downloaded.get(0).getSavepath());
        assertEquals("2048", downloaded.get(0).getUpMediaVsn());
    }
}
