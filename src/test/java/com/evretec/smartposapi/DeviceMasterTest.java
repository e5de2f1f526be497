/*
 * Checks DeviceMaster's report of every device state in a fixed order, and that the printer state
 * follows the K21's paper state. Setup mounts external storage with free space and adds two
 * cameras, so the SD card and camera states can read as normal.
 */
package com.evretec.smartposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.Environment;

import devices.k21.K21TestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class DeviceMasterTest {

    private K21TestApp app;

    @Before
    public void terminal() throws Exception {
        app = K21TestApp.start();
        // a mounted SD card with 512 MiB free, a rear and a front camera
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 262144 blocks in total, of which 131072 are free and available, so the card is half
        // full.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 262144, 131072, 131072);
        // Camera ids 0 and 1 give the two camera entries expected in the list.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
    }

    @Test
    public void allDeviceStatesComeInTheirFixedOrder() {
        DeviceMaster master = DeviceMaster.getInstance();
        // init must succeed with the application before any state is read.
        assertTrue(master.init(RuntimeEnvironment.getApplication()));

        List<String> states = new ArrayList<>();
        for (DeviceState state : master.getAllDeviceStates()) {
            // Each state becomes its type in hex, "=" and its code, so type 0x71 with code 00
            // reads "71=00".
            states.add(Integer.toHexString(state.getStateType()) + "=" + state.getStateCode());
        }
        // SD card, PIN pad, front and rear camera, printer, IC slots 1 and 2 (2 is always abnormal),
        // contactless reader, SAM slots 1 and 2
        assertEquals(Arrays.asList("71=00", "51=00", "61=00", "62=00", "11=00", "21=00", "22=80", "31=00",
                "41=00", "42=00"), states);

        app.k21().printer().setPaper(false);
        // Only the printer is queried after paper runs out, and its code changes to paper out.
        assertEquals(DeviceState.CODE_PRINTER_PAPER_OUT, master.getDeviceState(DeviceMaster.PRINTER).getStateCode());
    }
}
