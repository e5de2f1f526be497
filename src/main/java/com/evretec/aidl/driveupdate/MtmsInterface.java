/*
 * Defines a Binder interface with two integer calls, one reading an enable value and one setting
 * it from a code, plus the plumbing that carries them across processes. A caller turns an IBinder
 * into the interface with Stub.asInterface and gets either the local object (same process) or an
 * MtmsProxy. The proxy packs the arguments into a Parcel and sends them with transaction code 1 or
 * 2. On the serving side, Stub.onTransact unpacks them, calls the concrete implementation and
 * writes the int result back. A static default implementation, shared by every proxy, takes over
 * when transact reports a call as unhandled, and Default supplies one that returns 0.
 */
package com.evretec.aidl.driveupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MtmsInterface extends IInterface {
    int getMTMSEnableVal() throws RemoteException;

    int setMTMSEnableVal(int enCode) throws RemoteException;

    public static abstract class Stub extends Binder implements MtmsInterface {
        /**
         * The descriptor is written first into every request and checked by the receiving stub. It
         * is also the key under which the stub registers itself for local lookup, so client and
         * server must use the same string.
         */
        private static final String DESCRIPTOR = "com.evretec.aidl.driveupdate.MtmsInterface";
        static final int TRANSACTION_getMTMSEnableVal = 1;
        static final int TRANSACTION_setMTMSEnableVal = 2;

        /**
         * Registering this object under the descriptor lets queryLocalInterface in asInterface
         * find it when caller and server share a process, so calls skip parceling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, or the binder's own local implementation when it has one
         * of this type. Otherwise it returns a new proxy that forwards each call through transact.
         */
        public static MtmsInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof MtmsInterface)) {
                return (MtmsInterface) iin;
            }
            return new MtmsProxy(obj);
        }

        /**
         * Dispatches by code: 1 runs getMTMSEnableVal, 2 reads one int and runs setMTMSEnableVal,
         * 1598968902 only writes the descriptor back, and any other code goes to Binder's own
         * handling. For 1 and 2 the reply holds a no-exception marker followed by the int result,
         * which is the layout the proxy reads back.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // enforceInterface rejects a request whose leading token is not this descriptor,
                // throwing SecurityException before the implementation runs.
                data.enforceInterface(DESCRIPTOR);
                int _result = getMTMSEnableVal();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            } else if (code != 2) {
                if (code == 1598968902) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(DESCRIPTOR);
                int _result2 = setMTMSEnableVal(data.readInt());
                reply.writeNoException();
                reply.writeInt(_result2);
                return true;
            }
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        private static class MtmsProxy implements MtmsInterface {
            /**
             * Static, so one fallback serves every proxy of this interface; it is assigned only
             * through Stub.setDefaultImpl.
             */
            public static MtmsInterface sDefaultImpl;
            private IBinder mRemote;

            MtmsProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.evretec.aidl.driveupdate.MtmsInterface
            public int getMTMSEnableVal() throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The default implementation is used only when transact returns false and a
                    // default is set. Otherwise the reply is read, and readException rethrows any
                    // exception the server wrote before the int is taken.
                    if (!this.mRemote.transact(1, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().getMTMSEnableVal();
                    } else {
                        _reply.readException();
                        _result = _reply.readInt();
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.evretec.aidl.driveupdate.MtmsInterface
            public int setMTMSEnableVal(int enCode) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The request is written as token, then int, which is the order onTransact
                    // reads them for code 2.
                    _data.writeInt(enCode);
                    if (!this.mRemote.transact(2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().setMTMSEnableVal(enCode);
                    } else {
                        _reply.readException();
                        _result = _reply.readInt();
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Checks the existing value first, so a second call throws even when its argument is null.
         * A null argument on the first call returns false and leaves no default set.
         */
        public static boolean setDefaultImpl(MtmsInterface impl) {
            if (MtmsProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                MtmsProxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static MtmsInterface getDefaultImpl() {
            return MtmsProxy.sDefaultImpl;
        }
    }

    /**
     * Each call returns 0 and asBinder returns null, giving an implementation with no remote side
     * that can be handed to setDefaultImpl.
     */
    public static class Default implements MtmsInterface {
        @Override // com.evretec.aidl.driveupdate.MtmsInterface
        public int getMTMSEnableVal() throws RemoteException {
            return 0;
        }

        @Override // com.evretec.aidl.driveupdate.MtmsInterface
        public int setMTMSEnableVal(int enCode) throws RemoteException {
            return 0;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
