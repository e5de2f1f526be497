/*
 * Forwards requests to the security service looked up under a fixed ServiceManager name, and fans
 * its event callbacks out to local listeners. Requests go straight through Binder and return the
 * service's int result, or -1 when the call throws RemoteException. Events arrive on CallbackStub,
 * which packs each one into a Message coded 1 to 9 and posts it to EventHandler. The handler then
 * calls the matching Listener method on each registered listener. The listeners list is the state
 * shared between registration calls and the handler's thread, so every access to it locks it.
 */
package com.d.a.keyparcel;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.d.pos.PosDebugFlags;
import com.d.pos.PosLog;
import com.d.a.data.ByteArrayPair;
import com.d.a.servicemanager.PosServiceManager;
import com.d.a.util.HexUtils;
import com.d.a.util.PosByteArray;

import java.util.ArrayList;
import java.util.Iterator;

public class PosSecurityManager {
    /**
     * Set in the static block before instance is built, so the handler's debug checks see the
     * configured flag.
     */
    private static final boolean DEBUG;
    /**
     * Guarded by synchronizing on the list itself; registerListener, unregisterListener and every
     * handler case take that lock.
     */
    private ArrayList<PosSecurityManager.Listener> listeners;
    /**
     * Null only when neither the creating thread nor the main thread has a Looper; CallbackStub
     * then drops every event.
     */
    private EventHandler handler;
    /**
     * Created once per manager and passed with each executeWith call, so the service receives the
     * same Binder object every time.
     */
    private IBinder token;
    /**
     * A single callback object reused for every registerCallback call, so repeated registrations
     * hand the service the same binder.
     */
    private CallbackStub callback;
    /**
     * Built eagerly in the static block, so the first use of the class runs the constructor,
     * service lookup included, on whichever thread triggers class loading.
     */
    private static PosSecurityManager instance;

    /**
     * Non-null once the class is initialised; every caller shares one manager and one listener
     * list.
     */
    public static PosSecurityManager getInstance() {
        return instance;
    }

    private PosSecurityManager() {
        this.listeners = new ArrayList<>();
        // This is the Looper of the thread loading the class, so events are delivered on that
        // thread; the main Looper is used when that thread has none.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.handler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                this.handler = new EventHandler(this, looper);
            } else {
                this.handler = null;
            }
        }

        this.token = new Binder();
        this.callback = new CallbackStub();

        try {
            // If the service is not registered, getService returns null and the callback is
            // registered later, when the first listener is added.
            PosSecurity service = this.getService();
            if (service != null) {
                service.registerCallback(this.callback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        HexUtils.checkServiceVersion("POIHsmManage");
    }

    /**
     * Looks the binder up afresh on every call; nothing is cached between requests.
     */
    private PosSecurity getService() {
        return PosSecurity.Stub.asInterface(ServiceManager.getService("com.pos.service.security"));
    }

    /**
     * Hands every argument plus the token to the service's installKey and returns its result, or
     * -1 when the Binder call throws RemoteException.
     */
    public int executeWithData(int execId, int step, int index, int alg, byte[] data, String extra) {
        int ret = -1;

        try {
            PosSecurity service = this.getService();
            ret = service.installKey(execId, step, index, alg, data, extra, this.token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same pattern as executeWithData, mapped to setAccessCode and carrying no byte payload.
     */
    public int executeWithText(int execId, int step, int index, String extra) {
        int ret = -1;

        try {
            PosSecurity service = this.getService();
            ret = service.setAccessCode(execId, step, index, extra, this.token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same pattern again, calling setAccessPolicy with the ByteArrayPair and the token.
     */
    public int executeWithParcel(int execId, int step, int index, String extra, ByteArrayPair parcel) {
        int ret = -1;

        try {
            PosSecurity service = this.getService();
            ret = service.setAccessPolicy(execId, step, index, extra, parcel, this.token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Unlike the execute methods, no token is passed; the request code and holder go to
     * readKeyBlock, with -1 on RemoteException.
     */
    public int sendRequest(int request, PosByteArray data) {
        int ret = -1;

        try {
            PosSecurity service = this.getService();
            ret = service.readKeyBlock(request, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Forwards data and key to verifyPin without the token; returns -1 on RemoteException.
     */
    public int sendBytes(byte[] data, int key) {
        int ret = -1;

        try {
            PosSecurity service = this.getService();
            ret = service.verifyPin(data, key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Null listeners and ones already present are ignored, so registering the same object twice
     * adds it once.
     */
    public void registerListener(PosSecurityManager.Listener listener) {
        synchronized(this.listeners) {
            if (DEBUG) {
                PosLog.debug("POIHsmManage", "registerListener listener= " + listener);
            }

            if (listener != null && !this.listeners.contains(listener)) {
                // When PosServiceManager reports it is not started, earlier listeners are dropped
                // first. The new one then becomes the only entry, and the size check below
                // registers the callback again.
                if (!PosServiceManager.getInstance().isStarted()) {
                    this.listeners.clear();
                }

                this.listeners.add(listener);
                // the service callback is registered again once the first listener is added
                if (this.listeners.size() == 1) {
                    try {
                        PosSecurity service = this.getService();
                        if (service != null) {
                            service.registerCallback(this.callback);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Removing an absent listener is a no-op. The service callback stays registered after the last
     * listener goes, and events then reach no one.
     */
    public void unregisterListener(PosSecurityManager.Listener listener) {
        if (DEBUG) {
            PosLog.debug("POIHsmManage", "unregisterListener listener= " + listener);
        }

        synchronized(this.listeners) {
            this.listeners.remove(listener);
        }
    }

    static {
        DEBUG = PosDebugFlags.debugEnabled;
        instance = new PosSecurityManager();
    }

    /**
     * Runs on the Looper chosen in the constructor and turns each Message code back into one
     * Listener method; owner is handed to listeners as the manager argument.
     */
    private class EventHandler extends Handler {
        private PosSecurityManager owner;

        public EventHandler(PosSecurityManager owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 1 to 9 are the ones CallbackStub posts; any other code falls through the
            // switch and is ignored.
            switch(msg.what) {
            case 1:
                // The lock is held during every listener call, so a listener that registers or
                // unregisters from this thread re-enters the lock; iteration runs over a copy so
                // such changes do not disturb it.
                synchronized(PosSecurityManager.this.listeners) {
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                            }

                            listener.onInfo(this.owner, msg.arg1, msg.arg2);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onInfo failed", e);
                        }
                    }
                }
                break;
            case 2:
                // Same copy-under-lock pattern as code 1, with cmd and errCode in arg1 and arg2.
                synchronized(PosSecurityManager.this.listeners) {
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                            }

                            listener.onError(this.owner, msg.arg1, msg.arg2);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onError failed", e);
                        }
                    }
                }
                break;
            case 3:
                synchronized(PosSecurityManager.this.listeners) {
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onKeyboardShow listener= " + listener + ", msg.arg1= " + msg.arg1);
                            }

                            // Every listener receives the same array object, so one that changes
                            // it changes what later listeners see.
                            listener.onKeyboardShow(this.owner, (byte[]) msg.obj, msg.arg1);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onKeyboardShow failed", e);
                        }
                    }
                }
                break;
            case 4:
                synchronized(PosSecurityManager.this.listeners) {
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onKeyboardInput listener= " + listener + ", msg.arg1= " + msg.arg1);
                            }

                            listener.onKeyboardInput(this.owner, msg.arg1);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onKeyboardInput failed", e);
                        }
                    }
                }
                break;
            case 5:
                synchronized(PosSecurityManager.this.listeners) {
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onPedPinBlockRet listener= " + listener + ", msg.arg1= " + msg.arg1);
                            }

                            listener.onPedPinBlockRet(this.owner, msg.arg1, (byte[]) msg.obj);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onPedPinBlockRet failed", e);
                        }
                    }
                }
                break;
            case 6:
                synchronized(PosSecurityManager.this.listeners) {
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onPedVerifyPin listener= " + listener + ", msg.arg1= " + msg.arg1);
                            }

                            listener.onPedVerifyPin(this.owner, msg.arg1, (byte[]) msg.obj);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onPedVerifyPin failed", e);
                        }
                    }
                }
                break;
            case 7:
                synchronized(PosSecurityManager.this.listeners) {
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onHwSelfCheckRet listener= " + listener + ", msg.arg1= " + msg.arg1);
                            }

                            listener.onHwSelfCheckRet(this.owner, msg.arg1, msg.arg2);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onHwSelfCheckRet failed", e);
                        }
                    }
                }
                break;
            case 8:
                synchronized(PosSecurityManager.this.listeners) {
                    // Declared outside the loop but reassigned from the same Bundle for each
                    // listener.
                    byte[] triggerInfo = null;
                    byte[] sensorValue = null;
                    Bundle bdl = null;
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onHwSensorTriggered listener= " + listener + ", triggered= " + msg.arg1);
                            }

                            // The keys pair up with the ones CallbackStub writes, so the service's
                            // second and third values reach the listener's third and fourth
                            // arguments in the order sent.
                            bdl = (Bundle)msg.obj;
                            triggerInfo = bdl.getByteArray("sensorValue");
                            sensorValue = bdl.getByteArray("triggerTime");
                            listener.onHwSensorTriggered(this.owner, msg.arg1, triggerInfo, sensorValue);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onHwSensorTriggered failed", e);
                        }
                    }
                }
                break;
            case 9:
                synchronized(PosSecurityManager.this.listeners) {
                    Iterator<PosSecurityManager.Listener> iterator = new ArrayList<>(PosSecurityManager.this.listeners).iterator();

                    while(iterator.hasNext()) {
                        PosSecurityManager.Listener listener = iterator.next();

                        try {
                            if (PosSecurityManager.DEBUG) {
                                PosLog.debug("POIHsmManage", "onPasswordManageRet listener= " + listener + ", triggered= " + msg.arg1);
                            }

                            listener.onPasswordManageRet(this.owner, msg.arg1);
                        } catch (Exception e) {
                            PosLog.error("POIHsmManage", "Listener for onPasswordManageRet failed", e);
                        }
                    }
                }
            }

        }
    }

    /**
     * Every method is called on the handler's thread with the listeners lock held.
     */
    public interface Listener {
        void onInfo(PosSecurityManager manager, int cmd, int errCode);

        void onError(PosSecurityManager manager, int cmd, int errCode);

        void onKeyboardShow(PosSecurityManager manager, byte[] keyArray, int len);

        void onKeyboardInput(PosSecurityManager manager, int keycode);

        void onPedPinBlockRet(PosSecurityManager manager, int len, byte[] keyArray);

        void onPedVerifyPin(PosSecurityManager manager, int errCode, byte[] keyArray);

        void onHwSelfCheckRet(PosSecurityManager manager, int moduleType, int resultValue);

        void onHwSensorTriggered(PosSecurityManager manager, int moduleType, byte[] sensorValue, byte[] triggerTime);

        void onPasswordManageRet(PosSecurityManager manager, int status);
    }

    /**
     * Receives Binder calls from the service, normally on a Binder thread, and only posts
     * Messages, so no listener code runs on that thread.
     */
    private class CallbackStub extends SecurityListener.Stub {
        private CallbackStub() {
        }

        @Override
        public void onInfo(int cmd, int errCode) {
            if (PosSecurityManager.this.handler != null) {
                // cmd and errCode ride in arg1 and arg2; obtainMessage takes a Message from the
                // shared pool.
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(1, cmd, errCode));
            }

        }

        @Override
        public void onError(int cmd, int errCode) {
            if (PosSecurityManager.this.handler != null) {
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(2, cmd, errCode));
            }

        }

        @Override
        public void onKeyboardShow(byte[] keyArray, int len) {
            if (PosSecurityManager.this.handler != null) {
                // len goes in arg1, arg2 is unused and set to 0, and the array goes in obj;
                // handler case 3 reads them back in that layout.
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(3, len, 0, keyArray));
            }

        }

        @Override
        public void onKeyboardInput(int keycode) {
            if (PosSecurityManager.this.handler != null) {
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(4, keycode, 0));
            }

        }

        @Override
        public void onPedPinBlockRet(int len, byte[] keyArray) {
            if (PosSecurityManager.this.handler != null) {
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(5, len, 0, keyArray));
            }

        }

        @Override
        public void onPedVerifyPin(int errCode, byte[] keyArray) {
            if (PosSecurityManager.this.handler != null) {
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(6, errCode, 0, keyArray));
            }

        }

        @Override
        public void onHwSelfCheckRet(int strCheckID, int resultValue) {
            if (PosSecurityManager.this.handler != null) {
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(7, strCheckID, resultValue));
            }

        }

        @Override
        public void onHwSensorTriggered(int errCode, byte[] triggerInfo, byte[] sensorValue) {
            if (PosSecurityManager.this.handler != null) {
                // A Message carries only two ints and one object, so the two arrays are bundled
                // under fixed keys, with errCode in arg1.
                Bundle bdl = new Bundle();
                bdl.putByteArray("sensorValue", triggerInfo);
                bdl.putByteArray("triggerTime", sensorValue);
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(8, errCode, 0, bdl));
            }

        }

        @Override
        public void onPasswordManageRet(int nStatus) {
            if (PosSecurityManager.this.handler != null) {
                // A single status value in arg1, read back by handler case 9.
                PosSecurityManager.this.handler.sendMessage(PosSecurityManager.this.handler.obtainMessage(9, nStatus, 0));
            }

        }
    }
}
