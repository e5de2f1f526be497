/*
 * Defines a Binder contract for a scanner service with four calls: query support, power on, power
 * off and read bytes. Stub is the service-side base that unpacks incoming transactions by code and
 * calls the abstract methods. RemoteScannerManager is the client-side proxy that packs each call
 * into a Parcel, sends it through the remote IBinder and reads the reply, which starts with an
 * exception header. Both sides must agree on the descriptor string and the numeric codes, and a
 * fallback implementation, registered at most once, answers when transact returns false.
 */
package com.evretec.smartposapi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScannerManager extends IInterface {
    /**
     * Service implementations extend this class; the constructor registers the object under the
     * descriptor so asInterface can hand it back directly within the same process.
     */
    abstract class Stub extends Binder implements IScannerManager {
        private static final String DESCRIPTOR = "com.evretec.smartposapi.scanner.IScannerManager";
        /**
         * These codes match the literal numbers used in onTransact and in the proxy methods, which
         * do not refer to these constants, so renumbering must change those literals too.
         */
        static final int TRANSACTION_isSupported = 1;
        static final int TRANSACTION_powerOff = 3;
        static final int TRANSACTION_powerOn = 2;
        static final int TRANSACTION_read = 4;

        public Stub() {
            this.attachInterface(this, "com.evretec.smartposapi.scanner.IScannerManager");
        }

        /**
         * Returns null for a null binder, the same-process implementation when queryLocalInterface
         * finds one of this type, and otherwise a new proxy that forwards each call over the
         * binder.
         */
        public static IScannerManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.evretec.smartposapi.scanner.IScannerManager");
                return (IScannerManager) ((localInterface == null || !(localInterface instanceof IScannerManager)) ? new RemoteScannerManager(binder) : (IScannerManager) localInterface);
            }
        }

        /**
         * A second registration throws IllegalStateException, and null is ignored with a false
         * result, so the fallback is fixed once set.
         */
        public static boolean setDefaultImpl(IScannerManager impl) {
            if (RemoteScannerManager.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                RemoteScannerManager.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IScannerManager getDefaultImpl() {
            return RemoteScannerManager.defaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each handled code first checks the caller's interface token, runs the method, then
         * writes a no-exception header followed by any result; unknown codes go to Binder's
         * default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.evretec.smartposapi.scanner.IScannerManager");
                    boolean supported = this.isSupported();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and the proxy reads any nonzero value
                    // as true.
                    reply.writeInt(supported ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface("com.evretec.smartposapi.scanner.IScannerManager");
                    this.powerOn();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.evretec.smartposapi.scanner.IScannerManager");
                    this.powerOff();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.evretec.smartposapi.scanner.IScannerManager");
                    byte[] result = this.read();
                    reply.writeNoException();
                    // A null array is written as a null marker that createByteArray turns back
                    // into null, so a null read survives the round trip.
                    reply.writeByteArray(result);
                    return true;
                // Answers with only the descriptor string, without the token check or exception
                // header the other codes use.
                case 1598968902:
                    reply.writeString("com.evretec.smartposapi.scanner.IScannerManager");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class RemoteScannerManager implements IScannerManager {
            private IBinder remote;
            public static IScannerManager defaultImpl;

            RemoteScannerManager(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean isSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.scanner.IScannerManager");
                    boolean notSupported = false;
                    // When transact returns false and a fallback is registered, the fallback gives
                    // the answer instead; the finally block still recycles both parcels.
                    if (!this.remote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        result = Stub.getDefaultImpl().isSupported();
                        return result;
                    }

                    // readException rethrows any exception the service reported before the int
                    // result is read.
                    reply.readException();
                    result = notSupported;
                    if (reply.readInt() != 0) {
                        result = true;
                    }

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void powerOn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.scanner.IScannerManager");
                    if (!this.remote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().powerOn();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void powerOff() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.scanner.IScannerManager");
                    if (!this.remote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().powerOff();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public byte[] read() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.scanner.IScannerManager");
                    if (!this.remote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        byte[] result = Stub.getDefaultImpl().read();
                        return result;
                    }

                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

    boolean isSupported() throws RemoteException;

    void powerOn() throws RemoteException;

    void powerOff() throws RemoteException;

    byte[] read() throws RemoteException;

    /**
     * Does nothing: reports no support, ignores both power calls, reads null, and has no binder
     * behind it.
     */
    class Default implements IScannerManager {
        public boolean isSupported() throws RemoteException {
            return false;
        }

        public void powerOn() throws RemoteException {
        }

        public void powerOff() throws RemoteException {
        }

        public byte[] read() throws RemoteException {
            return null;
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
