package com.evretec.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder handle of the ROM's POS device service, as SoSDKManager.getMtdaPosService hands it
 * out; the SDK only passes it on, so it declares no calls of its own.
 */
public interface MtdaPosService extends IInterface {

    abstract class Stub extends Binder implements MtdaPosService {
        /**
         * Name this binder is known by. attachInterface registers it, queryLocalInterface looks it
         * up, and INTERFACE_TRANSACTION returns it. It must match the other process's copy of this
         * contract.
         */
        private static final String DESCRIPTOR = "com.evretec.remote.aidl.MtdaPosService";

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface on its binder in this process
            // returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static MtdaPosService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof MtdaPosService) {
                return (MtdaPosService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers only the framework's interface query. Every other code goes to Binder's
            // default handling, as this contract declares no calls.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Wraps a binder of another process and holds only its handle, as there are no calls to
         * forward.
         */
        private static class Proxy implements MtdaPosService {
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
