package com.evretec.smartposapi.log;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evretec.aidl.logger.CollectorConfig;
import com.evretec.aidl.logger.LogConfig;

import devices.smartpos.LoggerServiceApp;
import devices.smartpos.ServiceApps;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    @Test
    public void collectsTheFilteredLinesIntoTheConfiguredFile() throws Exception {
        LoggerServiceApp logger = new LoggerServiceApp();
        ServiceApps.install("com.evretec.logcollector", 1, "com.evretec.logcollector", logger);
        Application context = RuntimeEnvironment.getApplication();
        LogService logService = new LogService(context);
        // An array lets the lambda write the result; it stays 0 until the bind callback runs.
        int[] bound = {0};
        logService.bind2(result -> bound[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CollectorConfig.RESULT_BIND_SUCCESS, bound[0]);

        // The trailing slash matters, because the expected file path is this string with the file
        // name appended directly.
        String logDir = new File(context.getFilesDir(), "logs").getPath() + "/";
        LogConfigList configs = new LogConfigList();
        configs.add(new LogConfig.Builder("logcat.txt").collectorType(LogConfig.COLLECTOR_TYPE_LOGGER)
                .filters(new String[] {"Payment"}).build());
        logService.setup2(new CollectorConfig(logDir, CollectorConfig.DISPATCHER_TYPE_SINGLE), configs);
        assertEquals(0, logService.startService());
        // Only the line containing the Payment filter should reach the file; the Wifi line is
        // dropped.
        logger.log(LogConfig.COLLECTOR_TYPE_LOGGER, "I/Payment: sale approved");
        logger.log(LogConfig.COLLECTOR_TYPE_LOGGER, "D/Wifi: scan done");
        assertEquals(0, logService.stopService());

        assertEquals(logDir, logService.getCollectorConfig().getLogPath());
        assertEquals(logDir + "logcat.txt", logService.getLogFilePath());
        // The file is read after stopService and must hold the kept line with its newline and
        // nothing else.
        assertEquals("I/Payment: sale approved\n", new String(
                Files.readAllBytes(new File(logService.getLogFilePath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void syncStartAndStopBeforeBindingAnswerNotBound() {
        LogService logService = new LogService(RuntimeEnvironment.getApplication());

        // Without bind2, both sync calls answer ERROR_NOT_BOUND rather than throwing.
        assertEquals(LogService.ERROR_NOT_BOUND, logService.startSync());
        assertEquals(LogService.ERROR_NOT_BOUND, logService.stopSync());
    }
}
