package com.evretec.smartposapi.device.usagerecord;

import com.evretec.utils.CloseUtils;
import com.evretec.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Device usage counters (boots, normal shutdowns, card searches, ...) kept by name in a properties
 * file next to the device's other counters in /data/Socsiconfig, so they survive restarts.
 */
public class UsageRecordManager {

    private static final String TAG = "UsageRecordManager";
    private static final String RECORD_FILE = "/data/Socsiconfig/UsageRecord";

    private static UsageRecordManager instance;

    private UsageRecordManager() {
    }

    public static synchronized UsageRecordManager getInstance() {
        if (instance == null) {
            instance = new UsageRecordManager();
        }
        return instance;
    }

    /** Boots counted by updateUsage("bootEntry", ...). */
    public int getBootEntry() {
        return (int) getValue("bootEntry");
    }

    /** Normal shutdowns counted by updateUsage("normal_shuntdown_counts", ...). */
    public int getNormalShuntdownCounts() {
        return (int) getValue("normal_shuntdown_counts");
    }

    /**
     * Adds count to the named counter and stores it; a counter never set starts at 0.
     */
    public synchronized void updateUsage(String key, int count) {
        // Properties does not accept a null key, so such a call is ignored.
        if (key == null) {
            return;
        }
        Properties records = load();
        // A missing or unparsable value counts as 0, so a corrupt entry restarts from count.
        double value = parse(records.getProperty(key)) + count;
        // Whole values are written without a fraction, so 4 + 1 is stored as "5" and not "5.0".
        records.setProperty(key, value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
        File file = new File(RECORD_FILE);
        File dir = file.getParentFile();
        // Without the directory nothing is stored and this increment is lost.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return;
        }
        FileOutputStream out = null;
        try {
            // false truncates the file, and the whole set of counters is rewritten; a failed store
            // is only logged.
            out = new FileOutputStream(file, false);
            records.store(out, "usage record");
        } catch (IOException e) {
            Log.e(TAG, "store " + key + " failed: " + e);
        } finally {
            CloseUtils.closeIO(out);
        }
    }

    /** Current value of the named counter, 0 when never set. */
    synchronized double getValue(String key) {
        // The file is read on every call, so a value stored by updateUsage is seen at once.
        return parse(load().getProperty(key));
    }

    private Properties load() {
        Properties records = new Properties();
        File file = new File(RECORD_FILE);
        // With no file yet, every counter reads 0.
        if (!file.isFile()) {
            return records;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            records.load(in);
        } catch (IOException e) {
            // A read error is only logged; counters missing from the result read as 0.
            Log.e(TAG, "read " + RECORD_FILE + " failed: " + e);
        } finally {
            CloseUtils.closeIO(in);
        }
        return records;
    }

    private static double parse(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // Both "5" and " 5.0 " parse; any other text reads as 0.
            return 0;
        }
    }
}
