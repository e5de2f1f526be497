/*
 * Single shared entry point to the "com.pos.service.emvcore" system service. Every call looks the
 * binder up again, wraps it as PosEmvCore and forwards the bundle, listener or reason. A
 * RemoteException is printed and becomes 255 for the int results; for the void methods it is
 * swallowed.
 */
package com.d.a.data;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

public class EmvCoreManager {
    private static EmvCoreManager instance = new EmvCoreManager();

    private EmvCoreManager() {
    }

    public static EmvCoreManager getInstance() {
        return instance;
    }

    /**
     * Looked up on every call and not cached, so each method reaches the binder currently
     * registered under that name.
     */
    private PosEmvCore getService() {
        IBinder coreService = ServiceManager.getService("com.pos.service.emvcore");
        return PosEmvCore.Stub.asInterface(coreService);
    }

    /**
     * The listener is handed to the service as is. The return value is the service's result, or
     * 255 when the remote call fails.
     */
    public int startProcess(Bundle bundle, IPosEmvCoreListener listener) {
        try {
            return this.getService().startProcess(bundle, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    public int getState() {
        try {
            return this.getService().getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    /**
     * The reason code goes to the service unchanged; a failed remote call leaves no result for the
     * caller to check.
     */
    public void cancel(int reason) {
        try {
            this.getService().abort(reason);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void setConfig(Bundle bundle) {
        try {
            this.getService().setEmvParams(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void loadKeys(Bundle bundle) {
        try {
            this.getService().setLogLevel(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void updateKeys(Bundle bundle) {
        try {
            this.getService().reset(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
}
