/*
 * Defines a Binder callback interface that delivers progress text, and a final outcome with a
 * message, to a listener that may live in another process. It is built like the service interface
 * beside it. asInterface yields the local listener or an UpdateListenerProxy, and the proxy
 * parcels each call and sends it with code 1 for progress or 2 for the end. Stub.onTransact
 * unpacks the call and invokes the listener implementation. Neither call returns a value, so
 * replies carry only the exception marker; a static default shared by all proxies catches
 * unhandled transactions, and Default ignores every event.
 */
package com.evretec.aidl.driveupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UpdateListener extends IInterface {
    void onEndUpdate(boolean result, String str) throws RemoteException;

    void onProgressMessage(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements UpdateListener {
        private static final String DESCRIPTOR = "com.evretec.aidl.driveupdate.UpdateListener";
        /**
         * The codes do not follow declaration order: progress is 1 and end of update is 2, and
         * proxy and stub must agree on them.
         */
        static final int TRANSACTION_onEndUpdate = 2;
        static final int TRANSACTION_onProgressMessage = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out, and a local listener is returned as is. Any other binder is
         * wrapped in a proxy that forwards through transact.
         */
        public static UpdateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof UpdateListener)) {
                return (UpdateListener) iin;
            }
            return new UpdateListenerProxy(obj);
        }

        /**
         * Code 1 reads one string for onProgressMessage; code 2 reads an int and a string for
         * onEndUpdate. Code 1598968902 only writes the descriptor, and any other code goes to
         * Binder's handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // Throws SecurityException if the request's leading token is not this descriptor,
                // before the listener is called.
                data.enforceInterface(DESCRIPTOR);
                onProgressMessage(data.readString());
                reply.writeNoException();
                return true;
            } else if (code != 2) {
                if (code == 1598968902) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(DESCRIPTOR);
                // Any nonzero int becomes true, so the 1 or 0 written by the proxy decodes to the
                // same boolean.
                onEndUpdate(data.readInt() != 0, data.readString());
                reply.writeNoException();
                return true;
            }
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        private static class UpdateListenerProxy implements UpdateListener {
            /**
             * Static, so one fallback serves every listener proxy; it is assigned only through
             * Stub.setDefaultImpl.
             */
            public static UpdateListener sDefaultImpl;
            private IBinder mRemote;

            UpdateListenerProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.evretec.aidl.driveupdate.UpdateListener
            public void onProgressMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(message);
                    // The reply is read, rethrowing any server-side exception, when transact
                    // handled the call or no default exists. Only an unhandled call with a default
                    // set is redirected to the default.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onProgressMessage(message);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.evretec.aidl.driveupdate.UpdateListener
            public void onEndUpdate(boolean succeed, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The boolean goes over as int 1 or 0, written before the message because
                    // onTransact reads the int first.
                    _data.writeInt(succeed ? 1 : 0);
                    _data.writeString(message);
                    if (this.mRemote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onEndUpdate(succeed, message);
                    }
                } finally {
                    // Recycled in finally so the pooled parcels are returned on both normal and
                    // exceptional exit.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Throws once any default exists, even for a null argument. A null argument on the first
         * call returns false and sets nothing.
         */
        public static boolean setDefaultImpl(UpdateListener impl) {
            if (UpdateListenerProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                UpdateListenerProxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static UpdateListener getDefaultImpl() {
            return UpdateListenerProxy.sDefaultImpl;
        }
    }

    /**
     * Both callbacks do nothing and asBinder returns null, so this can serve as a fallback that
     * drops events.
     */
    public static class Default implements UpdateListener {
        @Override // com.evretec.aidl.driveupdate.UpdateListener
        public void onProgressMessage(String message) throws RemoteException {
        }

        @Override // com.evretec.aidl.driveupdate.UpdateListener
        public void onEndUpdate(boolean succeed, String message) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
