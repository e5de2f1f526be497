package com.evretec.smartposapi.serialnumber;

import static org.junit.Assert.assertEquals;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class SerialNumberOperationTest {

    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
    }

    @Test
    public void queryTerminalSnGivesTheSerialNumberAndModelTheK21Keeps() throws Exception {
        k21.terminal().setSerialNumber("TS7731000425");
        k21.terminal().setProductionString(0x02, "I80");

        TerminalSerialNumberInfo info = SerialNumberOperation.getInstance()
                .queryTerminalSn(SerialNumberOperation.ALGORITHM_IDENTIFIES_DES, (byte) 1);

        assertEquals(0, info.getRet());
        assertEquals("TS7731000425", info.getSN());
        assertEquals("I80", info.getTerminalModel());
        assertEquals(8, info.getRandom().length);
    }
}
