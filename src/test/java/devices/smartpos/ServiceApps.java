package devices.smartpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.evretec.smartposapi.aidl.ApiServiceFactory;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs a terminal service app the way Android would: a package with one service answering an
 * action, bound to the given stand-in binder.
 */
public final class ServiceApps {

    /** The SmartPosApi service app whose versionCode ApiServiceFactory checks. */
    public static final String SMART_POS_API_PACKAGE = "com.welbera.smartposapi.welbera";
    public static final String SMART_POS_API_ACTION = "com.welbera.smartpos.service";

    private ServiceApps() {
    }

    /** Installs package pkg (versionCode) with a service resolving action, served by app. */
    public static void install(String pkg, int versionCode, String action, IBinder app) {
        Application context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The binder's class name serves only as the component name, so two installs in one
        // package with the same binder class share a component.
        ComponentName service = new ComponentName(pkg, app.getClass().getName());

        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // This is the versionCode ApiServiceFactory checks for the SmartPosApi package.
        info.setLongVersionCode(versionCode);
        pm.installPackage(info);
        // If the service is already registered, it is not added again.
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(action));

        // Without this, bindService to the component would connect to nothing.
        shadowOf(context).setComponentNameAndServiceForBindService(service, app);
    }

    /** The service app is updated in place to a new versionCode. */
    public static void update(String pkg, int versionCode) {
        // This changes the installed entry in place, so later package lookups see the new
        // versionCode without a reinstall.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).setLongVersionCode(versionCode);
    }

    /**
     * Installs the SmartPosApi service app and lets a freshly started ApiServiceFactory bind it, as
     * an app does at start: the bind request runs on the SDK's binding thread, the connection
     * arrives on the main looper.
     */
    public static void connectSmartPosApi(int versionCode, SmartPosServiceApp app) throws Exception {
        // This must come before init, so init runs on a new factory and the previous test's
        // binding thread is already stopped.
        restartSmartPosApi();
        install(SMART_POS_API_PACKAGE, versionCode, SMART_POS_API_ACTION, app);
        ApiServiceFactory.getInstance().init(RuntimeEnvironment.getApplication());
        // init only posts the bind request. Idling delivers both the request and the connection
        // that answers it.
        idleAllLoopers();
    }

    /** Runs what every looper has queued: background loopers first, then the main looper. */
    private static void idleAllLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is idled last, so a bind request from a background thread is made
            // before its connection is delivered. Loopers of threads no longer alive are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The SDK keeps its binding in process-wide singletons (ApiServiceFactory, ServiceBinder), but
     * Robolectric runs every test in one process with a fresh Application: each test starts them
     * anew, as a freshly started app would.
     */
    private static void restartSmartPosApi() throws Exception {
        Class<?> binderClass = Class.forName("com.evretec.smartposapi.aidl.ServiceBinder");
        Field instance = staticField(binderClass, "instance");
        Object binder = instance.get(null);
        if (binder != null) {
            Field thread = binderClass.getDeclaredField("handlerThread");
            thread.setAccessible(true);
            HandlerThread handlerThread = (HandlerThread) thread.get(binder);
            if (handlerThread != null) {
                // quitSafely lets messages already due finish. join waits until the thread has
                // ended, so it cannot act on the next test's application.
                handlerThread.quitSafely();
                handlerThread.join();
            }
            // A null instance means no binder was started yet. Clearing it makes the next use
            // build a new ServiceBinder with its own thread.
            instance.set(null, null);
        }
        // This is cleared whether or not a factory existed.
        staticField(ApiServiceFactory.class, "INSTANCE").set(null, null);
    }

    /**
     * Only fields declared on type itself are found. A renamed field throws NoSuchFieldException.
     */
    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
