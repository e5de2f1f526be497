package com.d.a.servicemanager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import com.d.pos.PosDebugFlags;
import com.d.a.util.HexUtils;

/**
 * Singleton created eagerly when the class loads, so the service version check in the constructor
 * runs once at that point.
 */
public class PosServiceManager {

    private static final boolean DEBUG = PosDebugFlags.debugEnabled;
    private static PosServiceManager INSTANCE = new PosServiceManager();

    private PosServiceManager() {
        HexUtils.checkServiceVersion("PosServiceManager");
    }

    public static PosServiceManager getInstance() {
        return INSTANCE;
    }

    private IPosServiceManager getServiceProxy() {
        // The proxy is looked up again on every call, so a restarted service is picked up; if the
        // service is not registered, asInterface returns null.
        IBinder b = ServiceManager.getService("com.pos.service.servicemanager");
        return IPosServiceManager.Stub.asInterface(b);
    }

    /**
     * Checks whether the POS service is started.
     *
     * @return false if it is not started or the remote call fails.
     */
    public boolean isStarted() {
        try {
            // If the service is missing, getServiceProxy returns null and the service
            // counts as not started.
            IPosServiceManager proxy = getServiceProxy();
            if (proxy == null) {
                return false;
            }
            return proxy.isStarted();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
