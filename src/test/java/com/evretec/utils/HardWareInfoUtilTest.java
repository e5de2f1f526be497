package com.evretec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.terminal.TerminalManager;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;
import devices.k21.TerminalInfo;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class HardWareInfoUtilTest {

    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
    }

    @Test
    public void offlinePinIsSupportedUnlessTheK21PinPadIsTheTouchScreen() {
        k21.terminal().setProductionString(TerminalInfo.TAG_HARDWARE_INFO,
                "<hardwareinfo><k21info><PIN>KEYPAD</PIN></k21info></hardwareinfo>");
        // The two calls give different answers after the string changes, so the stored info is
        // read again on each call rather than cached in the singleton.
        assertEquals(1, HardWareInfoUtil.getInstance().isSupportOfflinePin());

        k21.terminal().setProductionString(TerminalInfo.TAG_HARDWARE_INFO,
                "<hardwareinfo><k21info><PIN>AND/K21</PIN></k21info></hardwareinfo>");
        assertEquals(0, HardWareInfoUtil.getInstance().isSupportOfflinePin());
    }

    @Test
    public void parseKeepsTheValuesWhenAContainerTagIsDirectlyFollowedByAChildTag() throws Exception {
        k21.terminal().setProductionString(TerminalInfo.TAG_HARDWARE_INFO,
                "<hardwareinfo><M_B>GY01</M_B><k21info><PIN>KEYPAD</PIN></k21info></hardwareinfo>");
        HardWareInfoUtil util = HardWareInfoUtil.getInstance();
        // init must succeed on the info fetched through TerminalManager before parse can return
        // values from it.
        assertTrue(util.init(TerminalManager.getInstance().getHardwareInfo()));
        Map<String, String> info = util.parse();

        // M_B is a leaf outside k21info and PIN is a leaf inside it, yet both land in the same
        // flat map.
        assertEquals("GY01", info.get("M_B"));
        assertEquals("KEYPAD", info.get("PIN"));
    }
}
