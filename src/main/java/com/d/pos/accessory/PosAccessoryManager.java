/*
 * Process-wide singleton that links the accessory system service to local listeners. The service
 * calls one ListenerStub on a binder thread. The stub posts messages 1, 2 and 3 to an
 * EventHandler, which delivers each one on its looper's thread to every registered
 * AccessoryListener while holding the listeners lock. The stub is registered with the service when
 * the first listener is added and unregistered when the last is removed. Commands and version
 * queries look the service up afresh on each call.
 */
package com.d.pos.accessory;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.d.pos.PosDebugFlags;
import com.d.pos.PosLog;
import com.d.a.util.HexUtils;

import java.util.ArrayList;

public class PosAccessoryManager {
    /**
     * Each callback receives this manager plus the values the service sent, unchanged.
     */
    public interface AccessoryListener {
        void onInfo(PosAccessoryManager manager, int type, int ret);

        void onError(PosAccessoryManager manager, int type, int code);

        void onRawCmdReturn(PosAccessoryManager manager, byte[] data);
    }

    private class EventHandler extends Handler {
        private PosAccessoryManager manager;

        public EventHandler(PosAccessoryManager manager, Looper looper) {
            super(looper);
            this.manager = manager;
        }

        /**
         * Runs on the looper thread. Because the listeners lock is held, register and unregister
         * calls from other threads wait until delivery ends. An exception from one listener is
         * logged, and the remaining listeners still receive the event.
         */
        public void handleMessage(Message msg) {
            synchronized (listeners) {
                switch (msg.what) {
                    // what 1 carries type and ret in arg1 and arg2, as posted by
                    // ListenerStub.onInfo.
                    case 1: {
                        for (AccessoryListener listener : listeners) {
                            try {
                                if (PosAccessoryManager.debug)
                                    PosLog.debug("POIGeneralAPI", "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);

                                listener.onInfo(manager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.error("POIGeneralAPI", "Listener for onInfo failed", e);
                            }
                        }
                    }
                        break;
                    case 2: {
                        for (AccessoryListener listener : listeners) {
                            try {
                                if (PosAccessoryManager.debug)
                                    PosLog.debug("POIGeneralAPI", "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);

                                listener.onError(manager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.error("POIGeneralAPI", "Listener for onError failed", e);
                            }
                        }
                    }
                        break;
                    // obj holds the byte array posted by ListenerStub.onRawCmdReturn, cast back
                    // here.
                    case 3:
                        for (AccessoryListener listener : listeners) {
                            try {
                                if (PosAccessoryManager.debug)
                                    PosLog.debug("POIGeneralAPI", "onTransmitRawCmdRet listener= " + listener);

                                listener.onRawCmdReturn(manager, (byte[]) msg.obj);
                            } catch (Exception e) {
                                PosLog.error("POIGeneralAPI", "Listener for onTransmitRawCmdRet failed", e);
                            }
                        }
                        break;

                }
            }
        }
    }

    /**
     * Binder-thread side. It turns each call into a message whose what matches a case in
     * EventHandler, with ints in arg1 and arg2 or the array in obj. Without a handler the events
     * are dropped.
     */
    private class ListenerStub extends IPosAccessoryListener.Stub {
        public void onInfo(int type, int ret) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(1, type, ret));
            }
        }

        public void onError(int type, int code) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(2, type, code));
            }
        }

        public void onRawCmdReturn(byte[] data) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(3, data));
            }
        }
    }

    /**
     * Built during class initialization, so the constructor sees the looper of whichever thread
     * first touches this class.
     */
    private static PosAccessoryManager instance = new PosAccessoryManager();
    private static final boolean debug = PosDebugFlags.debugEnabled;
    /**
     * Guarded by its own monitor in registerListener, unregisterListener and message delivery.
     */
    private ArrayList<PosAccessoryManager.AccessoryListener> listeners = new ArrayList();
    private EventHandler handler;
    private ListenerStub listenerStub;

    private PosAccessoryManager() {
        Looper looper;
        // Prefers the calling thread's looper and otherwise uses the main looper; listener
        // callbacks then run on that looper's thread.
        if ((looper = Looper.myLooper()) != null) {
            this.handler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            this.handler = new EventHandler(this, looper);
        } else {
            this.handler = null;
        }

        // One stub per manager, so the service sees a single registration however many local
        // listeners there are.
        this.listenerStub = new ListenerStub();
    }

    public static PosAccessoryManager getInstance() {
        return instance;
    }


    private PosAccessory getAccessoryService() {
        IBinder accessoryService = ServiceManager.getService("com.pos.service.accessory");
        return PosAccessory.Stub.asInterface(accessoryService);
    }

    public String getVersion() {
        try {
            HexUtils.checkServiceVersion("POIGeneralAPI");
            return this.getAccessoryService().getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            // Null signals that the remote call failed.
            return null;
        }
    }

    public void registerListener(PosAccessoryManager.AccessoryListener listener) {
        synchronized (listeners) {
            if (debug)
                PosLog.debug("POIGeneralAPI", "registerListener listener= " + listener);

            // A null listener, or one already present, is ignored, so each listener is notified
            // once per event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
                // the service gets this manager's stub with the first listener
                if (listeners.size() == 1) {
                    try {
                        PosAccessory service = this.getAccessoryService();
                        if (service != null)
                            service.registerListener(listenerStub);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void unregisterListener(PosAccessoryManager.AccessoryListener listener) {
        synchronized (listeners) {
            if (debug)
                PosLog.debug("POIGeneralAPI", "unregisterListener listener= " + listener);

            // the stub is taken back from the service once the last listener has gone
            if (listeners.remove(listener) && listeners.isEmpty()) {
                try {
                    PosAccessory service = this.getAccessoryService();
                    if (service != null)
                        service.unregisterListener(listenerStub);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes cmd and param to the service's setProperty and returns its result, or -1 when the
     * remote call fails.
     */
    public int sendCommand(String cmd, String param) {
        try {
            return this.getAccessoryService().setProperty(cmd, param);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
