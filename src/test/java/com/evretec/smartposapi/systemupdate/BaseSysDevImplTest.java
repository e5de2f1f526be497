/*
 * Checks that the device layer DevFactory returns for a plain Robolectric application reports a
 * failed APK install instead of blocking. It does so both for a path with no file and for a real
 * file, and the 10 second timeout turns a hang into a test failure.
 */
package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseSysDevImplTest {

    @Test(timeout = 10000)
    public void silentInstallIsRefusedWhereThePackageManagerLacksIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IBaseSysDev dev = DevFactory.getIBaseSysDev(app);
        assertFalse(dev.installApk(app, new File(app.getCacheDir(), "missing.apk").getPath()));

        // Android 35 has no installPackage(..., VerificationParams, ...): the install reports
        // failure instead of waiting for an install that never starts.
        File apk = new File(app.getCacheDir(), "menu.apk");
        // The four bytes are the zip local-header signature, so the file exists and starts like an
        // archive, and only the install step itself can fail.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        assertFalse(dev.installApk(app, apk.getPath()));
    }
}
