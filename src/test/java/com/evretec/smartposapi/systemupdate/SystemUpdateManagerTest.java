/*
 * Feeds SystemUpdateManager a ROM update package whose version is older than the terminal's
 * display id. It expects the install to be skipped with a message while the update still ends with
 * success. The package is built in memory as a zip of per-part zips, each carrying a softwares.xml
 * that names the part, its version and its payload file. The listener records every message and
 * signals the end.
 */
package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import devices.k21.K21TestApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class SystemUpdateManagerTest {

    @Test
    public void romOlderThanTheTerminalsIsNotInstalled() throws Exception {
        K21TestApp app = K21TestApp.start();
        // The terminal is stamped 201806011031 and the package below carries 201705011031 with the
        // same V1.1.1 prefix, so only the numeric stamp makes the package older.
        ShadowSystemProperties.override("ro.build.display.id", "V1.1.1.201806011031 UMS");
        File update = new File(app.getCacheDir(), "update.zip");
        writeUpdatePackage(update, "ROM", "V1.1.1.201705011031 UMS");

        Listener listener = new Listener();
        // True means the update was accepted; the outcome comes through the listener from another
        // thread.
        assertTrue(SystemUpdateManager.getInstance(app).updateSystem(update.getPath(), "P1", listener));
        assertTrue("onEndUpdate " + listener.messages, listener.end.await(30, TimeUnit.SECONDS));
        // Joining the thread that called onEndUpdate lets the manager finish its own work after
        // the callback before the test ends.
        listener.worker.join(10000);

        assertTrue(listener.messages.contains("要升级的ROM版本低于终端现有版本，不更新"));
        // An empty reason means result was true, because a failed end is recorded with the
        // "failed: " prefix.
        assertEquals("", listener.reason);
    }

    /** An update package: a zip holding one zip per part, each with its softwares.xml. */
    private static void writeUpdatePackage(File file, String name, String version) throws IOException {
        // The part zip is written to memory first, so that it can be stored as a single entry of
        // the outer zip named after the part.
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(part)) {
            put(zip, "softwares.xml", ("<software><name>" + name + "</name><version>" + version
                    + "</version><file>update.zip</file></software>").getBytes(StandardCharsets.UTF_8));
            put(zip, "update.zip", "ota".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = new FileOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, name + ".zip", part.toByteArray());
        }
    }

    private static void put(ZipOutputStream zip, String entry, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * Callbacks run on the manager's thread while the test thread reads the fields, hence the
     * copy-on-write list and the volatile fields.
     */
    private static final class Listener implements SystemUpdateListener {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        final CountDownLatch end = new CountDownLatch(1);
        volatile String reason;
        volatile Thread worker;

        @Override
        public void onProgressMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onWaitResult(String message) {
            messages.add(message);
        }

        @Override
        public void onEndUpdate(boolean result, String reason) {
            // Folding result into reason lets the single equality check cover both values.
            this.reason = result ? reason : "failed: " + reason;
            worker = Thread.currentThread();
            end.countDown();
        }
    }
}
