/*
 * Declares the Binder link to the K21 command service and implements both of its ends.
 * Stub.asInterface hands a client either the service's own object or a Proxy; each Proxy method
 * writes the interface token and its arguments, transacts with the matching TRANSACTION_ code, and
 * reads the exception header and any result. On the service side, onTransact checks the token,
 * reads the arguments in the same order, calls the abstract method and writes the reply. translate
 * and translateForEcho share writeResult and readResult, so a TransferResult crosses with a
 * presence flag in front.
 */
package com.evretec.aidl.command;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract of the ROM's K21 command service (SoSDKManager.getK21CommandService): it sends
 * commands to the K21 secure processor and hands back its answers, in place of the serial line.
 */
public interface CommandTransfer extends IInterface {

    /**
     * Sends cmd with data and, depending on mode (Transfer.TRANS_TYPE_*), reads the answer.
     */
    TransferResult translate(byte[] cmd, byte[] data, int timeout, int mode) throws RemoteException;

    /**
     * Like translate in send-and-read mode, but without any state check (echo test).
     */
    TransferResult translateForEcho(byte[] cmd, byte[] data, int timeout) throws RemoteException;

    boolean connectK21(int baudrate) throws RemoteException;

    /**
     * Writes raw bytes to the K21 line; framing is up to the caller.
     */
    void write(byte[] data) throws RemoteException;

    void setCustomBaudrateModel() throws RemoteException;

    void setNormalBaudrateModel() throws RemoteException;

    abstract class Stub extends Binder implements CommandTransfer {
        private static final String DESCRIPTOR = "com.evretec.aidl.command.CommandTransfer";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order; the service on the far
         * side must map the same numbers to the same methods, or calls land on the wrong method.
         */
        static final int TRANSACTION_translate = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_translateForEcho = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_connectK21 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_write = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setCustomBaudrateModel = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setNormalBaudrateModel = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // attachInterface registers this object under the descriptor, which lets asInterface
            // in the same process return it directly instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static CommandTransfer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // instanceof is false for null, so a binder of another process, for which
            // queryLocalInterface gives null, falls through to a new Proxy.
            if (iin instanceof CommandTransfer) {
                return (CommandTransfer) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the interface-name query with the descriptor, without any token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_translate: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two arrays, then timeout and mode, are read in the order the Proxy
                    // writes them; a null array from the client arrives as null, since
                    // writeByteArray marks it with length -1.
                    byte[] cmd = data.createByteArray();
                    byte[] params = data.createByteArray();
                    int timeout = data.readInt();
                    int mode = data.readInt();
                    TransferResult result = this.translate(cmd, params, timeout, mode);
                    // writeNoException precedes the result because the Proxy's readException
                    // consumes that header before readResult reads the flag.
                    reply.writeNoException();
                    writeResult(reply, result);
                    return true;
                }
                case TRANSACTION_translateForEcho: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] cmd = data.createByteArray();
                    byte[] params = data.createByteArray();
                    int timeout = data.readInt();
                    TransferResult result = this.translateForEcho(cmd, params, timeout);
                    reply.writeNoException();
                    writeResult(reply, result);
                    return true;
                }
                case TRANSACTION_connectK21: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.connectK21(data.readInt());
                    reply.writeNoException();
                    // The boolean crosses as 1 or 0; the Proxy treats any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_write: {
                    data.enforceInterface(DESCRIPTOR);
                    this.write(data.createByteArray());
                    reply.writeNoException();
                    // write returns no value, yet the call is synchronous: the Proxy waits for
                    // this reply and reads its header.
                    return true;
                }
                case TRANSACTION_setCustomBaudrateModel: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setCustomBaudrateModel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setNormalBaudrateModel: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setNormalBaudrateModel();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * A presence flag (1 or 0) precedes the result, so a null result arrives as null.
         */
        private static void writeResult(Parcel reply, TransferResult result) {
            if (result != null) {
                reply.writeInt(1);
                // PARCELABLE_WRITE_RETURN_VALUE marks this as a returned object;
                // TransferResult.writeToParcel ignores flags, so the bytes are the same either
                // way.
                result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        private static TransferResult readResult(Parcel reply) {
            // Reads the flag that writeResult writes; zero gives null, so callers of translate and
            // translateForEcho must be ready for a null TransferResult.
            return reply.readInt() != 0 ? TransferResult.CREATOR.createFromParcel(reply) : null;
        }

        /**
         * Client side: each call writes the token and arguments in the order onTransact reads them.
         */
        private static class Proxy implements CommandTransfer {
            /**
             * The service's binder, fixed for the Proxy's life; asBinder hands it back so the
             * Proxy can be sent on as a binder.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public TransferResult translate(byte[] cmd, byte[] data, int timeout, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    _data.writeByteArray(data);
                    _data.writeInt(timeout);
                    _data.writeInt(mode);
                    // The boolean transact returns is not consulted: the reply is read right after
                    // it, and with flags 0 the calling thread waits until the service has
                    // answered.
                    remote.transact(TRANSACTION_translate, _data, _reply, 0);
                    _reply.readException();
                    return readResult(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public TransferResult translateForEcho(byte[] cmd, byte[] data, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    _data.writeByteArray(data);
                    _data.writeInt(timeout);
                    // The echo call sends no mode; its arguments are the first three of translate
                    // in the same order, and the Stub reads them the same way.
                    remote.transact(TRANSACTION_translateForEcho, _data, _reply, 0);
                    _reply.readException();
                    return readResult(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean connectK21(int baudrate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(baudrate);
                    remote.transact(TRANSACTION_connectK21, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void write(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_write, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCustomBaudrateModel() throws RemoteException {
                // Both baud-rate switches share call, since each sends only the token and expects
                // only the exception header back.
                call(TRANSACTION_setCustomBaudrateModel);
            }

            @Override
            public void setNormalBaudrateModel() throws RemoteException {
                call(TRANSACTION_setNormalBaudrateModel);
            }

            /**
             * A call with no arguments and no result.
             */
            private void call(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, _data, _reply, 0);
                    // readException rethrows any exception the service wrote into the reply;
                    // finally recycles both Parcels whether or not it throws.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
