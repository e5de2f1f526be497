/*
 * Defines a two-call Binder interface for reading and writing GPIO values. Stub runs in the
 * serving process and unpacks transactions in onTransact, while Proxy runs in the caller and packs
 * the arguments into a Parcel. Stub.asInterface chooses between them: it returns the local object
 * when the binder lives in the same process and a Proxy otherwise. Both sides must agree on the
 * descriptor string, on transaction codes 1 (set) and 2 (get), and on the order of the ints in
 * each Parcel. A process-wide default implementation can stand in when transact reports a call as
 * unhandled.
 */
package com.evretec.smartposapi.apiservice.terminal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGpio extends IInterface {

    public static abstract class Stub extends Binder implements IGpio {
        private static final String DESCRIPTOR = "com.evretec.smartposapi.apiservice.terminal.IGpio";
        static final int TRANSACTION_getGpioValue = 2;
        static final int TRANSACTION_setGpioValue = 1;

        private static class Proxy implements IGpio {
            /**
             * Shared by all proxies and set only through Stub.setDefaultImpl.
             */
            public static IGpio defaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public int setGpioValue(int gpio, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must equal DESCRIPTOR, because onTransact calls enforceInterface against it
                    // before reading any argument.
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.terminal.IGpio");
                    data.writeInt(gpio);
                    data.writeInt(value);
                    // If transact returns false and a default implementation exists, the call goes
                    // to that default. Otherwise the reply is read, and readException rethrows any
                    // exception the service wrote before the result int.
                    if (this.remote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().setGpioValue(gpio, value);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getGpioValue(int gpio) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.terminal.IGpio");
                    data.writeInt(gpio);
                    if (this.remote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().getGpioValue(gpio);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so
            // in-process callers of asInterface skip marshalling entirely.
            attachInterface(this, DESCRIPTOR);
        }

        public static IGpio asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IGpio)) {
                return new Proxy(binder);
            }
            return (IGpio) localInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code == 2) {
                    data.enforceInterface(DESCRIPTOR);
                    int gpioValue = getGpioValue(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(gpioValue);
                    return true;
                } else if (code != 1598968902) {
                    // Codes other than 1, 2 and 1598968902 go to Binder's default onTransact; code
                    // 1598968902 is answered with DESCRIPTOR alone.
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            } else {
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the first int read is the gpio and
                // the second is the value, matching the order Proxy wrote them.
                int setResult = setGpioValue(data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(setResult);
                return true;
            }
        }

        public static boolean setDefaultImpl(IGpio impl) {
            // Once a default is set, any further call throws, even with null. Passing null before
            // that just returns false.
            if (Proxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.defaultImpl = impl;
                return true;
            }
        }

        public static IGpio getDefaultImpl() {
            return Proxy.defaultImpl;
        }
    }

    /**
     * Does-nothing implementation: both calls report 0, and it has no binder.
     */
    public static class Default implements IGpio {
        public IBinder asBinder() {
            return null;
        }

        public int getGpioValue(int gpio) throws RemoteException {
            return 0;
        }

        public int setGpioValue(int gpio, int value) throws RemoteException {
            return 0;
        }
    }

    int getGpioValue(int gpio) throws RemoteException;

    int setGpioValue(int gpio, int value) throws RemoteException;
}
