/*
 * Checks HexUtils.checkServiceVersion against simulated services started with a given version. A
 * different version logs one INFO line under the passed tag, and an equal version logs nothing.
 * Either way, the SDK version is written to the sys.pos.sub_sdk_version property.
 */
package com.d.a.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import devices.posservice.PosServices;
import devices.posservice.ServiceManagerShadow;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class HexUtilsTest {

    @Test
    public void aServiceOfAnotherVersionIsLoggedAndStillGetsTheSdkVersion() {
        PosServices services = PosServices.start("2.0.3.20200101");
        HexUtils.checkServiceVersion("VersionCheck");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VersionCheck");
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        // The message names the SDK version first and the service version second, each in
        // parentheses, and must match character for character.
        assertEquals("SDK_VERSION=(2.1.14.20210617) is not equals with SERVICE_VERSION=(2.0.3.20200101), "
                + "may cause compatibility issue!", logs.get(0).msg);
        assertEquals(PosServices.SDK_VERSION, services.accessory.property("sys.pos.sub_sdk_version"));
    }

    @Test
    public void aServiceOfTheSdkVersionLogsNothing() {
        PosServices services = PosServices.start(PosServices.SDK_VERSION);
        HexUtils.checkServiceVersion("VersionCheck");

        assertTrue(ShadowLog.getLogsForTag("VersionCheck").isEmpty());
        assertEquals(PosServices.SDK_VERSION, services.accessory.property("sys.pos.sub_sdk_version"));
    }
}
