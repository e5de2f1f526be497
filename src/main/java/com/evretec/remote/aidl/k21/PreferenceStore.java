package com.evretec.remote.aidl.k21;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder handle of the ROM's K21 operator service, as SoSDKManager.getK21Operator hands it
 * out; the SDK only passes it on, so it declares no calls of its own.
 */
public interface PreferenceStore extends IInterface {

    abstract class Stub extends Binder implements PreferenceStore {
        /**
         * Name this binder is registered, looked up and reported by; it must match the other
         * process's copy of this contract.
         */
        private static final String DESCRIPTOR = "com.evretec.remote.aidl.k21.PreferenceStore";

        public Stub() {
            // Registers this object so asInterface in the same process hands it back without a
            // proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static PreferenceStore asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof PreferenceStore) {
                return (PreferenceStore) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the interface query is answered here; all other codes fall through to Binder,
            // since no calls are declared.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Stands for a binder in another process; it keeps just the handle, having no calls to
         * pass on.
         */
        private static class Proxy implements PreferenceStore {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
