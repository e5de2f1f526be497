/*
 * Carries the driver-update calls between an app and the update service over Binder.
 * Stub.asInterface gives a client either the service's own object or a Proxy. The Proxy writes the
 * interface token and the arguments, transacts with the TRANSACTION_ code of the method and reads
 * the exception header and the result, while onTransact on the service side reads the same fields
 * in the same order and calls the abstract method. The two list calls share readList on the client
 * and writeTypedList on the service, and updatePackage sends its listener as a binder that the
 * service turns back into an UpdateListener.
 */
package com.evretec.aidl.driveupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract of the driver updater of the driver-update service app: installs a driver
 * package, reporting to an UpdateListener, and tells the terminal's driver versions.
 */
public interface DriveUpdate extends IInterface {

    /** The drivers the last update installed, with their new versions. */
    List<UpdateInfo> checkUpdateResult() throws RemoteException;

    /**
     * Installs the driver package at path; progress and the end come through the listener.
     */
    void updatePackage(String path, UpdateListener listener) throws RemoteException;

    /** The version of the terminal's drivers, as one string. */
    String getTmDriveVer() throws RemoteException;

    /** The terminal's drivers as they were before the last update. */
    List<UpdateInfo> getTmDriveVerOri() throws RemoteException;

    abstract class Stub extends Binder implements DriveUpdate {
        private static final String DESCRIPTOR = "com.evretec.aidl.driveupdate.DriveUpdate";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION; the service must map each
         * number to the same method as this Proxy does.
         */
        static final int TRANSACTION_checkUpdateResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updatePackage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getTmDriveVer = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getTmDriveVerOri = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering under the descriptor lets asInterface in the service's own process
            // return this object, so local calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static DriveUpdate asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof DriveUpdate) {
                return (DriveUpdate) iin;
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
                case TRANSACTION_checkUpdateResult: {
                    data.enforceInterface(DESCRIPTOR);
                    List<UpdateInfo> result = this.checkUpdateResult();
                    reply.writeNoException();
                    // writeTypedList writes a count, then each element behind a presence flag; a
                    // null list is written as -1, which createTypedArrayList on the client turns
                    // back into null.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_updatePackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    // The path is read before the binder, as the Proxy writes them; a null binder
                    // becomes a null listener through asInterface.
                    this.updatePackage(path, UpdateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTmDriveVer: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getTmDriveVer();
                    reply.writeNoException();
                    // A null version string crosses as null, since writeString and readString keep
                    // null apart from an empty string.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getTmDriveVerOri: {
                    data.enforceInterface(DESCRIPTOR);
                    List<UpdateInfo> result = this.getTmDriveVerOri();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side: each call writes the token and arguments in the order onTransact reads them.
         */
        private static class Proxy implements DriveUpdate {
            /**
             * Binder of the update service; asBinder returns it so the Proxy can be passed on as a
             * binder.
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
            public List<UpdateInfo> checkUpdateResult() throws RemoteException {
                return readList(TRANSACTION_checkUpdateResult);
            }

            @Override
            public void updatePackage(String path, UpdateListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    // A null listener is sent as a null binder instead of failing, and the service
                    // then receives null in its place.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // With flags 0 the call blocks until the service's updatePackage returns; only
                    // the exception header comes back.
                    remote.transact(TRANSACTION_updatePackage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getTmDriveVer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getTmDriveVer, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<UpdateInfo> getTmDriveVerOri() throws RemoteException {
                return readList(TRANSACTION_getTmDriveVerOri);
            }

            /** A call with no arguments answering a list of UpdateInfo. */
            private List<UpdateInfo> readList(int code) throws RemoteException {
                // Shared by checkUpdateResult and getTmDriveVerOri: the request is the token
                // alone, and the reply is the exception header followed by the typed list.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // UpdateInfo.CREATOR rebuilds each element; a null element sent by the service
                    // comes back as null in the list.
                    return _reply.createTypedArrayList(UpdateInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
