package com.evretec.smartposapi.systemdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evretec.aidl.driveupdate.UpdateInfo;

import devices.smartpos.DriveUpdateServiceApp;
import devices.smartpos.ServiceApps;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemDriveUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void driverPackageIsInstalledByTheUpdateService() throws Exception {
        ServiceApps.install("com.evretec.updateservice", 1, "com.evretec.aidlserver.UpdateService",
                new DriveUpdateServiceApp("k21", "1.0.0", "printer", "2.3.1"));
        SystemDriveUpdate update = SystemDriveUpdate.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(update.init());
        shadowOf(Looper.getMainLooper()).idle();
        // Drivers are joined as name=version, with ; between them.
        assertEquals("k21=1.0.0;printer=2.3.1", update.getTmDriveVer());

        File pkg = folder.newFile("drivers.zip");
        // Try-with-resources closes the zip before the update, so the file is complete when it is
        // read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            // The entry name carries the driver and its new version, and both reappear in the
            // progress message and the version string.
            zip.putNextEntry(new ZipEntry("k21_1.1.0.bin"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
        }
        // A thread-safe list is used because the listener may be called off the test thread. The
        // end message goes through a queue polled for 5 s.
        List<String> progress = new CopyOnWriteArrayList<>();
        BlockingQueue<String> end = new ArrayBlockingQueue<>(1);
        assertTrue(update.updatePackage(pkg.getPath(), new DriveUpdateListener() {
            @Override
            public void onProgressMessage(String message) {
                progress.add(message);
            }

            @Override
            public void onEndUpdate(boolean success, String message) {
                end.add(success + ": " + message);
            }
        }));

        // A null from poll means onEndUpdate did not arrive within 5 s.
        assertEquals("true: 1 drivers updated", end.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("checking drivers.zip", "installed k21 1.1.0"), progress);
        assertEquals("k21=1.1.0;printer=2.3.1", update.getTmDriveVer());
        assertEquals(Arrays.asList("k21 1.1.0"), describe(update.getUpdateResult()));
        // The original list still holds the versions from before the update, including 1.0.0 for
        // k21.
        assertEquals(Arrays.asList("k21 1.0.0", "printer 2.3.1"), describe(update.getTmDriveVerOri()));
    }

    /**
     * Turns each UpdateInfo into its name and version joined by a space, failing first if the list
     * is null.
     */
    private static List<String> describe(List<UpdateInfo> drivers) {
        assertNotNull(drivers);
        List<String> out = new ArrayList<>();
        for (UpdateInfo driver : drivers) {
            out.add(driver.getName() + " " + driver.getVersion());
        }
        return out;
    }
}
