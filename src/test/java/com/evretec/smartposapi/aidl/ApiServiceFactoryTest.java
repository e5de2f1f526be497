/*
 * Checks that ApiServiceFactory refuses the serial port feature when the service app is version 1
 * and serves it from version 3. Because the version is read once per factory, the second half
 * builds and inits a new factory after the update.
 */
package com.evretec.smartposapi.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evretec.exception.SDKException;

import devices.smartpos.ServiceApps;
import devices.smartpos.SmartPosServiceApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceFactoryTest {

    private final SmartPosServiceApp app = new SmartPosServiceApp();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void connect() throws Exception {
        // Connects the service app as version 1 before each test.
        ServiceApps.connectSmartPosApi(1, app);
    }

    @Test
    public void serialPortIsRefusedBelowVersion3AndServedFromVersion3() throws Exception {
        try {
            ApiServiceFactory.getInstance().getSmartPosApi(ApiServiceFactory.Feature.SERIAL_PORT);
            fail("served a serial port from service app version 1");
        } catch (Exception e) {
            // The exception message must be the first entry of API_SERVICE_UNSUPPORT.
            assertEquals(SDKException.API_SERVICE_UNSUPPORT[0], e.getMessage());
        }

        // the factory reads the version once per process: the updated app is seen by a new one
        ServiceApps.update(ServiceApps.SMART_POS_API_PACKAGE, 3);
        ApiServiceFactory restarted = new ApiServiceFactory();
        restarted.init(context);
        // assertSame shows the factory returns the connected app object itself.
        assertSame(app, restarted.getSmartPosApi(ApiServiceFactory.Feature.SERIAL_PORT));
    }
}
