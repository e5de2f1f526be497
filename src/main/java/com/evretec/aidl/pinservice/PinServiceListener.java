/*
 * Lets a PIN service call back into a peer to take over or release the touch screen, read its
 * state and encrypt PIN data, with each call returning a value. Stub.asInterface hands back the
 * local object for a binder in the same process and wraps any other binder in a Proxy. The Proxy
 * marshals the arguments under a fixed code, then reads the result after readException has
 * rethrown any failure reported by the far side. Stub.onTransact reverses this: it checks the
 * token, reads the arguments in write order, calls the subclass and writes a no-exception header
 * followed by the result. Booleans cross as ints. A once-only static fallback set through
 * setDefaultImpl answers a Proxy call when transact returns false.
 */
package com.evretec.aidl.pinservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PinServiceListener extends IInterface {
    /**
     * Arguments travel in declaration order: keyIndex, algorithm, mode, data, extra.
     */
    String encryptPIN(int keyIndex, int algorithm, int mode, byte[] data, String extra) throws RemoteException;

    byte[] getTouchScreenState() throws RemoteException;

    boolean releaseTouchScreen() throws RemoteException;

    /**
     * The mode is sent as a single byte through writeByte and readByte, not widened to an int.
     */
    boolean takeoverTouchScreen(byte[] layout, int timeout, byte mode) throws RemoteException;

    public abstract static class Stub extends Binder implements PinServiceListener {
        /**
         * Both sides must agree on this string, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.PinServiceListener";
        /**
         * These codes must match the literal case labels in onTransact and the literal codes used
         * in the Proxy methods.
         */
        static final int TRANSACTION_encryptPIN = 4;
        static final int TRANSACTION_getTouchScreenState = 3;
        static final int TRANSACTION_releaseTouchScreen = 1;
        static final int TRANSACTION_takeoverTouchScreen = 2;

        public Stub() {
            super();
            // Registering under the descriptor lets asInterface return this object directly to
            // callers in the same process.
            this.attachInterface(((IInterface)this), DESCRIPTOR);
        }

        public static PinServiceListener asInterface(IBinder binder) {
            PinServiceListener listener;
            if(binder == null) {
                listener = null;
            }
            else {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                // Only a binder with no matching local interface of this type gets a Proxy; a null
                // binder returns null at 264.
                if(local == null || !((local instanceof PinServiceListener))) {
                    listener = new Proxy(binder);
                }
                else {
                    listener = ((PinServiceListener)local);
                }
            }

            return listener;
        }

        @Override
        public IBinder asBinder() {
            return ((IBinder)this);
        }

        public static PinServiceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            switch(code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    // The result is written after the no-exception header, because the Proxy reads
                    // the header first and the value second.
                    boolean released = this.releaseTouchScreen();
                    reply.writeNoException();
                    // A boolean result is encoded as 1 for true and 0 for false.
                    reply.writeInt(((int)(((!released) ? 0 : 1))));
                    return handled;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Left-to-right argument evaluation reads layout, timeout and mode in the
                    // order Proxy.takeoverTouchScreen writes them.
                    boolean takenOver = this.takeoverTouchScreen(data.createByteArray(), data.readInt(), data.readByte());
                    reply.writeNoException();
                    reply.writeInt(((int)(((!takenOver) ? 0 : 1))));
                    return handled;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] state = this.getTouchScreenState();
                    reply.writeNoException();
                    // writeByteArray also handles null, which createByteArray on the Proxy side
                    // turns back into null.
                    reply.writeByteArray(state);
                    return handled;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    // Five reads follow the write order exactly; inserting a field on only one
                    // side would shift every later value.
                    String encrypted = this.encryptPIN(data.readInt(), data.readInt(), data.readInt(), data.createByteArray(), data.readString());
                    reply.writeNoException();
                    reply.writeString(encrypted);
                    return handled;
                }
                // The descriptor query is answered without reading or checking the incoming token.
                case 1598968902: {
                    reply.writeString(DESCRIPTOR);
                    return handled;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(PinServiceListener impl) {
            boolean installed = false;
            // A null impl returns false and leaves the slot free; once a fallback is installed,
            // any further call throws.
            if(Proxy.sDefaultImpl == null) {
                if(impl != null) {
                    Proxy.sDefaultImpl = impl;
                    installed = true;
                }

                return installed;
            }

            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        private static class Proxy implements PinServiceListener {
            private IBinder mRemote;
            /**
             * Static, so one fallback serves every Proxy of this interface.
             */
            public static PinServiceListener sDefaultImpl;

            Proxy(IBinder remote) {
                super();
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public boolean releaseTouchScreen() throws RemoteException {
                // Stays false unless the reply carries a nonzero int.
                boolean released = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The fallback's answer is returned directly, and the finally block still
                    // recycles both parcels first.
                    if(!this.mRemote.transact(1, data, reply, 0) && PinServiceListener.Stub.getDefaultImpl() != null) {
                        return PinServiceListener.Stub.getDefaultImpl().releaseTouchScreen();
                    }
                    reply.readException();
                    // readException comes first so a failure on the far side throws here before
                    // the int is read.
                    if(reply.readInt() != 0) {
                        released = true;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return released;
            }

            @Override
            public boolean takeoverTouchScreen(byte[] layout, int timeout, byte mode) throws RemoteException {
                boolean takenOver = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(layout);
                    data.writeInt(timeout);
                    data.writeByte(mode);
                    // The layout, timeout and mode are written in the order that onTransact's case
                    // 2 reads them.
                    if(!this.mRemote.transact(2, data, reply, 0) && PinServiceListener.Stub.getDefaultImpl() != null) {
                        return PinServiceListener.Stub.getDefaultImpl().takeoverTouchScreen(layout, timeout, mode);
                    }
                    reply.readException();
                    // A nonzero reply means the takeover succeeded; for example, 1 gives true.
                    if(reply.readInt() != 0) {
                        takenOver = true;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return takenOver;
            }

            @Override
            public byte[] getTouchScreenState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Assigned only inside try; if readException throws, the exception propagates and
                // no state is returned.
                byte[] state;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(!this.mRemote.transact(3, data, reply, 0) && PinServiceListener.Stub.getDefaultImpl() != null) {
                        return PinServiceListener.Stub.getDefaultImpl().getTouchScreenState();
                    }
                    reply.readException();
                    // A null array sent by the far side comes back as null here.
                    state = reply.createByteArray();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return state;
            }

            @Override
            public String encryptPIN(int keyIndex, int algorithm, int mode, byte[] pinData, String extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String encrypted;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(keyIndex);
                    data.writeInt(algorithm);
                    data.writeInt(mode);
                    data.writeByteArray(pinData);
                    data.writeString(extra);
                    // When transact returns false and a fallback exists, the fallback is called
                    // with the original arguments, including pinData.
                    if(!this.mRemote.transact(4, data, reply, 0) && PinServiceListener.Stub.getDefaultImpl() != null) {
                        return PinServiceListener.Stub.getDefaultImpl().encryptPIN(keyIndex, algorithm, mode, pinData, extra);
                    }
                    reply.readException();
                    // The reply holds only the string after the header, so this read must follow
                    // readException.
                    encrypted = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return encrypted;
            }
        }

    }

    /**
     * A fallback that answers null for data calls and false for the touch-screen calls, with a
     * null binder.
     */
    class Default implements PinServiceListener {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String encryptPIN(int keyIndex, int algorithm, int mode, byte[] data, String extra) throws RemoteException {
            return null;
        }

        @Override
        public byte[] getTouchScreenState() throws RemoteException {
            return null;
        }

        @Override
        public boolean releaseTouchScreen() throws RemoteException {
            return false;
        }

        @Override
        public boolean takeoverTouchScreen(byte[] layout, int timeout, byte mode) throws RemoteException {
            return false;
        }
    }
}
