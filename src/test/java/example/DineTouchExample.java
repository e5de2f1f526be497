package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bbpos.bbdevice.BBDeviceController;
import com.belsavia.dine_touch_pos.MainActivity;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.view.MSAARHandlerActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity;

import devices.gateway.GatewayStandIn;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Dine Touch app taking a card payment: this class plays the Dart side (it listens on the
 * device and payment result streams and calls makeTransaction), the guest at the card reader and
 * Android's activity stack, and prints what comes back on each stream.
 */
@RunWith(RobolectricTestRunner.class)
public class DineTouchExample {

    @Test
    public void takeACardPayment() throws Exception {
        Application app = androidWithAPairedWisePad();
        GatewayStandIn gateway = new GatewayStandIn();
        gateway.start();
        SessionState.getInstance().initialize(app);
        gateway.pointSdkHere();

        // Dart: the app starts and listens on both streams
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        dart.listen("com.belsavia.dine_touch_pos/device", printer("device"));
        dart.listen("com.belsavia.dine_touch_pos/payment_result", printer("payment_result"));
        // This runs the main looper for one simulated second, so both listen calls are handled
        // before the payment starts.
        idle(1000);

        // Dart: table 12 pays 480 by card
        dart.invokeMethod("com.belsavia.dine_touch_pos/payment", "makeTransaction",
                Map.of("username", "9000000001", "password", "pass123", "Amount", "480",
                        "Reciept", "T12-0041", "Notes", "table 12"),
                () -> System.out.println("[payment] not implemented"));

        // Android runs the screens the sale starts; the guest swipes the card and signs
        MSAARHandlerActivity handler = next(main, MSAARHandlerActivity.class);
        MSCardSaleActivity sale = next(handler, MSCardSaleActivity.class);
        idle(1000);
        Thread.sleep(2000); // the guest takes out the card (the SDK sends one gateway call per 2 s)
        BBDeviceController.swipeCard("%B4761739001010119^RAO/ASHA^2812101000000000000?",
                ";4761739001010119=28121010000012300000?");
        // The gateway answers from another thread, so idling once could find nothing queued yet.
        // runUntil keeps polling.
        runUntil(sale::isFinishing);
        // Robolectric does not deliver results between activities built this way, so the result is
        // handed back by hand.
        back(sale, handler);

        MSCardSaleSignatureActivity signature = next(handler, MSCardSaleSignatureActivity.class);
        // The pad gets one stroke before the signature is submitted.
        sign(signature.findViewById(R.id.cardsalereceiptview_CSRV_receipt));
        signature.findViewById(R.id.creditsale_BTN_submitsignature).performClick();
        // The confirmation dialog appears only once the gateway has answered.
        runUntil(() -> dialogWith(R.id.customdlg_sdk_BTN_yes) != null);
        dialogWith(R.id.customdlg_sdk_BTN_yes).findViewById(R.id.customdlg_sdk_BTN_yes).performClick();
        back(signature, handler);
        back(handler, main);
        // This runs what is due now, so the final result events reach the printers before the
        // ledger is read.
        idle(0);

        System.out.println("[gateway] " + gateway.ledger().last());
        gateway.stop();
    }

    /** Bluetooth on, BLUETOOTH_CONNECT granted, a WisePad paired, its service bound as Android does. */
    private static Application androidWithAPairedWisePad() {
        Application app = RuntimeEnvironment.getApplication();
        // BLUETOOTH_CONNECT is needed to read bonded devices and their names on Android 12 and
        // later.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice wisepad = adapter.getRemoteDevice("00:0C:BF:12:34:56");
        shadowOf(wisepad).setName("WisePad 2");
        shadowOf(adapter).setBondedDevices(Collections.singleton(wisepad));
        MSWisepadDeviceController reader = Robolectric.buildService(MSWisepadDeviceController.class).create().get();
        // bindService to MSWisepadDeviceController then connects to this reader's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MSWisepadDeviceController.class), reader.onBind(new Intent()));
        return app;
    }

    private static EventChannel.EventSink printer(String stream) {
        return new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println("[" + stream + "] " + event);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("[" + stream + "] error " + code + ": " + message);
            }
        };
    }

    /** The activity the caller started for result, created and resumed as Android does. */
    private static <T extends Activity> T next(Activity caller, Class<T> type) throws InterruptedException {
        // peek does not consume the start, so waiting never loses it.
        runUntil(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        // get consumes the start, so the next call sees only a later one.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        System.out.println("[android] " + caller.getClass().getSimpleName() + " starts " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The finished activity's result goes back to the activity that started it. */
    private static void back(Activity finished, Activity caller) {
        // The request intent tells which startActivityForResult call this result answers.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        // This is one stroke: down, move and up, 20 ms apart.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60f, 420f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140f, 470f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 220f, 430f, 0));
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock and runs the delayed messages that fall due within
        // millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread, where the gateway's answers arrive, until done (at most 30 s). */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // This uses the wall clock, not the looper clock, because the answers come from other
        // threads.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("nothing came back within 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives other threads time to post to the main looper.
            Thread.sleep(10);
        }
    }

    /** The latest dialog shown, when it holds a view with this id. */
    private static Dialog dialogWith(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is null when no dialog has been shown, or when the latest one lacks this view.
        return dialog != null && dialog.findViewById(id) != null ? dialog : null;
    }
}
