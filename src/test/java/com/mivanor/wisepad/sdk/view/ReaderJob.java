package com.mivanor.wisepad.sdk.view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mivanor.wisepad.sdk.GatewayJob;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the sale screens' tests: the gateway stand-in (GatewayJob), a WisePad paired over
 * Bluetooth with BLUETOOTH_CONNECT granted, and the reader's service bound the way Android binds
 * it. The tests play the guest at the reader and the activity stack.
 */
public abstract class ReaderJob extends GatewayJob {

    /** A swiped Visa card ending 0119 (ASHA RAO, expiry 12/28, service code 101: no PIN). */
    protected static final String TRACK1 = "%B4761739001010119^RAO/ASHA^2812101000000000000?";
    /**
     * This is track 2 of the same card: the PAN, then '=', expiry 2812 and service code 101,
     * matching track 1.
     */
    protected static final String TRACK2 = ";4761739001010119=28121010000012300000?";

    @Before
    public void pairReader() {
        Application app = RuntimeEnvironment.getApplication();
        // From Android 12, reading bonded devices and their names needs BLUETOOTH_CONNECT. Without
        // it the reader list would be empty or throw.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice wisepad = adapter.getRemoteDevice("00:0C:BF:12:34:56");
        shadowOf(wisepad).setName("WisePad 2");
        // The WisePad is the only bonded device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(wisepad));
        // The screens bind through bindService, and Robolectric hands them this instance's binder,
        // so every test talks to one created service.
        MSWisepadDeviceController service = Robolectric.buildService(MSWisepadDeviceController.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MSWisepadDeviceController.class), service.onBind(new Intent()));
    }

    /** Lets this much time pass on the main thread (the screens' delayed steps run). */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, where the gateway's answers arrive, until done (at most 20 s). */
    protected static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is wall-clock time, not looper time, because the gateway answers from other
        // threads. The 10 ms sleep lets them run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs only what is already due and doesn't move the looper clock. Delayed steps
            // need idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The activity the caller starts for result next, as Android starts it (once it is asked for). */
    protected static Intent startedBy(Activity caller) throws InterruptedException {
        // The peek leaves the intent queued. The get below consumes it, so a later call sees the
        // next started activity.
        runUntil(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        return shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    /** Creates, starts and resumes the activity the intent names. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, as it is when
        // first shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Gives the finished activity's result to the activity that started it with startedWith. */
    protected static void returnResult(Activity finished, Activity caller, Intent startedWith) {
        // Both the code and the intent are read from the finished activity, so a null result
        // intent is passed on as null.
        shadowOf(caller).receiveResult(startedWith, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
