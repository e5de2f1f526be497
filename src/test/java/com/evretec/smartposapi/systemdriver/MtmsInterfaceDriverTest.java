package com.evretec.smartposapi.systemdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import devices.smartpos.MtmsServiceApp;
import devices.smartpos.ServiceApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MtmsInterfaceDriverTest {

    @Test
    public void setMtmsEnableValSwitchesWhatGetMtmsEnableValReads() {
        ServiceApps.install("com.evretec.mtms", 1, "com.evretec.aidl.MtmsInterface", new MtmsServiceApp(0));
        MtmsInterfaceDriver driver = MtmsInterfaceDriver.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(driver.init());
        // The service connection is delivered here.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(driver.getMtmsEnableVal());
        assertTrue(driver.setMtmsEnableVal(true));
        assertTrue(driver.getMtmsEnableVal());
    }

    @Test
    public void initAfterReleasesBindsTheServiceAgain() {
        ServiceApps.install("com.evretec.mtms", 1, "com.evretec.aidl.MtmsInterface", new MtmsServiceApp(0));
        Application app = RuntimeEnvironment.getApplication();
        MtmsInterfaceDriver driver = MtmsInterfaceDriver.getInstance(app);
        assertTrue(driver.init());
        shadowOf(Looper.getMainLooper()).idle();
        driver.releases();
        // releases must unbind, leaving no bound connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        assertTrue(driver.init());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one connection after rebinding, so a second init does not stack a second
        // binding.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(driver.setMtmsEnableVal(true));
        driver.releases();
    }
}
