package devices.posservice;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Lets the hidden ServiceManager.addService register a binder that getService then returns, as on
 * a device. Robolectric 4.18.1's ShadowServiceManager ignores addService, and its public
 * addBinderService serves a fresh Binder that carries only a local interface under the Java class
 * name, so an AIDL Stub registered there is never reached. Use with
 * {@code @Config(shadows = ServiceManagerShadow.class)}.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ServiceManagerShadow extends ShadowServiceManager {

    /**
     * This map is static and lives for the whole test process until reset. ConcurrentHashMap
     * rejects null, so a null name or binder throws NullPointerException.
     */
    private static final Map<String, IBinder> added = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        added.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = added.get(name);
        // Names never added fall back to Robolectric's own services, so ordinary system services
        // still resolve.
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder service = added.get(name);
        return service != null ? service : ShadowServiceManager.checkService(name);
    }

    /**
     * This runs between tests, so one test's binders never reach the next. It also resets the
     * parent shadow's state.
     */
    @Resetter
    public static synchronized void reset() {
        added.clear();
        ShadowServiceManager.reset();
    }
}
