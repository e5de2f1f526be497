package com.evretec.smartposapi.serialnumber;

import static org.junit.Assert.assertEquals;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import java.lang.reflect.Field;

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

        // TerminalSerialNumberInfo has no getters (its callers only fill it): read its fields
        assertEquals(0, field(info, "ret"));
        assertEquals("TS7731000425", field(info, "SN"));
        assertEquals("I80", field(info, "terminalModel"));
        assertEquals(8, ((byte[]) field(info, "random")).length);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
