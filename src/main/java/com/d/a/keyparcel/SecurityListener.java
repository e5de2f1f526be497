/*
 * Defines the Binder interface through which the security service reports events back to a client,
 * in the usual AIDL shape. Stub is the receiving side: onTransact checks the interface token,
 * unpacks the arguments in write order and calls the matching method, keyed by a fixed transaction
 * code from 1 to 9. Proxy is the sending side: each method writes the token and arguments into a
 * pooled Parcel and sends it one-way, with no reply. asInterface chooses between the two, so an
 * in-process caller gets the Stub object itself and a remote caller gets a Proxy.
 */
package com.d.a.keyparcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Declaration order here does not set the transaction codes; onInfo is code 1 and onError code 2,
 * as assigned in onTransact and in each Proxy method.
 */
public interface SecurityListener extends IInterface {
    void onError(int cmd, int errorCode) throws RemoteException;

    void onInfo(int cmd, int errorCode) throws RemoteException;

    void onKeyboardInput(int keycode) throws RemoteException;

    /**
     * keyArray comes before len on the wire, the reverse of the PIN methods below, which put the
     * int first.
     */
    void onKeyboardShow(byte[] keyArray, int len) throws RemoteException;

    void onPasswordManageRet(int setParaRet) throws RemoteException;

    void onPedPinBlockRet(int len, byte[] keyArray) throws RemoteException;

    void onPedVerifyPin(int errCode, byte[] keyArray) throws RemoteException;

    void onHwSelfCheckRet(int moduleType, int resultValue) throws RemoteException;

    void onHwSensorTriggered(int moduleType, byte[] triggerInfo, byte[] sensorValue) throws RemoteException;

    public abstract static class Stub extends Binder implements SecurityListener {

        /**
         * Registering this object under the descriptor lets queryLocalInterface find it, which is
         * how asInterface skips the Proxy for in-process callers.
         */
        public Stub() {
            this.attachInterface(this, "com.pos.sdk.security.IPosSecurityListener");
        }

        /**
         * Returns null for a null binder. Otherwise it returns the local object when the binder
         * lives in this process and implements SecurityListener, or else a newly built Proxy
         * wrapping it.
         */
        public static SecurityListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.pos.sdk.security.IPosSecurityListener");
                return iin != null && iin instanceof SecurityListener ? (SecurityListener) iin : new SecurityListener.Stub.Proxy(obj);
            }
        }

        /**
         * Returns the fallback that Proxy methods call when a transaction reports failure; it
         * stays null until something assigns Proxy.defaultImpl.
         */
        public static SecurityListener getDefaultImpl() {
            return SecurityListener.Stub.Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the caller's interface token, which throws SecurityException on a
         * mismatch, then reads the arguments in exactly the order the Proxy wrote them. No reply
         * is written for codes 1 to 9 because the calls are one-way; unknown codes go to Binder's
         * own handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    this.onInfo(data.readInt(), data.readInt());
                    return true;
                case 2:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    this.onError(data.readInt(), data.readInt());
                    return true;
                case 3:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    // createByteArray gives null when the sender wrote a null array, so
                    // implementations must accept a null keyArray.
                    this.onKeyboardShow(data.createByteArray(), data.readInt());
                    return true;
                case 4:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    this.onKeyboardInput(data.readInt());
                    return true;
                case 5:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    this.onPedPinBlockRet(data.readInt(), data.createByteArray());
                    return true;
                case 6:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    this.onPedVerifyPin(data.readInt(), data.createByteArray());
                    return true;
                case 7:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    this.onHwSelfCheckRet(data.readInt(), data.readInt());
                    return true;
                case 8:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    // Two arrays follow the int and are read in the order triggerInfo, then
                    // sensorValue, as Proxy writes them.
                    this.onHwSensorTriggered(data.readInt(), data.createByteArray(), data.createByteArray());
                    return true;
                case 9:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurityListener");
                    this.onPasswordManageRet(data.readInt());
                    return true;
                case 1598968902:
                    // interface descriptor query
                    reply.writeString("com.pos.sdk.security.IPosSecurityListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending side used for a remote binder; it holds only the remote reference, plus the
         * static fallback shared by all instances.
         */
        private static class Proxy implements SecurityListener {
            /**
             * Static, so one fallback is shared by every Proxy and every method.
             */
            public static SecurityListener defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            // Each call is one-way; if the transaction fails, the default implementation is used instead.
            @Override
            public void onInfo(int cmd, int errorCode) throws RemoteException {
                // The parcel comes from a pool and goes back in finally on every path, including
                // the early return and any exception.
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    _data.writeInt(cmd);
                    _data.writeInt(errorCode);
                    // Flag 1 is FLAG_ONEWAY, hence the null reply parcel. The fallback runs only
                    // when transact returns false and a default is set.
                    if (!this.remote.transact(1, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onInfo(cmd, errorCode);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onError(int cmd, int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    _data.writeInt(cmd);
                    _data.writeInt(errorCode);
                    if (!this.remote.transact(2, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onError(cmd, errorCode);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onKeyboardShow(byte[] keyArray, int len) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    // Array then int, mirroring case 3 of onTransact; swapping these two writes
                    // would throw the receiver's reads out of step.
                    _data.writeByteArray(keyArray);
                    _data.writeInt(len);
                    if (!this.remote.transact(3, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onKeyboardShow(keyArray, len);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onKeyboardInput(int keycode) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    _data.writeInt(keycode);
                    if (!this.remote.transact(4, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onKeyboardInput(keycode);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onPedPinBlockRet(int len, byte[] keyArray) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    // Int then array here, matching case 5; the keyboard method uses the opposite
                    // order.
                    _data.writeInt(len);
                    _data.writeByteArray(keyArray);
                    if (!this.remote.transact(5, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onPedPinBlockRet(len, keyArray);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onPedVerifyPin(int errCode, byte[] keyArray) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    _data.writeInt(errCode);
                    _data.writeByteArray(keyArray);
                    if (!this.remote.transact(6, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onPedVerifyPin(errCode, keyArray);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onHwSelfCheckRet(int moduleType, int resultValue) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    _data.writeInt(moduleType);
                    _data.writeInt(resultValue);
                    if (!this.remote.transact(7, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onHwSelfCheckRet(moduleType, resultValue);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onHwSensorTriggered(int moduleType, byte[] triggerInfo, byte[] sensorValue) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    _data.writeInt(moduleType);
                    // triggerInfo is written before sensorValue, and case 8 reads them back in
                    // that order into the second and third arguments.
                    _data.writeByteArray(triggerInfo);
                    _data.writeByteArray(sensorValue);
                    if (!this.remote.transact(8, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onHwSensorTriggered(moduleType, triggerInfo, sensorValue);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onPasswordManageRet(int setParaRet) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurityListener");
                    // A single int, read back by case 9 of onTransact.
                    _data.writeInt(setParaRet);
                    if (!this.remote.transact(9, _data, null, 1) && SecurityListener.Stub.getDefaultImpl() != null) {
                        SecurityListener.Stub.getDefaultImpl().onPasswordManageRet(setParaRet);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
