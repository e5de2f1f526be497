package com.evretec.smartposapi.apiservice.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.evretec.smartposapi.DeviceMaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The terminal keeps the apps it installed from TMS as privdata/app/&lt;folder&gt;/&lt;file&gt;.apk under
 * the working directory; the test puts two there and installs them in the package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivdataHelperTest {

    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    private final File privdata = new File("privdata");
    private boolean createdPrivdata;

    @Before
    public void installApps() throws Exception {
        // Recorded before anything is created, so teardown removes privdata only if this test made
        // it.
        createdPrivdata = !privdata.exists();
        // DeviceMaster gets the application before PrivdataHelper is used.
        DeviceMaster.getInstance().init(RuntimeEnvironment.getApplication());
        install("dinetouch", "DineTouch.apk", "com.belsavia.dine_touch_pos", "2.4.1", 241);
        install("kitchen", "KitchenDisplay.apk", "com.belsavia.kitchen", "1.0.3", 103);
    }

    @After
    public void removeApps() {
        delete(new File(privdata, "app/dinetouch"));
        delete(new File(privdata, "app/kitchen"));
        if (createdPrivdata) {
            delete(privdata);
        }
    }

    @Test
    public void installedAppsAreListedWithNameVersionAndPackage() {
        List<String> apps = new ArrayList<>();
        for (TmsAppInfo app : PrivdataHelper.getInstance().getApps()) {
            // path holds the folder name, as the expected strings show.
            apps.add(app.appName + " " + app.versionName + " " + app.versionCode + " " + app.packageName + " " + app.path);
        }
        // Sorted so the assertion does not depend on the order getApps returns.
        Collections.sort(apps);

        assertEquals(Arrays.asList(
                "DineTouch.apk 2.4.1 241 com.belsavia.dine_touch_pos dinetouch",
                "KitchenDisplay.apk 1.0.3 103 com.belsavia.kitchen kitchen"), apps);
    }

    private void install(String folder, String file, String packageName, String versionName, int versionCode)
            throws Exception {
        File apk = new File(privdata, "app/" + folder + "/" + file);
        // mkdirs returns false when the folder already exists, so an existing directory is
        // accepted too.
        assertTrue(apk.getParentFile().mkdirs() || apk.getParentFile().isDirectory());
        // createNewFile is false for a file left from an earlier run, which isFile then accepts.
        assertTrue(apk.createNewFile() || apk.isFile());

        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // sourceDir points at the empty apk so the package entry can be matched to its file.
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are deleted first because File.delete only removes an empty directory; a failed
        // delete is ignored.
        file.delete();
    }
}
