// Stand-in for the terminal's POS service manager system service ("com.pos.service.servicemanager",
// descriptor com.pos.sdk.servicemanager.IPosServiceManager), which only exists on the device. It
// reports whether the POS subsystem has started; stop() plays the device going down.
package devices.posservice;

import android.os.IBinder;

import com.d.a.servicemanager.IPosServiceManager;

/**
 * Stand-in POS service manager: started once constructed until stop() is called. It holds no
 * package allow-list, so it allows no package.
 */
public class ServiceManagerService extends IPosServiceManager.Stub {

    private final int version;
    private volatile boolean started = true;

    public ServiceManagerService(int version) {
        this.version = version;
    }

    /** The POS subsystem goes down (the service stays registered). */
    public void stop() {
        started = false;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean isActive() {
        return started;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isPackageAllowed(String packageName) {
        return false;
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return started;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isReady() {
        return started;
    }
}
