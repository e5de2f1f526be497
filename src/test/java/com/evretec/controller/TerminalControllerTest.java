package com.evretec.controller;

import static org.junit.Assert.assertEquals;

import com.evretec.smartposapi.terminal.DeviceInfo;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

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
        k21.terminal().setChipSerial(new byte[]{0x12, 0x34, (byte) 0xAB, (byte) 0xCD});

        TerminalController terminal = TerminalController.getInstance();

        assertEquals("TS7731000425", terminal.getProductCmd(TerminalController.PRODUCT_SN));
        assertEquals("1234ABCD", terminal.getSnKey());
        terminal.setProductCmd(TerminalController.PRODUCT_SN, "TS7731000426");
        assertEquals("TS7731000426", k21.terminal().serialNumber());
    }
}
