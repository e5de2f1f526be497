package com.evretec.smartposapi.system;

import static org.junit.Assert.assertEquals;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class SystemSettingsTest {

    @Test
    public void selfTestReportNamesThePrinterThatIsOutOfPaper() throws Exception {
        K21StandIn k21 = K21TestApp.start().k21();
        // Only the printer loses paper, so every other device must still report 1.
        k21.printer().setPaper(false);

        String path = SystemSettings.getInstance().getSelfTestReport();

        String report = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        // One key=value line per device, the last one also ending in a newline. Printer appears
        // twice, and both lines turn 0.
        assertEquals("msr=1\niccCardReader=1\nrfCardReader=1\nPsamCard1=1\nPsamCard2=1\nidCardReader=1\n"
                + "printer=0\nprinter=0\npinpad=1\nserialPort=1\nled=1\nsignature=1\nbeeper=1\nscanner=1\n"
                + "tfCard=1\n", report);
    }
}
