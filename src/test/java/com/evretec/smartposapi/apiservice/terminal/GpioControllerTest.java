package com.evretec.smartposapi.apiservice.terminal;

import static org.junit.Assert.assertEquals;

import com.evretec.smartposapi.aidl.ApiServiceFactory;

import devices.smartpos.ServiceApps;
import devices.smartpos.SmartPosServiceApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpioControllerTest {

    /**
     * The line setFingerGpio drives, as the assertions read it.
     */
    private static final int FINGER_LINE = 89;

    @Before
    public void connect() throws Exception {
        ServiceApps.connectSmartPosApi(3, new SmartPosServiceApp());
    }

    @Test
    public void setFingerGpioDrivesTheFingerLine() throws Exception {
        // The test reads the line through the GPIO binder itself, not through GpioController.
        IGpio gpio = IGpio.Stub.asInterface(ApiServiceFactory.getInstance()
                .getSmartPosApi(ApiServiceFactory.Feature.SET_GPIO).getGpio());

        // setFingerGpio returns 0 on success, and the line then reads the level given.
        assertEquals(0, GpioController.getInstance().setFingerGpio(1));
        assertEquals(1, gpio.getGpioValue(FINGER_LINE));
        assertEquals(0, GpioController.getInstance().setFingerGpio(0));
        assertEquals(0, gpio.getGpioValue(FINGER_LINE));
    }
}
