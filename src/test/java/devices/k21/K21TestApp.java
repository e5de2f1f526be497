package devices.k21;

import android.app.Application;

import com.evretec.SoSDKManager;
import com.evretec.command.Transfer;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The test's Application on a terminal whose ROM has the K21 service: getSystemService
 * ("SoSDKService") gives the K21 stand-in, as the terminal's ROM does. Use with
 * {@code @Config(application = K21TestApp.class)}.
 */
public class K21TestApp extends Application {

    private static final String SERVICE_NAME = "SoSDKService";

    private final K21StandIn k21 = K21StandIn.standard();
    private SoSDKManager romService = k21;

    /** The K21 behind the ROM service, for the test to set up and read back. */
    public K21StandIn k21() {
        return k21;
    }

    /** From now on the terminal has no ROM K21 service (getSystemService gives null). */
    public void removeRomService() {
        romService = null;
    }

    @Override
    public Object getSystemService(String name) {
        if (SERVICE_NAME.equals(name)) {
            // This is null after removeRomService, as on a terminal without the service.
            return romService;
        }
        return super.getSystemService(name);
    }

    /**
     * Starts the SDK's K21 transport as DeviceMaster.init does (Transfer.bindService with the
     * application context) in a freshly started app: Robolectric runs all tests in one process,
     * so the Transfer singleton left by an earlier test is dropped first.
     */
    public static K21TestApp start() throws Exception {
        // Transfer keeps its singleton in the static field "self". Clearing it makes getInstance
        // build a new one, bound to this test's application.
        Field self = Transfer.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
        // The cast holds only under @Config(application = K21TestApp.class); otherwise it throws
        // ClassCastException.
        K21TestApp app = (K21TestApp) RuntimeEnvironment.getApplication();
        Transfer.getInstance().bindService(app.getApplicationContext());
        return app;
    }
}
