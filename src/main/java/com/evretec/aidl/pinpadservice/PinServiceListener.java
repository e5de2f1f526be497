/*
 * Defines a Binder IPC contract with four calls: take over and release a touch screen, read its
 * state, and produce a PIN string from key parameters and a card number. Callers wrap an IBinder
 * with Stub.asInterface and get the local object when it is in the same process, otherwise a
 * proxy. The proxy writes each call's arguments into a Parcel in a fixed order and sends them
 * under a numbered transaction code. Stub.onTransact reads them back in that same order, calls the
 * abstract method, and writes an exception marker followed by the result. All proxies share one
 * static fallback implementation, used only when the remote side leaves a transaction unhandled,
 * and Default supplies fixed answers.
 */
package com.evretec.aidl.pinpadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PinServiceListener extends IInterface {
    boolean releaseTouchScreen() throws RemoteException;

    boolean takeoverTouchScreen(byte[] pbBuffer, int nWaitTime, byte bEchoChar) throws RemoteException;

    byte[] getTouchScreenState() throws RemoteException;

    String encryptPIN(int nKeyType, int nKeyIndex, int algorithm, byte[] encryptedKey, String cardNumber) throws RemoteException;

    abstract class Stub extends Binder implements PinServiceListener{
        /**
         * Interface token that each proxy call writes first and that enforceInterface checks on
         * the service side; both ends must carry exactly this string or the call is rejected.
         */
        private final static String DESCRIPTOR = "com.evretec.aidl.pinpadservice.PinServiceListener";

        /**
         * Transaction codes are assigned in declaration order from FIRST_CALL_TRANSACTION; proxy
         * and stub must agree on these offsets, so reordering or inserting a code breaks
         * compatibility with an already deployed peer.
         */
        static final int TRANSACTION_releaseTouchScreen = Binder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_takeoverTouchScreen = Binder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getTouchScreenState = Binder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_encryptPIN = Binder.FIRST_CALL_TRANSACTION + 3;


        /**
         * Registers this object as the local implementation for DESCRIPTOR, so queryLocalInterface
         * on the same binder returns it and asInterface can skip the proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder, the object itself when the binder lives in this process
         * and implements this interface, and otherwise a new proxy that marshals each call across
         * processes.
         */
        public static PinServiceListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof PinServiceListener) {
                return (PinServiceListener) iInterface;
            }
            return new PinServiceListenerProxy(iBinder);
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            boolean _result;
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; answering with the
                // token lets a peer check which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_releaseTouchScreen:
                    data.enforceInterface(DESCRIPTOR);
                    _result = releaseTouchScreen();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_takeoverTouchScreen:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in exactly the order the proxy writes them: byte array,
                    // then int, then single byte; a mismatch would shift every later read.
                    byte[] pbBuffer = data.createByteArray();
                    int nWaitTime = data.readInt();
                    byte bEchoChar = data.readByte();
                    _result = takeoverTouchScreen( pbBuffer, nWaitTime, bEchoChar);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_getTouchScreenState:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] pbBuffer_out = getTouchScreenState();
                    reply.writeNoException();
                    reply.writeByteArray(pbBuffer_out);
                    return true;
                case TRANSACTION_encryptPIN:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three ints, the byte array
                    // and the string are consumed in the order the proxy wrote them; splitting
                    // this call into locals must keep that order.
                    String encryptPin = encryptPIN(data.readInt(),
                            data.readInt(),
                            data.readInt(),
                            data.createByteArray(),
                            data.readString()
                    );
                    // The no-exception header goes before the result so the proxy's readException
                    // consumes a status header before it reads the string.
                    reply.writeNoException();
                    reply.writeString(encryptPin);
                    return true;
            }
            // Codes not matched above go to Binder, which handles the framework's own codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flag);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }


        /**
         * Installs the process-wide fallback once: a second call when one is already set throws,
         * while a null argument leaves it unset and returns false, so a later call with a real
         * value still succeeds.
         */
        public static boolean setDefaultImpl(PinServiceListener impl) {
            if (PinServiceListenerProxy.defaultImpl != null){
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null){
                PinServiceListenerProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }


        public static PinServiceListener getDefaultImpl() {
            return PinServiceListenerProxy.defaultImpl;
        }


        private static class PinServiceListenerProxy  implements PinServiceListener {
            private IBinder binder;
            /**
             * Static and therefore shared by every proxy of this interface; it is set through
             * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static PinServiceListener defaultImpl;


            PinServiceListenerProxy(IBinder iBinder) {
                this.binder = iBinder;
            }


            @Override
            public IBinder asBinder() {
                return this.binder;
            }


            @Override
            public boolean releaseTouchScreen() throws RemoteException {
                // Both parcels come from the framework pool and are returned in the finally block
                // even when transact or readException throws, so each obtain is paired with one
                // recycle.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote object did not handle the code; only
                    // then, and only if a fallback is set, is the call answered by the default
                    // implementation instead.
                    if (!binder.transact(Stub.TRANSACTION_releaseTouchScreen, data,  reply,  0)
                            && Stub.getDefaultImpl() != null){
                        return (boolean) Stub.getDefaultImpl().releaseTouchScreen();
                    }
                    reply.readException();
                    // Booleans travel as ints: the stub writes 1 for true and 0 for false, and any
                    // nonzero value reads back as true.
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean takeoverTouchScreen(byte[] pbBuffer, int nWaitTime, byte bEchoChar) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray writes a length prefix before the bytes, or -1 for a null
                    // array, which lets the stub's createByteArray rebuild it with the same
                    // length.
                    data.writeByteArray(pbBuffer);
                    data.writeInt(nWaitTime);
                    data.writeByte(bEchoChar);
                    if (!binder.transact(Stub.TRANSACTION_takeoverTouchScreen, data,  reply,  0)
                            && Stub.getDefaultImpl() != null){
                        return (boolean) Stub.getDefaultImpl().takeoverTouchScreen(pbBuffer, nWaitTime, bEchoChar);
                    }
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] getTouchScreenState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!binder.transact(Stub.TRANSACTION_getTouchScreenState, data,  reply,  0)
                            && Stub.getDefaultImpl() != null){
                        return (byte[]) Stub.getDefaultImpl().getTouchScreenState();
                    }
                    reply.readException();
                    // createByteArray allocates a new array from the length-prefixed data written
                    // by the stub's writeByteArray, giving null when the service returned null.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String encryptPIN(int nKeyType,
                                     int nKeyIndex,
                                     int algorithm,
                                     byte[] encryptedKey,
                                     String cardNumber
            ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Write order must match the stub's reads: key type, key index, algorithm, key
                    // bytes, then card number.
                    data.writeInt(nKeyType);
                    data.writeInt(nKeyIndex);
                    data.writeInt(algorithm);
                    data.writeByteArray(encryptedKey);
                    data.writeString(cardNumber);
                    if (!binder.transact(Stub.TRANSACTION_encryptPIN, data, reply,  0)
                            && Stub.getDefaultImpl() != null){
                        return (String) Stub.getDefaultImpl().encryptPIN(nKeyType, nKeyIndex, algorithm, encryptedKey, cardNumber);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    /**
     * Fallback that answers false to both boolean calls and null to the array and string calls,
     * and has no binder behind it, so it serves only as a local or default implementation.
     */
    class Default implements PinServiceListener {
        @Override
        public boolean releaseTouchScreen() throws RemoteException {
            return false;
        }

        @Override
        public boolean takeoverTouchScreen(byte[] pbBuffer, int nWaitTime, byte bEchoChar) throws RemoteException {
            return false;
        }

        @Override
        public byte[] getTouchScreenState() throws RemoteException {
            return null;
        }

        @Override
        public String encryptPIN(int nKeyType, int nKeyIndex, int algorithm, byte[] encryptedKey, String cardNumber) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
