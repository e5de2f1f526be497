/*
 * Defines a Binder interface of eight queries, seven yes/no checks plus an int version, and both
 * ends of the call. On the client side, Stub.asInterface returns the implementation itself when
 * the binder is local, otherwise a Proxy that packs each call into a Parcel headed by the
 * descriptor string and sends it under a numeric code. On the service side, Stub.onTransact checks
 * that descriptor, dispatches on the code to the abstract method, and writes a no-exception marker
 * followed by the result as an int. Proxy and Stub must agree on codes and descriptor; the codes
 * run from 1 for isReady to 8 for isActive, opposite to the declaration order.
 */
package com.d.a.servicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method throws RemoteException because a Proxy call crosses a process boundary and the
 * remote end can die mid-call.
 */
public interface IPosServiceManager extends IInterface {
    boolean isActive() throws RemoteException;

    int getVersion() throws RemoteException;

    /**
     * The only query that carries an argument; the name is written after the descriptor and read
     * back by onTransact for code 6.
     */
    boolean isPackageAllowed(String packageName) throws RemoteException;

    boolean isCompatible() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean isLocked() throws RemoteException;

    boolean isStarted() throws RemoteException;

    boolean isReady() throws RemoteException;

    /**
     * Subclasses implement the eight queries; the Binder base delivers incoming calls to
     * onTransact, which this class overrides to route them.
     */
    public abstract static class Stub extends Binder implements IPosServiceManager {
        /**
         * A null binder, as from a failed service lookup, yields null rather than a Proxy, so
         * callers must check. queryLocalInterface finds an implementation registered under the
         * descriptor in this process; the instanceof test guards the cast, and any other result,
         * including null, wraps the binder in a new Proxy.
         */
        public static IPosServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                return (IPosServiceManager)(iin != null && iin instanceof IPosServiceManager ? (IPosServiceManager)iin : new Proxy(obj));
            }
        }

        /**
         * Returning true tells Binder the code was handled; unknown codes go to the Binder base.
         * Inside each case the token is checked before any argument is read, and writeNoException
         * precedes the result because the Proxy calls readException before readInt.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    // enforceInterface consumes the token written by writeInterfaceToken and
                    // throws SecurityException if it names another interface, so a caller speaking
                    // a different interface cannot reach isReady by sending code 1.
                    data.enforceInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result = this.isReady();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; the Proxy treats any
                    // nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result1 = this.isStarted();
                    reply.writeNoException();
                    reply.writeInt(_result1 ? 1 : 0);
                    return true;
                case 3:
                    data.enforceInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result2 = this.isLocked();
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case 4:
                    data.enforceInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result3 = this.isEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result3 ? 1 : 0);
                    return true;
                case 5:
                    data.enforceInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result4 = this.isCompatible();
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case 6:
                    data.enforceInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result5 = this.isPackageAllowed(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result5 ? 1 : 0);
                    return true;
                case 7:
                    data.enforceInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                    int _result6 = this.getVersion();
                    reply.writeNoException();
                    // The version goes out as the raw int, with no boolean mapping.
                    reply.writeInt(_result6);
                    return true;
                case 8:
                    data.enforceInterface("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result7 = this.isActive();
                    reply.writeNoException();
                    reply.writeInt(_result7 ? 1 : 0);
                    return true;
                // Answered without enforceInterface or a no-exception marker: it only writes the
                // descriptor string, letting a caller ask which interface this binder implements.
                case 1598968902:
                    reply.writeString("com.pos.sdk.servicemanager.IPosServiceManager");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Returns whatever is in Proxy.defaultImpl, which a Proxy consults only when transact
         * reports that the call was not handled.
         */
        public static IPosServiceManager getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Wraps the remote binder. Each method obtains two pooled Parcels, sends the request,
         * reads the reply, and recycles both in finally, so they go back to the pool even when an
         * exception escapes or the fallback path returns early.
         */
        private static class Proxy implements IPosServiceManager {
            private IBinder remote;
            /**
             * Static, so a single fallback is shared by every Proxy instance and read through
             * Stub.getDefaultImpl.
             */
            public static IPosServiceManager defaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean isActive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean returnValue;
                try {
                    _data.writeInterfaceToken("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result;
                    // transact returns false when the remote did not handle the code; only then,
                    // and only if a default implementation exists, is the call forwarded to it.
                    // Otherwise execution continues to read the reply.
                    if (!this.remote.transact(8, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isActive();
                        return _result;
                    }

                    // readException rethrows an exception the service wrote into the reply; when
                    // the service wrote the no-exception marker, it just consumes it so readInt
                    // lands on the result.
                    _reply.readException();
                    // Example: a reply int of 1 gives true and 0 gives false; any other nonzero
                    // value also gives true.
                    _result = 0 != _reply.readInt();
                    returnValue = _result;
                } finally {
                    // The reply is recycled before the request; neither Parcel may be touched
                    // after recycle.
                    _reply.recycle();
                    _data.recycle();
                }

                return returnValue;
            }

            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int returnValue;
                try {
                    _data.writeInterfaceToken("com.pos.sdk.servicemanager.IPosServiceManager");
                    int _result;
                    if (!this.remote.transact(7, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().getVersion();
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    returnValue = _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return returnValue;
            }

            public boolean isPackageAllowed(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean returnValue;
                try {
                    _data.writeInterfaceToken("com.pos.sdk.servicemanager.IPosServiceManager");
                    // The name follows the token, matching onTransact's readString after
                    // enforceInterface; a null name is written and arrives as null.
                    _data.writeString(packageName);
                    boolean _result;
                    if (!this.remote.transact(6, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isPackageAllowed(packageName);
                        return _result;
                    }

                    _reply.readException();
                    _result = 0 != _reply.readInt();
                    returnValue = _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return returnValue;
            }

            public boolean isCompatible() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean returnValue;
                try {
                    _data.writeInterfaceToken("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result;
                    if (!this.remote.transact(5, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isCompatible();
                        return _result;
                    }

                    _reply.readException();
                    _result = 0 != _reply.readInt();
                    returnValue = _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return returnValue;
            }

            public boolean isEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean returnValue;
                try {
                    _data.writeInterfaceToken("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result;
                    if (!this.remote.transact(4, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isEnabled();
                        return _result;
                    }

                    _reply.readException();
                    _result = 0 != _reply.readInt();
                    returnValue = _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return returnValue;
            }

            public boolean isLocked() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean returnValue;
                try {
                    _data.writeInterfaceToken("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result;
                    if (!this.remote.transact(3, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isLocked();
                        return _result;
                    }

                    _reply.readException();
                    _result = 0 != _reply.readInt();
                    returnValue = _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return returnValue;
            }

            public boolean isStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean returnValue;
                try {
                    _data.writeInterfaceToken("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result;
                    if (!this.remote.transact(2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isStarted();
                        return _result;
                    }

                    _reply.readException();
                    _result = 0 != _reply.readInt();
                    returnValue = _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return returnValue;
            }

            public boolean isReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean returnValue;
                try {
                    _data.writeInterfaceToken("com.pos.sdk.servicemanager.IPosServiceManager");
                    boolean _result;
                    // Code 1 means isReady on both sides; changing only the Proxy code or only the
                    // case label would route the call to a different query.
                    if (!this.remote.transact(1, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isReady();
                        return _result;
                    }

                    _reply.readException();
                    _result = 0 != _reply.readInt();
                    returnValue = _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return returnValue;
            }
        }
    }
}
