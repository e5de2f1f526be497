/*
 * Checks terminal-level commands: the device model read from the K21 application version, the
 * self-test after the K21 reports an attack, and firmware upgrades whose image stream fails part
 * way. The upgrade tests hand TerminalCommand2 a stream built from a 3000-byte image and a failing
 * source, and collect the result through a callback into a queue. A poll with a timeout waits for
 * that result, and the K21's command log shows whether any image packet was sent.
 */
package com.evretec.command.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.terminal.OnUpdateCallback;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
        // The expected values below come from this string: type 4 and version 107 for "V1.0.7".
        k21.terminal().setAppVersion("I80-K21 V1.0.7");

        DeviceModel model = TerminalCommand2.getInstance().getDeviceModel();

        assertEquals(4, model.getType());
        assertEquals(107, model.getVersion());
    }

    @Test
    public void selfTestFailsOnceTheK21HasSeenAnAttack() throws Exception {
        TerminalCommand2 terminal = TerminalCommand2.getInstance();

        assertTrue(terminal.isSelfTestOk());
        // Once the K21 reports its security state as not OK, isSelfTestOk turns false.
        k21.setSecurityOk(false);
        assertFalse(terminal.isSelfTestOk());
    }

    @Test
    public void upgradeStopsWithAnErrorAndSendsNothingWhenTheImageBreaksOffMidRead() throws Exception {
        TerminalCommand2 terminal = TerminalCommand2.getInstance();
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();

        terminal.upgradeWithMd5Check(imageBreakingOff(), recording(outcome));
        // poll returns null after 10 seconds, so a missing callback fails the assertion instead of
        // hanging the test.
        assertEquals("error E199", outcome.poll(10, TimeUnit.SECONDS));
        // Both upgrade paths must end with the same error code for a stream that breaks off.
        terminal.upgradeFirmware(imageBreakingOff(), recording(outcome));
        assertEquals("error E199", outcome.poll(10, TimeUnit.SECONDS));

        assertFalse(k21.commandsReceived().contains("1D09")); // no image packet went to the K21
    }

    @Test
    public void upgradeReportsAnUnexpectedReadFailureAndTakesTheNextUpgrade() throws Exception {
        TerminalCommand2 terminal = TerminalCommand2.getInstance();
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();

        terminal.upgradeWithMd5Check(imageFailingUnexpectedly(), recording(outcome));
        // A failure that is not an IOException ends with the "Other error" code.
        assertEquals("error Other error", outcome.poll(10, TimeUnit.SECONDS));

        // The next upgrade still runs and reports its own error, so the earlier failure did not
        // leave the upgrade blocked.
        terminal.upgradeWithMd5Check(imageBreakingOff(), recording(outcome));
        assertEquals("error E199", outcome.poll(10, TimeUnit.SECONDS));
    }

    /** 3000 bytes of an image, then the source fails with an IOException (a pipe nobody writes to). */
    private static InputStream imageBreakingOff() {
        // SequenceInputStream gives the 3000 zero bytes, then reading the unconnected
        // PipedInputStream throws an IOException.
        return new SequenceInputStream(new ByteArrayInputStream(new byte[3000]), new PipedInputStream());
    }

    /** 3000 bytes of an image, then reading the source throws a NullPointerException. */
    private static InputStream imageFailingUnexpectedly() {
        // After the first stream ends, SequenceInputStream takes the next element, finds it null
        // and throws a NullPointerException.
        return new SequenceInputStream(Collections.enumeration(
                Arrays.asList(new ByteArrayInputStream(new byte[3000]), (InputStream) null)));
    }

    /** Records the upgrade's end: "error CODE" or "end true|false". */
    private static OnUpdateCallback recording(BlockingQueue<String> outcome) {
        // Progress is ignored; only errors and the end of the upgrade are queued, in the order
        // they arrive.
        return new OnUpdateCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(String errCode, String errDesc) {
                outcome.add("error " + errCode);
            }

            @Override
            public void onEndUpdate(boolean success) {
                outcome.add("end " + success);
            }
        };
    }
}
