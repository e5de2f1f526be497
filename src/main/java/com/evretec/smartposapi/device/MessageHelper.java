/*
 * Keeps integer counters in a Java properties file at a fixed path. Every read and write reloads
 * the whole file, so no state is held in memory between calls.
 */
package com.evretec.smartposapi.device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MessageHelper {

    private static Properties getProperties() {
        // If the file cannot be opened or read, the empty or partly loaded Properties is returned,
        // so missing keys read as 0.
        Properties props = new Properties();
        InputStream in;
        try {
            in = new FileInputStream("/data/Socsiconfig/HWcount");
            props.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }

    public static int getProperty(String key) {
        // A missing key yields 0; a stored value that is not a decimal integer makes
        // Integer.valueOf throw NumberFormatException.
        String value = getProperties().getProperty(key);
        if (value == null) {
            value = "0";
        }
        return Integer.valueOf(value);
    }

    private static void setProperty(String key, String value) {
        // Loading first keeps the other keys, because the file is truncated and rewritten with the
        // full set.
        Properties props = getProperties();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream("/data/Socsiconfig/HWcount", false);
            props.setProperty(key, value);
            props.store(fos, "The New properties file");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
