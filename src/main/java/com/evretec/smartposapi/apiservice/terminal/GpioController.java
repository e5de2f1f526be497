/*
 * Gives callers one shared object that sets the fingerprint GPIO line through the remote IGpio
 * service, turning any failure into SDKException.
 */
package com.evretec.smartposapi.apiservice.terminal;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.aidl.ApiServiceFactory;

/**
 * gpio controller
 */
public class GpioController {
    private static GpioController INSTANCE = null;

    private static final int GOIP_FINGER = 89;//finger gpio

    private static IGpio mService;

    /**
     * Fetches the binder through ApiServiceFactory on every call and wraps it with
     * IGpio.Stub.asInterface; mService only holds the latest result.
     */
    private static IGpio getService()
            throws Exception {
        mService = IGpio.Stub.asInterface(ApiServiceFactory.getInstance().getSmartPosApi(6).getGpio());
        return mService;
    }

    /**
     * get singleton object
     */
    public static GpioController getInstance() {
        if(INSTANCE == null) {
            synchronized (GpioController.class) {
                if(INSTANCE == null) {
                    INSTANCE = new GpioController();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * set finger gpio value.
     */
    public int setFingerGpio(int value) throws SDKException {
        try {
            // Returns whatever int the service reports. Any exception, including a failed lookup,
            // is printed and rethrown as an SDKException that carries only the message.
            return getService().setGpioValue(GOIP_FINGER, value);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException(e.getMessage());
        }
    }


}
