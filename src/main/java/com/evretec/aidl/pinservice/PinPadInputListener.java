/*
 * Carries PIN pad input events across a binder boundary as four one-way-style callbacks that
 * return nothing. Stub.asInterface turns an IBinder into a listener: a binder living in the same
 * process yields the local object, while any other binder is wrapped in a Proxy. The Proxy writes
 * the descriptor token and the arguments into a Parcel and sends them under a fixed code. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the subclass's methods. One static fallback listener, installed once through
 * setDefaultImpl, receives a Proxy call whenever transact returns false.
 */
package com.evretec.aidl.pinservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PinPadInputListener extends IInterface {
    void onCancel() throws RemoteException;

    /**
     * On the wire the flag travels as an int, 1 for true and 0 for false, right after the byte
     * array.
     */
    void onConfirm(byte[] result, boolean flag) throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    void onInput(int count, int value) throws RemoteException;

    public abstract static class Stub extends Binder implements PinPadInputListener {
        /**
         * Both ends must use this exact string; enforceInterface in onTransact rejects a parcel
         * whose token differs.
         */
        private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.PinPadInputListener";
        /**
         * These codes must stay equal to the literal case labels in onTransact and the literal
         * codes the Proxy passes to transact; changing a constant alone changes neither.
         */
        static final int TRANSACTION_onCancel = 3;
        static final int TRANSACTION_onConfirm = 2;
        static final int TRANSACTION_onError = 4;
        static final int TRANSACTION_onInput = 1;

        public Stub() {
            super();
            // Registering under the descriptor lets queryLocalInterface in asInterface find this
            // object, so callers in the same process skip marshalling entirely.
            this.attachInterface(((IInterface)this), DESCRIPTOR);
        }

        public static PinPadInputListener asInterface(IBinder binder) {
            PinPadInputListener listener;
            // A null binder gives a null listener rather than a Proxy.
            if(binder == null) {
                listener = null;
            }
            else {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface returns null for a binder from another process, so only such
                // binders, or a local object of another type, get wrapped in a Proxy.
                if(local == null || !(local instanceof PinPadInputListener)) {
                    listener = new Proxy(binder);
                }
                else {
                    listener = ((PinPadInputListener)local);
                }
            }

            return listener;
        }

        @Override
        public IBinder asBinder() {
            return ((IBinder)this);
        }

        public static PinPadInputListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            switch(code) {
                // This code answers with the descriptor string and reads nothing from data, so no
                // token check happens here.
                case 1598968902: {
                    reply.writeString(DESCRIPTOR);
                    return handled;
                }
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so count is read before value,
                    // matching the order Proxy.onInput writes them; swapping the writes would
                    // silently swap the arguments.
                    this.onInput(data.readInt(), data.readInt());
                    // The empty no-exception header is what lets the Proxy's readException return
                    // normally.
                    reply.writeNoException();
                    return handled;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int becomes true, so 1 gives true and 0 gives false.
                    this.onConfirm(data.createByteArray(), data.readInt() != 0);
                    reply.writeNoException();
                    return handled;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    reply.writeNoException();
                    return handled;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onError(data.readInt());
                    reply.writeNoException();
                    return handled;
                }
            }

            // Codes not matched above go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(PinPadInputListener impl) {
            boolean installed = false;
            // The slot can be filled only once: a null impl returns false and leaves it empty,
            // while any call after a successful install throws.
            if(Proxy.sDefaultImpl == null) {
                if(impl != null) {
                    Proxy.sDefaultImpl = impl;
                    installed = true;
                }

                return installed;
            }

            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        private static class Proxy implements PinPadInputListener {
            private IBinder mRemote;
            /**
             * This field is static, so a single fallback is shared by every Proxy of this
             * interface in the process.
             */
            public static PinPadInputListener sDefaultImpl;

            Proxy(IBinder remote) {
                super();
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onInput(int count, int value) throws RemoteException {
                // Parcels come from a pool and go back to it in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);
                    data.writeInt(value);
                    // If transact returns false and a fallback exists, the call is replayed on the
                    // fallback and the reply is never read; with no fallback, readException runs
                    // on the reply.
                    if(!this.mRemote.transact(1, data, reply, 0) && PinPadInputListener.Stub.getDefaultImpl() != null) {
                        PinPadInputListener.Stub.getDefaultImpl().onInput(count, value);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConfirm(byte[] result, boolean flag) throws RemoteException {
                // A boolean is sent as an int, because the receiver decodes it with readInt() !=
                // 0.
                int flagValue = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(result);
                    if(flag) {
                        flagValue = 1;
                    }

                    data.writeInt(flagValue);
                    if(!this.mRemote.transact(2, data, reply, 0) && PinPadInputListener.Stub.getDefaultImpl() != null) {
                        PinPadInputListener.Stub.getDefaultImpl().onConfirm(result, flag);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(!this.mRemote.transact(3, data, reply, 0) && PinPadInputListener.Stub.getDefaultImpl() != null) {
                        PinPadInputListener.Stub.getDefaultImpl().onCancel();
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    if(!this.mRemote.transact(4, data, reply, 0) && PinPadInputListener.Stub.getDefaultImpl() != null) {
                        PinPadInputListener.Stub.getDefaultImpl().onError(errorCode);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    /**
     * A do-nothing listener whose asBinder is null; handed to setDefaultImpl, it makes unhandled
     * transactions vanish quietly.
     */
    class Default implements PinPadInputListener {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onCancel() throws RemoteException {
        }

        @Override
        public void onConfirm(byte[] result, boolean flag) throws RemoteException {
        }

        @Override
        public void onError(int errorCode) throws RemoteException {
        }

        @Override
        public void onInput(int count, int value) throws RemoteException {
        }
    }
}
