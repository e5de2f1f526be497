/*
 * Gives callers a plain-Java face over the SoSDKManager service interface for the status bar,
 * hardware keys, power LEDs, device identifiers and the K21 secure processor. Each method forwards
 * its arguments to the one service call of the same name and returns that call's result unchanged.
 * No state is kept besides the service reference, so every getter asks the service afresh and
 * every setter acts only through it. Any RemoteException becomes an unchecked exception, so
 * callers need no try blocks.
 */
package com.evretec;

import android.os.RemoteException;

/**
 * Manager of the ROM service "VfSDKService" (status bar, keys, LEDs, IMEI/MEID, K21 power and
 * state): the same calls as the SoSDKManager binder it wraps, without checked exceptions.
 */
public class VfSDKManager {

    /**
     * Set once in the constructor and never replaced; every method dereferences it, so a null
     * service fails on the first call with a NullPointerException.
     */
    private final SoSDKManager service;

    public VfSDKManager(SoSDKManager service) {
        this.service = service;
    }

    public String getSoSDKApiVersion() {
        try {
            return service.getSoSDKApiVersion();
        } catch (RemoteException e) {
            // rethrowFromSystemServer itself throws an unchecked RuntimeException wrapping the
            // cause, with a dead service turned into DeadSystemException; the throw in front only
            // tells the compiler that no return value is needed.
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getStatusbarState() {
        try {
            return service.getStatusbarState();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public void setStatusbarState(boolean enable) {
        try {
            service.setStatusbarState(enable);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public int setK21UsingTP(boolean enable) {
        try {
            // The int status from the service is passed through as is; this wrapper assigns it no
            // meaning.
            return service.setK21UsingTP(enable);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getK21UsingTPState() {
        try {
            return service.getK21UsingTPState();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getKeyRecentState() {
        try {
            return service.getKeyRecentState();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public void setKeyRecentState(boolean enable) {
        try {
            service.setKeyRecentState(enable);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getKeyHomeState() {
        try {
            return service.getKeyHomeState();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public void setKeyHomeState(boolean enable) {
        try {
            service.setKeyHomeState(enable);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getKeyPowerState() {
        try {
            return service.getKeyPowerState();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public void setKeyPowerState(boolean enable) {
        try {
            service.setKeyPowerState(enable);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getPowerLedRedState() {
        try {
            return service.getPowerLedRedState();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public void setPowerLedRedState(boolean enable) {
        try {
            service.setPowerLedRedState(enable);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getPowerLedGreenState() {
        try {
            return service.getPowerLedGreenState();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public void setPowerLedGreenState(boolean enable) {
        try {
            service.setPowerLedGreenState(enable);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public String getIMEI() {
        try {
            // Whatever string the service returns, null included, reaches the caller unchanged;
            // nothing is cached between calls.
            return service.getIMEI();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public String getMEID() {
        try {
            return service.getMEID();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public void setK21PowerUp(boolean powerOn) {
        try {
            // powerOn is forwarded as given; the resulting state can be read back with
            // getK21PowerUpState, which asks the service again.
            service.setK21PowerUp(powerOn);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getK21PowerUpState() {
        try {
            return service.getK21PowerUpState();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean getK21SecurityStatus() {
        try {
            return service.getK21SecurityStatus();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean wakeUpK21() {
        try {
            return service.wakeUpK21();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean resetSecIC() {
        try {
            // The boolean is what the service answered; a RemoteException never shows up as false,
            // it is thrown instead.
            return service.resetSecIC();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public boolean resetSecICWithoutVoltage() {
        try {
            return service.resetSecICWithoutVoltage();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }
}
