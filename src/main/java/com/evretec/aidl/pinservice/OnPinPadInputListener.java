/*
 * Callback contract passed across Binder so that a remote party can report key presses one byte at
 * a time and a final result code with encrypted PIN bytes. The proxy sends each callback as a
 * two-way transaction and waits for the stub's reply, so a slow listener holds up the caller until
 * it returns. Stub.onTransact decodes either the int and byte array or the single byte and invokes
 * the matching abstract method. It replies with only an exception marker, since neither method
 * returns a value. A static fallback shared by all proxies covers transactions the remote side
 * does not handle.
 */
package com.evretec.aidl.pinservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnPinPadInputListener extends android.os.IInterface{
    abstract void onInputResult(int resultCode, byte[] encPin) throws android.os.RemoteException;

    void onSendKey(byte keyCode) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements com.evretec.aidl.pinservice.OnPinPadInputListener {
        /**
         * Token that each proxy call writes first and that the stub checks with enforceInterface
         * before reading any argument.
         */
        private static final java.lang.String DESCRIPTOR = "com.evretec.aidl.pinservice.OnPinPadInputListener";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; both sides must
         * number them identically.
         */
        static final int TRANSACTION_onInputResult = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onSendKey = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder, the local listener when it lives in this process, and
         * otherwise a proxy that forwards callbacks over the binder.
         */
        public static OnPinPadInputListener asInterface(IBinder iBinder) {
            if ((iBinder == null)) {
                return null;
            }
            IInterface iIn = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof com.evretec.aidl.pinservice.OnPinPadInputListener))) {
                return ((com.evretec.aidl.pinservice.OnPinPadInputListener) iIn);
            }
            return new OnPinPadInputListener.Stub.OnPinPadInputListenerProxy(iBinder);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_onInputResult: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    byte[] _arg1;
                    // createByteArray rebuilds the PIN bytes from the length-prefixed data, so a
                    // null array sent by the proxy arrives here as null.
                    _arg1 = data.createByteArray();
                    this.onInputResult(_arg0, _arg1);
                    // Even for a void method the reply carries a no-exception header, which the
                    // proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSendKey: {
                    data.enforceInterface(descriptor);
                    byte _arg0;
                    _arg0 = data.readByte();
                    this.onSendKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }

        }


        /**
         * One-time setter for the fallback shared by all proxies; a second non-first call throws,
         * and null is refused with false.
         */
        public static boolean setDefaultImpl(com.evretec.aidl.pinservice.OnPinPadInputListener impl) {
            if (com.evretec.aidl.pinservice.OnPinPadInputListener.Stub.OnPinPadInputListenerProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.OnPinPadInputListenerProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }


        public static com.evretec.aidl.pinservice.OnPinPadInputListener getDefaultImpl() {
            return Stub.OnPinPadInputListenerProxy.defaultImpl;
        }


        private static class OnPinPadInputListenerProxy implements com.evretec.aidl.pinservice.OnPinPadInputListener {
            public static OnPinPadInputListener defaultImpl;
            private IBinder binder;


            OnPinPadInputListenerProxy(IBinder binder) {
                this.binder = binder;
            }


            @Override
            public IBinder asBinder() {
                return binder;
            }

            /**
             * transact is called with flags 0, so the call is two-way: it blocks until the stub
             * replies, and then readException checks the reply for an error.
             */
            @Override
            public void onInputResult(int resultCode, byte[] encPin) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    data.writeByteArray(encPin);
                    // The fallback is used only when the remote side did not handle the code and a
                    // default has been installed; the parcels are still recycled in finally.
                    if (!binder.transact(Stub.TRANSACTION_onInputResult, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onInputResult(resultCode, encPin);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSendKey(byte keyCode) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A single byte carries the key code, matching the stub's readByte.
                    data.writeByte(keyCode);
                    if (!this.binder.transact(Stub.TRANSACTION_onSendKey, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSendKey(keyCode);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    /**
     * Fallback that ignores both callbacks and has no binder.
     */
    class Default implements com.evretec.aidl.pinservice.OnPinPadInputListener{
        @Override
        public void onInputResult(int resultCode, byte[] encPin) throws RemoteException {

        }

        @Override
        public void onSendKey(byte keyCode) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
