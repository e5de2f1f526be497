// Stand-in for the terminal's log collector service app (action com.evretec.logcollector), which
// can't be had here. The system's log lines reach it through log(), as logcat, the radio log,
// dmesg or a memory dump would reach the real collector.
package devices.smartpos;

import android.os.RemoteException;

import com.evretec.aidl.logger.CollectorConfig;
import com.evretec.aidl.logger.ILogAidlInterface;
import com.evretec.aidl.logger.LogConfig;
import com.evretec.aidl.logger.OnLoggerRunningListenner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the log collector: keeps the configuration it was set up with and, while started,
 * writes each log line of a configured collector type that passes the config's filters to that
 * config's file, at the collector's log path followed by the config's path. Result codes are the
 * ones CollectorConfig names.
 */
public class LoggerServiceApp extends ILogAidlInterface.Stub {

    private CollectorConfig collector;
    private List<LogConfig> logConfigs;
    private OnLoggerRunningListenner listener;
    private boolean running;

    /** A line the system logs on the given collector type (LogConfig.COLLECTOR_TYPE_*). */
    public synchronized void log(int collectorType, String line) throws IOException {
        if (!running) {
            return;
        }
        for (LogConfig config : logConfigs) {
            if (config.getCollectorType() == collectorType && passes(config, line)) {
                try (FileOutputStream out = new FileOutputStream(fileOf(config), true)) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static boolean passes(LogConfig config, String line) {
        String[] filters = config.getFilters();
        if (filters == null || filters.length == 0) {
            return true;
        }
        for (String filter : filters) {
            if (line.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    private File fileOf(LogConfig config) {
        return new File(collector.getLogPath() + config.getPath());
    }

    @Override
    public synchronized void setCallback(OnLoggerRunningListenner listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setup(CollectorConfig config, List<LogConfig> logConfigs) throws RemoteException {
        this.collector = config;
        this.logConfigs = logConfigs == null ? new ArrayList<LogConfig>() : new ArrayList<>(logConfigs);
        if (listener != null) {
            listener.onSetup(CollectorConfig.RESULT_SETUP_SUCCESS);
        }
        if (config != null && config.getAutoStart()) {
            start();
        }
    }

    @Override
    public synchronized int startSync() {
        if (collector == null || logConfigs.isEmpty()) {
            return CollectorConfig.RESULT_START_ERROR_ORTHER;
        }
        for (LogConfig config : logConfigs) {
            File file = fileOf(config);
            File dir = file.getParentFile();
            try {
                if (dir != null) {
                    dir.mkdirs();
                }
                if (!file.exists() && !file.createNewFile()) {
                    return CollectorConfig.RESULT_START_ERROR_CREATE_LOG_FILE;
                }
            } catch (IOException e) {
                return CollectorConfig.RESULT_START_ERROR_CREATE_LOG_FILE;
            }
        }
        running = true;
        return CollectorConfig.RESULT_START_SUCCESS;
    }

    @Override
    public synchronized void start() throws RemoteException {
        int result = startSync();
        if (listener != null) {
            listener.onStarted(result);
        }
    }

    @Override
    public synchronized int stopSync() {
        if (!running) {
            return CollectorConfig.RESULT_STOP_SERVICE_NOT_RUNNING;
        }
        running = false;
        return CollectorConfig.RESULT_STOP_SUCCESS;
    }

    @Override
    public synchronized void stop() throws RemoteException {
        int result = stopSync();
        if (listener != null) {
            listener.onStoped(result);
        }
    }

    @Override
    public synchronized boolean getStatus() {
        return running;
    }

    @Override
    public synchronized void clear() throws RemoteException {
        if (collector != null) {
            for (LogConfig config : logConfigs) {
                fileOf(config).delete();
            }
        }
        if (listener != null) {
            listener.onClear(CollectorConfig.RESULT_CLEAR_SUCCESS, collector, logConfigs);
        }
    }

    @Override
    public synchronized CollectorConfig getCollectorConfig() {
        return collector;
    }

    @Override
    public synchronized List<LogConfig> getLogConfigs() {
        return logConfigs;
    }
}
