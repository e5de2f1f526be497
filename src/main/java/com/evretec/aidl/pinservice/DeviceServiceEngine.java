/*
 * Binder IPC contract for a service entry point with two calls: login, which takes an optional
 * Bundle and a terminal identifier and returns an int, and getPinPad, which hands back a PinPad
 * interface. The proxy writes the Bundle behind a 1/0 presence flag and then the terminal id as a
 * string, and Stub.onTransact reads them back in that order. getPinPad sends a binder object
 * across the process boundary; the proxy wraps it with PinPad.Stub.asInterface so the caller can
 * invoke the pin pad directly. A static default implementation, shared by all proxies, answers
 * calls the remote side does not handle.
 */
package com.evretec.aidl.pinservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceServiceEngine extends android.os.IInterface{
    int login(Bundle bundle, String terminalId) throws android.os.RemoteException;

    com.evretec.aidl.pinservice.PinPad getPinPad() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements com.evretec.aidl.pinservice.DeviceServiceEngine{
        private static final java.lang.String DESCRIPTOR = "com.evretec.aidl.pinservice.DeviceServiceEngine";

        /**
         * Codes follow declaration order starting at FIRST_CALL_TRANSACTION and must match on both
         * ends of the connection.
         */
        static final int TRANSACTION_login = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_getPinPad = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Prefers the in-process implementation registered by the Stub constructor; only a binder
         * from another process gets wrapped in a proxy, and a null binder yields null.
         */
        public static com.evretec.aidl.pinservice.DeviceServiceEngine asInterface(android.os.IBinder iBinder) {
            if ((iBinder == null)) {
                return null;
            }
            android.os.IInterface iIn = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof com.evretec.aidl.pinservice.DeviceServiceEngine))) {
                return ((com.evretec.aidl.pinservice.DeviceServiceEngine) iIn);
            }
            return new com.evretec.aidl.pinservice.DeviceServiceEngine.Stub.DeviceServiceEngineProxy(iBinder);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(descriptor);
                    android.os.Bundle _arg0;
                    // A leading int says whether a Bundle follows: 0 means the caller passed null,
                    // and any other value means Bundle.CREATOR must read the contents next, before
                    // the terminal id string.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    int _result = this.login(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPinPad: {
                    data.enforceInterface(descriptor);
                    com.evretec.aidl.pinservice.PinPad _result = this.getPinPad();
                    reply.writeNoException();
                    // The pin pad goes back as a live binder rather than a copy, so calls made on
                    // it in the client reach this process; a null pin pad is sent as a null
                    // binder.
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * One-time setter for the fallback shared by every proxy: it throws if one is already set,
         * and returns false and changes nothing when given null.
         */
        public static boolean setDefaultImpl(com.evretec.aidl.pinservice.DeviceServiceEngine impl) {
            if (com.evretec.aidl.pinservice.DeviceServiceEngine.Stub.DeviceServiceEngineProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.DeviceServiceEngineProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.evretec.aidl.pinservice.DeviceServiceEngine getDefaultImpl() {
            return Stub.DeviceServiceEngineProxy.defaultImpl;
        }

        private static class DeviceServiceEngineProxy implements com.evretec.aidl.pinservice.DeviceServiceEngine {
            public static com.evretec.aidl.pinservice.DeviceServiceEngine defaultImpl;
            private android.os.IBinder binder;

            DeviceServiceEngineProxy(android.os.IBinder binder) {
                this.binder = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return binder;
            }

            @Override
            public int login(Bundle bundle, String terminalId) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag mirrors the stub's check. For example, a null bundle
                    // writes only 0, and the stub then reads the terminal id directly after it.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(terminalId);
                    // The fallback runs only when transact reports the code unhandled and a
                    // default is set; the finally block still recycles both parcels on that early
                    // return.
                    if (!binder.transact(Stub.TRANSACTION_login, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().login(bundle, terminalId);
                    }
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public com.evretec.aidl.pinservice.PinPad getPinPad() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                com.evretec.aidl.pinservice.PinPad _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!binder.transact(Stub.TRANSACTION_getPinPad, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPinPad();
                    }
                    reply.readException();
                    // asInterface turns the returned binder into a PinPad: the local object if the
                    // service is in this process, a PinPad proxy otherwise, or null if the service
                    // sent none.
                    _result = PinPad.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Fallback whose getPinPad gives null and whose login gives 0, with no binder behind it.
     */
    class Default implements com.evretec.aidl.pinservice.DeviceServiceEngine {
        @Override
        public PinPad getPinPad() throws RemoteException{
            return null;
        }

        @Override
        public int login(Bundle bundle, String terminalId) throws RemoteException{
            return 0;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
