package com.evretec.command.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class TerminalCommand2Test {

    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
    }

    @Test
    public void deviceModelIsReadFromTheK21ApplicationVersion() throws Exception {
        k21.terminal().setAppVersion("I80-K21 V1.0.7");

        DeviceModel model = TerminalCommand2.getInstance().getDeviceModel();

        assertEquals(4, model.getType());
        assertEquals(107, model.getVersion());
    }

    @Test
    public void selfTestFailsOnceTheK21HasSeenAnAttack() throws Exception {
        TerminalCommand2 terminal = TerminalCommand2.getInstance();

        assertTrue(terminal.isSelfTestOk());
        k21.setSecurityOk(false);
        assertFalse(terminal.isSelfTestOk());
    }
}
