/*
 * Checks that TerminalController passes the K21's versions, serial numbers, beeper and light
 * settings, update count and ADC readings through unchanged or in the expected form. Each test
 * sets values on the K21 first and then reads them through the controller, or sets them through
 * the controller and reads them on the K21. The reset test shows that a K21 reset clears the
 * beeper and light state the controller set.
 */
package com.evretec.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.terminal.DeviceInfo;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import java.text.DecimalFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class TerminalControllerTest {

    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
    }

    @Test
    public void deviceInfoGivesTheVersionsTheK21Reports() throws Exception {
        k21.terminal().setAppVersion("K21APP V1.2.7");
        k21.terminal().setFirmwareVersion("K21 FW V3.0.1");
        k21.terminal().setBootVersion("BOOT V1.1 Mar 02 2024");

        DeviceInfo info = TerminalController.getInstance().getDeviceInfo();

        assertEquals("K21APP V1.2.7", info.getAppVersion());
        assertEquals("K21 FW V3.0.1", info.getFirmwareVersion());
        assertEquals("BOOT V1.1 Mar 02 2024", info.getBootVersion());
    }

    @Test
    public void serialNumbersAreTheOnesTheK21Keeps() throws Exception {
        k21.terminal().setSerialNumber("TS7731000425");
        // The chip serial bytes come back as upper-case hex: 12 34 AB CD gives "1234ABCD".
        k21.terminal().setChipSerial(new byte[]{0x12, 0x34, (byte) 0xAB, (byte) 0xCD});

        TerminalController terminal = TerminalController.getInstance();

        assertEquals("TS7731000425", terminal.getProductCmd(TerminalController.PRODUCT_SN));
        assertEquals("1234ABCD", terminal.getSnKey());
        // Writing the serial number goes through to the K21, as its stored value shows.
        terminal.setProductCmd(TerminalController.PRODUCT_SN, "TS7731000426");
        assertEquals("TS7731000426", k21.terminal().serialNumber());
    }

    @Test
    public void beeperAndLightKeepWhatWasSetUntilTheK21IsReset() throws Exception {
        TerminalController terminal = TerminalController.getInstance();

        // The four beep values reach the K21 unchanged and in this order.
        terminal.setBeep(3, 150, 80, 2700);
        terminal.indicatorLight((byte) TerminalController.MODEOPEN, (byte) 5);

        assertArrayEquals(new int[]{3, 150, 80, 2700}, k21.terminal().beep());
        assertTrue(k21.terminal().lightFlashing());
        assertEquals(5, k21.terminal().lightInterval());
        // reset returns true and the K21 counts one reset, after which beep is null and the light
        // stops flashing.
        assertTrue(terminal.reset());
        assertEquals(1, k21.terminal().resets());
        assertNull(k21.terminal().beep());
        assertFalse(k21.terminal().lightFlashing());
    }

    @Test
    public void updateCountAndVoltageAreWhatTheK21CountedAndMeasured() throws Exception {
        k21.terminal().setUpdateCount(7);
        k21.terminal().setAdcReading(1, 845);

        TerminalController terminal = TerminalController.getInstance();

        // updateSystem returns the update count the K21 keeps.
        assertEquals(7, terminal.updateSystem());
        // 845 steps of 1024 at the 3.3 V reference
        assertEquals(new DecimalFormat("0.00").format(845 * 3.3 / 1024), terminal.getVolt(1));
    }
}
