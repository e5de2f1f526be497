/*
 * Writes one day's log into the terminal log folder, collects that day asynchronously and waits on
 * a latch for the callback. The success flag, the output path and the exact output text are then
 * checked, and the day file is deleted afterwards.
 */
package com.evretec.smartposapi.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogArrangerTest {

    /** The terminal's daily log folder; the date sits at characters 10 to 18 of a name. */
    private static final File LOG_DIR = new File("/sdcard/intllog/log");

    @Test
    public void emptyLineInTheDaysLogDoesNotEndTheCollection() throws Exception {
        LOG_DIR.mkdirs();
        // "arrangeB__" is ten characters long, so characters 10 to 18 read "20310415", the day
        // being collected.
        File day = new File(LOG_DIR, "arrangeB__20310415.log");
        // The day-closed line carries the previous day's date and is expected to be left out; the
        // empty line after it must not stop reading, so the later line is still collected.
        Files.write(day.toPath(), ("04-14 23:59 I/Payment: day closed\n\n"
                + "04-15 09:00 I/Payment: sale approved\n").getBytes(StandardCharsets.UTF_8));
        boolean[] success = {false};
        String[] path = {null};
        CountDownLatch done = new CountDownLatch(1);
        try {
            assertTrue(LogArranger.getInstance().collectLogsAsync("20310415", "20310415", (ok, file) -> {
                success[0] = ok;
                path[0] = file;
                done.countDown();
            }));
            assertTrue(done.await(10, TimeUnit.SECONDS));

            assertTrue(success[0]);
            // The collected log always lands in this fixed file.
            assertEquals("/tmp/appLog.txt", path[0]);
            assertEquals("04-15 09:00 I/Payment: sale approved\n", new String(
                    Files.readAllBytes(new File(path[0]).toPath()), StandardCharsets.UTF_8));
        } finally {
            day.delete();
        }
    }
}
