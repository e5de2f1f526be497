package devices.posservice;

import android.os.ServiceManager;

/**
 * Starts the four POS system services the com.d SDK looks up by name and registers them with
 * ServiceManager, as the device does at boot. The SDK's managers are singletons that reach the
 * accessory and security services while their classes load, so every test registers all four
 * before it touches any manager.
 */
public final class PosServices {

    /** The version the SDK carries (HexUtils.checkServiceVersion). */
    public static final String SDK_VERSION = "2.1.14.20210617";

    public final EmvCoreService emvCore = new EmvCoreService();
    public final SecurityService security = new SecurityService();
    public final AccessoryService accessory;
    public final ServiceManagerService serviceManager = new ServiceManagerService(2);

    private PosServices(String serviceVersion) {
        // The accessory service reports this version, so a test can give the SDK's version check a
        // mismatch.
        accessory = new AccessoryService(serviceVersion);
        // getService returns these binders only with ServiceManagerShadow in @Config. A later
        // start() replaces them under the same names.
        ServiceManager.addService("com.pos.service.emvcore", emvCore);
        ServiceManager.addService("com.pos.service.security", security);
        ServiceManager.addService("com.pos.service.accessory", accessory);
        ServiceManager.addService("com.pos.service.servicemanager", serviceManager);
    }

    /** Services of the same version as the SDK. */
    public static PosServices start() {
        return new PosServices(SDK_VERSION);
    }

    /** Services whose accessory service reports serviceVersion. */
    public static PosServices start(String serviceVersion) {
        return new PosServices(serviceVersion);
    }
}
