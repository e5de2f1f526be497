/*
 * Checks that PosServiceManager.isStarted reports true once the simulated services run and false
 * after their service manager is stopped.
 */
package com.d.a.servicemanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import devices.posservice.PosServices;
import devices.posservice.ServiceManagerShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class PosServiceManagerTest {

    @Test
    public void isStartedFollowsTheServiceManager() {
        PosServices services = PosServices.start();
        PosServiceManager manager = PosServiceManager.getInstance();
        assertTrue(manager.isStarted());

        services.serviceManager.stop();
        assertFalse(manager.isStarted());
    }
}
