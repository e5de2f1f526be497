/*
 * Binder interface for three one-way callbacks from the accessory service. The Proxy sends each
 * call with FLAG_ONEWAY and no reply parcel, so the caller does not wait for it. The Stub unpacks
 * the arguments in the same order and writes nothing back. Codes 1 to 3 tie each Proxy method to
 * its Stub case.
 */
package com.d.pos.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPosAccessoryListener extends IInterface {
    void onInfo(int type, int ret) throws RemoteException;

    void onError(int type, int code) throws RemoteException;

    void onRawCmdReturn(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IPosAccessoryListener {
        /**
         * Checked by enforceInterface and used as the key for queryLocalInterface. asInterface and
         * the Proxy repeat the same literal, so all copies must change together.
         */
        private static final String DESCRIPTOR = "com.pos.sdk.accessory.IPosAccessoryListener";
        static final int TRANSACTION_onError = 2;
        static final int TRANSACTION_onInfo = 1;
        static final int TRANSACTION_onRawCmdReturn = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a local listener is returned directly. Any other binder is
         * wrapped in a Proxy.
         */
        public static IPosAccessoryListener asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface("com.pos.sdk.accessory.IPosAccessoryListener");
            if (iin != null && iin instanceof IPosAccessoryListener)
                return (IPosAccessoryListener) iin;
            return new IPosAccessoryListener.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * No case writes to reply, because the Proxy sends these codes one-way without a reply
         * parcel.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onInfo:
                    data.enforceInterface(DESCRIPTOR);
                    // Two ints in the order the Proxy wrote them: type, then ret (or code for
                    // onError).
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    onInfo(_arg0, _arg1);
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0_ = data.readInt();
                    int _arg1_ = data.readInt();
                    onError(_arg0_, _arg1_);
                    return true;
                case TRANSACTION_onRawCmdReturn:
                    data.enforceInterface(DESCRIPTOR);
                    // An array as written by writeByteArray; it is null if the sender passed null.
                    byte[] _arg0__ = data.createByteArray();
                    onRawCmdReturn(_arg0__);
                    return true;
                // Answers the standard descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPosAccessoryListener {
            /**
             * Static fallback shared by every Proxy; it is used when transact returns false.
             */
            public static IPosAccessoryListener sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onInfo(int type, int ret) throws RemoteException {
                // Only a data parcel is needed, since one-way calls get no reply; it is recycled
                // in finally.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessoryListener");
                    _data.writeInt(type);
                    _data.writeInt(ret);
                    // Returns as soon as the call is queued. An exception raised on the far side
                    // of a one-way call is not reported back here.
                    boolean _status = this.remote.transact(Stub.TRANSACTION_onInfo, _data, null, FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onInfo(type, ret);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            public void onError(int type, int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessoryListener");
                    _data.writeInt(type);
                    _data.writeInt(code);
                    boolean _status = this.remote.transact(Stub.TRANSACTION_onError, _data, null, FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onError(type, code);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            public void onRawCmdReturn(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessoryListener");
                    // The array may be null; the Stub then receives null.
                    _data.writeByteArray(data);
                    boolean _status = this.remote.transact(Stub.TRANSACTION_onRawCmdReturn, _data, null, FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRawCmdReturn(data);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }
        }

        /**
         * Returns the shared Proxy fallback, which is null unless something has assigned it.
         */
        public static IPosAccessoryListener getDefaultImpl() {
            return IPosAccessoryListener.Stub.Proxy.sDefaultImpl;
        }
    }

}
