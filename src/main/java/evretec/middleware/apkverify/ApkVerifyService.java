package evretec.middleware.apkverify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the terminal's APK verification service (package
 * evretec.middleware.apkverifyservice): it checks an APK's signature against the terminal
 * maker's key and installs the APKs it accepts.
 */
public interface ApkVerifyService extends IInterface {

    /** True when the APK at apkPath is signed with the terminal maker's key. */
    boolean verifyApk(String apkPath) throws RemoteException;

    /** Installs the APK at apkPath if it verifies; true when it was installed. */
    boolean installApk(String apkPath) throws RemoteException;

    abstract class Stub extends Binder implements ApkVerifyService {
        /**
         * Both sides must use this exact string: enforceInterface rejects other tokens, and
         * queryLocalInterface finds the local object by it.
         */
        private static final String DESCRIPTOR = "evretec.middleware.apkverify.ApkVerifyService";

        /**
         * Codes follow method order; renumbering breaks peers.
         */
        static final int TRANSACTION_verifyApk = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_installApk = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface in this process return this object
            // directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static ApkVerifyService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ApkVerifyService) {
                return (ApkVerifyService) iin;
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
                // This answers Binder's own query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_verifyApk: {
                    // A parcel whose token is not DESCRIPTOR is rejected before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.verifyApk(data.readString());
                    // The reply is the no-exception header first, then 1 or 0; Proxy.call reads
                    // them in that order.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_installApk: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.installApk(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    // Unknown codes go to Binder, which handles its own codes and returns false
                    // for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side: each call writes the token and the path in the order onTransact reads them.
         */
        private static class Proxy implements ApkVerifyService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean verifyApk(String apkPath) throws RemoteException {
                return call(TRANSACTION_verifyApk, apkPath);
            }

            @Override
            public boolean installApk(String apkPath) throws RemoteException {
                return call(TRANSACTION_installApk, apkPath);
            }

            private boolean call(int code, String apkPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(apkPath);
                    // Flags 0 makes this a blocking two-way call, so the reply is filled in before
                    // transact returns.
                    remote.transact(code, _data, _reply, 0);
                    // This rethrows an exception the service wrote, before the result is read.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
