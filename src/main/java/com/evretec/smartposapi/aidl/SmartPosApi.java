/*
 * Defines a Binder interface to a remote service, together with the server and client halves that
 * carry its calls across processes; the calls return a version string or IBinder handles to helper
 * objects. Stub is extended on the service side: onTransact checks the interface token, calls the
 * matching method and writes the result into the reply. Proxy is what asInterface returns for a
 * binder from another process: each method writes the token and any argument into a Parcel, sends
 * it with the matching transaction code, and reads back the result. Both sides must agree on the
 * descriptor, the code for each method, and the order of Parcel reads and writes. Default answers
 * every call with null.
 */
package com.evretec.smartposapi.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SmartPosApi extends IInterface {

    /**
     * Only this call returns a value type; every other method hands back a raw IBinder rather than
     * a typed interface.
     */
    public String getSmartPosApiVersion() throws RemoteException;

    public IBinder getAraEmHelper() throws RemoteException;

    public IBinder getFingerHelper() throws RemoteException;

    IBinder getAraEmFpiHelper() throws RemoteException;

    IBinder getPrivdataHelper() throws RemoteException;

    IBinder getScannerManager() throws RemoteException;

    /**
     * This is the only method with an argument; the string travels right after the interface
     * token, and the service reads it back with readString.
     */
    IBinder getSerialPort(String desDevice) throws RemoteException;

    IBinder getAppHelper() throws RemoteException;

    IBinder getGpio() throws RemoteException;

    IBinder getMifareDesfire() throws RemoteException;

    /**
     * Service-side base class: a subclass implements the methods, and the Binder feeds incoming
     * calls to them through onTransact.
     */
    abstract class Stub extends Binder implements SmartPosApi {

        /**
         * The proxy writes this token before every call and enforceInterface checks it, so it must
         * be identical in client and service or calls are refused.
         */
        private static final String DESCRIPTOR = "com.evretec.smartposapi.aidl.SmartPosApi";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the object under the descriptor lets queryLocalInterface return it
            // directly when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.evretec.smartposapi.aidl.SmartPosApi interface,
         * generating a proxy if needed.
         */
        public static SmartPosApi asInterface(IBinder obj) {
            // A null binder maps to null rather than to a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same-process case, calls go straight to the object with no Parcel copying;
            // otherwise a Proxy wraps the remote binder.
            if (((iin != null) && (iin instanceof SmartPosApi))) {
                return ((SmartPosApi) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {

            String descriptor = DESCRIPTOR;

            switch (code) {
                // INTERFACE_TRANSACTION is the system's request for the descriptor, and it is
                // answered without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getSmartPosApiVersion: {
                    // enforceInterface reads the token the Proxy wrote and throws
                    // SecurityException on a mismatch, so the method is never reached through a
                    // different interface.
                    data.enforceInterface(descriptor);
                    String _result = this.getSmartPosApiVersion();
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAraEmHelper: {
                    data.enforceInterface(descriptor);
                    IBinder _result = this.getAraEmHelper();
                    reply.writeNoException();
                    // writeStrongBinder sends a reference to the helper object, or a null
                    // reference when the method returns null, and the Proxy reads it with
                    // readStrongBinder.
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case TRANSACTION_getFingerHelper: {
                    data.enforceInterface(descriptor);
                    IBinder _result = this.getFingerHelper();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }

                case TRANSACTION_getAraEmFpiHelper: {
                    data.enforceInterface(descriptor);
                    IBinder _result = this.getAraEmFpiHelper();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }

                case TRANSACTION_getPrivdataHelper: {
                    data.enforceInterface(descriptor);
                    IBinder _result = this.getPrivdataHelper();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }

                case TRANSACTION_getScannerManager: {
                    data.enforceInterface(descriptor);
                    IBinder _result = this.getScannerManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }

                case TRANSACTION_getSerialPort: {
                    data.enforceInterface(descriptor);
                    // The argument is read after the token, in the same order the Proxy writes it.
                    IBinder _result = this.getSerialPort(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }

                case TRANSACTION_getAppHelper: {
                    data.enforceInterface(descriptor);
                    IBinder _result = this.getAppHelper();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }

                case TRANSACTION_getGpio: {
                    data.enforceInterface(descriptor);
                    IBinder _result = this.getGpio();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }

                case TRANSACTION_getMifareDesfire: {
                    data.enforceInterface(descriptor);
                    IBinder _result = this.getMifareDesfire();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }

                default: {
                    // Codes outside this list go to Binder's own handling, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation for a binder in another process; each method sends one
         * synchronous transaction and blocks until the reply arrives.
         */
        private static class Proxy implements SmartPosApi {
            /**
             * This is shared by all proxies and set once through Stub.setDefaultImpl; it is
             * consulted only when the remote side does not handle a transaction code.
             */
            private static SmartPosApi defaultImpl;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            private IBinder remote;


            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getSmartPosApiVersion() throws RemoteException {
                // Both Parcels come from the system pool and are recycled in finally, so they
                // return to the pool even when the call throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 request a two-way call that waits for the reply. transact returns
                    // false when the remote Binder does not handle the code, and only then, with a
                    // default implementation set, is the call answered locally.
                    if (!remote.transact(TRANSACTION_getSmartPosApiVersion, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSmartPosApiVersion();
                    }
                    // readException rethrows an exception the service wrote in place of
                    // writeNoException; if there is none, the result follows in the reply.
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getAraEmHelper() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!remote.transact(TRANSACTION_getAraEmHelper, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAraEmHelper();
                    }
                    _reply.readException();
                    // readStrongBinder returns the handle the service wrote, or null when it wrote
                    // a null reference.
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getFingerHelper() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!remote.transact(TRANSACTION_getFingerHelper, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getFingerHelper();
                    }
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getAraEmFpiHelper() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!remote.transact(TRANSACTION_getAraEmFpiHelper, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAraEmFpiHelper();
                    }
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getPrivdataHelper() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!remote.transact(TRANSACTION_getPrivdataHelper, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPrivdataHelper();
                    }
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getScannerManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!remote.transact(TRANSACTION_getScannerManager, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getScannerManager();
                    }
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getSerialPort(String desDevice) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument is written after the token and before transact, in the order
                    // onTransact reads it.
                    _data.writeString(desDevice);
                    if (!remote.transact(TRANSACTION_getSerialPort, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSerialPort(desDevice);
                    }
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getAppHelper() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!remote.transact(TRANSACTION_getAppHelper, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAppHelper();
                    }
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getGpio() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Like every proxy method, this call must use the same transaction constant
                    // that onTransact switches on, or the service runs a different method.
                    if (!remote.transact(TRANSACTION_getGpio, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getGpio();
                    }
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getMifareDesfire() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!remote.transact(TRANSACTION_getMifareDesfire, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getMifareDesfire();
                    }
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Accepts the first non-null implementation and returns true. Any call made after one is
         * set throws IllegalStateException, and passing null while none is set returns false.
         */
        public static boolean setDefaultImpl(SmartPosApi impl) {
            if (Proxy.defaultImpl == null && impl != null) {
                Proxy.defaultImpl = impl;
                return true;
            } else if (Proxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            return false;
        }

        public static SmartPosApi getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and go up by one per method, so getMifareDesfire
         * is FIRST_CALL_TRANSACTION + 9. Proxy and onTransact both use these constants, so client
         * and service must be built with the same numbering.
         */
        static final int TRANSACTION_getSmartPosApiVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAraEmHelper = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getFingerHelper = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getAraEmFpiHelper = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getPrivdataHelper = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getScannerManager = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getSerialPort = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getAppHelper = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getGpio = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getMifareDesfire = (IBinder.FIRST_CALL_TRANSACTION + 9);
    }

    /**
     * Null implementation that can be passed to setDefaultImpl, so that calls the remote service
     * does not recognize return null.
     */
    class Default implements SmartPosApi {

        @Override
        public IBinder asBinder() {
            // No binder stands behind this object, so asBinder returns null.
            return null;
        }

        @Override
        public String getSmartPosApiVersion() throws RemoteException {
            return null;
        }

        @Override
        public IBinder getAraEmHelper() throws RemoteException {
            return null;
        }

        @Override
        public IBinder getFingerHelper() throws RemoteException {
            return null;
        }

        @Override
        public IBinder getAraEmFpiHelper() throws RemoteException {
            return null;
        }

        @Override
        public IBinder getPrivdataHelper() throws RemoteException {
            return null;
        }

        @Override
        public IBinder getScannerManager() throws RemoteException {
            return null;
        }

        @Override
        public IBinder getSerialPort(String desDevice) throws RemoteException {
            return null;
        }

        @Override
        public IBinder getAppHelper() throws RemoteException {
            return null;
        }

        @Override
        public IBinder getGpio() throws RemoteException {
            return null;
        }

        @Override
        public IBinder getMifareDesfire() throws RemoteException {
            // Like every method here, this returns null with no remote call, so callers must
            // handle a missing helper.
            return null;
        }
    }
}
