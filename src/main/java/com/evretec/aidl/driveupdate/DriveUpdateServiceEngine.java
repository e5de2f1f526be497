/*
 * Defines the Binder contract through which a client obtains a DriveUpdate from the driver-update
 * service. Stub is the service side. Its constructor attaches it under DESCRIPTOR, so asInterface
 * in the same process returns the object itself. Its onTransact unpacks incoming calls. Proxy is
 * the client side: getDriveUpdate writes the interface token, sends TRANSACTION_getDriveUpdate,
 * and reads a binder back. Both sides must use the same descriptor string and transaction code, or
 * calls are rejected or fall through to the superclass.
 */
package com.evretec.aidl.driveupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the driver-update service app (action com.evretec.aidlserver.UpdateService):
 * the binder it hands to a client, giving out its DriveUpdate.
 */
public interface DriveUpdateServiceEngine extends IInterface {

    DriveUpdate getDriveUpdate() throws RemoteException;

    abstract class Stub extends Binder implements DriveUpdateServiceEngine {
        private static final String DESCRIPTOR = "com.evretec.aidl.driveupdate.DriveUpdateServiceEngine";
        static final int TRANSACTION_getDriveUpdate = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static DriveUpdateServiceEngine asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, this returns the object attached in the
            // constructor, so calls go straight to it without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof DriveUpdateServiceEngine) {
                return (DriveUpdateServiceEngine) iin;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getDriveUpdate: {
                    // Checks the token the Proxy writes before transacting and rejects a call
                    // whose token differs.
                    data.enforceInterface(DESCRIPTOR);
                    DriveUpdate result = this.getDriveUpdate();
                    reply.writeNoException();
                    // A null DriveUpdate travels as a null binder rather than failing.
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side of the engine.
         */
        private static class Proxy implements DriveUpdateServiceEngine {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public DriveUpdate getDriveUpdate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getDriveUpdate, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of writeNoException, before
                    // any result is read.
                    _reply.readException();
                    return DriveUpdate.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
