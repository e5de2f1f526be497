/*
 * Carries calls to the key and PIN service across Binder. A client gets a PosSecurity from
 * Stub.asInterface, which yields either the service's own object or a Proxy. Each Proxy method
 * packs the interface token and its arguments into a Parcel, transacts with a fixed code, and
 * unpacks the exception header and the int result. On the service side, onTransact checks the
 * token, reads the arguments in the same order, calls the abstract method the service implements
 * and writes the reply. Both sides must keep the codes and the field order in step, or every later
 * field is misread.
 */
package com.d.a.keyparcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.d.a.data.ByteArrayPair;
import com.d.a.util.PosByteArray;

/**
 * Binder interface to the security (key and PIN) service. Stub receives calls on the service
 * side, Proxy sends them from the client; codes 1 to 6 follow the declaration order.
 */
public interface PosSecurity extends IInterface {
    void registerCallback(SecurityListener listener) throws RemoteException;

    int installKey(int execId, int step, int index, int alg, byte[] data, String extra, IBinder token) throws RemoteException;

    int setAccessCode(int execId, int step, int index, String extra, IBinder token) throws RemoteException;

    int setAccessPolicy(int execId, int step, int index, String extra, ByteArrayPair parcel, IBinder token) throws RemoteException;

    /**
     * The PosByteArray is an out parameter: it is filled from the reply, nothing of it is sent.
     */
    int readKeyBlock(int request, PosByteArray data) throws RemoteException;

    int verifyPin(byte[] data, int key) throws RemoteException;

    public static abstract class Stub extends Binder implements PosSecurity {

        /**
         * Returns the fallback that every Proxy method uses when transact reports the code as
         * unhandled; as a static field it stays null until something assigns Proxy.sDefaultImpl.
         */
        public static PosSecurity getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null binder gives null; a local object registered under the descriptor is returned
         * as is, any other binder is wrapped in a Proxy.
         */
        public static PosSecurity asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // queryLocalInterface finds an object only when the binder lives in this process and
            // was attached under this descriptor; the instanceof check keeps an object of another
            // type under the same name from being cast.
            IInterface iInterface = obj.queryLocalInterface("com.pos.sdk.security.IPosSecurity");
            if (iInterface != null && iInterface instanceof PosSecurity)
                return (PosSecurity) iInterface;
            return new Proxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int result;
            PosByteArray response;
            switch (code) {
                // Answers the interface-name query with the descriptor alone; no token is read and
                // no exception header is written for it.
                case 1598968902:
                    reply.writeString("com.pos.sdk.security.IPosSecurity");
                    return true;
                case 1:
                    // enforceInterface rejects a Parcel whose leading token is not this
                    // descriptor, so a call written for another interface fails before any
                    // argument is read.
                    data.enforceInterface("com.pos.sdk.security.IPosSecurity");
                    // A null binder from the client reaches registerCallback as a null listener,
                    // because asInterface maps null to null.
                    registerCallback(SecurityListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurity");
                    // Java evaluates arguments left to right, so the four ints, the array, the
                    // string and the token are read in the order installKey's Proxy writes them;
                    // reordering these reads would shift every field.
                    result = installKey(data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                            data.createByteArray(), data.readString(), data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 3:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurity");
                    result = setAccessCode(data.readInt(), data.readInt(), data.readInt(), data.readString(),
                            data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 4: {
                    data.enforceInterface("com.pos.sdk.security.IPosSecurity");
                    int execId = data.readInt();
                    int step = data.readInt();
                    int index = data.readInt();
                    String extra = data.readString();
                    // A presence int comes before the pair; 0 passes null.
                    ByteArrayPair parcel = data.readInt() != 0 ? ByteArrayPair.CREATOR.createFromParcel(data) : null;
                    // The token is read only after the optional pair, to match the Proxy, which
                    // writes it last.
                    result = setAccessPolicy(execId, step, index, extra, parcel, data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 5:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurity");
                    int request = data.readInt();
                    // The service gets a fresh, empty PosByteArray to fill; the client's object is
                    // never sent, so nothing it held reaches readKeyBlock.
                    response = new PosByteArray();
                    result = readKeyBlock(request, response);
                    reply.writeNoException();
                    // The result, then the presence marker 1, then the out array.
                    reply.writeInt(result);
                    reply.writeInt(1);
                    // Flag 1 marks the write as a return value; the client reads these bytes back
                    // with readFromParcel into its own object.
                    response.writeToParcel(reply, 1);
                    return true;
                case 6:
                    data.enforceInterface("com.pos.sdk.security.IPosSecurity");
                    // The array is read before the int, as the Proxy writes them; a null array
                    // sent by the client arrives as null.
                    result = verifyPin(data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact, which handles the framework's own
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side: writes the token and the arguments in the order onTransact reads them,
         * then reads the exception header and the result.
         */
        private static class Proxy implements PosSecurity {
            /**
             * Fallback target shared by all Proxy instances; each method calls it instead of
             * reading the reply when transact returns false.
             */
            public static PosSecurity sDefaultImpl;

            /**
             * The service's binder; every call transacts on it with flags 0, which blocks until
             * the reply arrives.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void registerCallback(SecurityListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurity");
                    // A null listener is sent as a null binder rather than failing, and the
                    // service then receives null in its place.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // transact returns false when the remote side does not handle the code; only
                    // then, and only with a default implementation set, is the call handed to it
                    // and the reply left unread. Otherwise readException rethrows any exception
                    // the service wrote.
                    if (!this.mRemote.transact(1, _data, _reply, 0) && PosSecurity.Stub.getDefaultImpl() != null) {
                        PosSecurity.Stub.getDefaultImpl().registerCallback(listener);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool on every path,
                    // including the fallback return and a thrown RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int installKey(int execId, int step, int index, int alg, byte[] data, String extra, IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurity");
                    _data.writeInt(execId);
                    _data.writeInt(step);
                    _data.writeInt(index);
                    _data.writeInt(alg);
                    // writeByteArray accepts null and writes a length of -1, so the service's
                    // createByteArray yields null for it.
                    _data.writeByteArray(data);
                    _data.writeString(extra);
                    _data.writeStrongBinder(token);
                    if (!this.mRemote.transact(2, _data, _reply, 0) && PosSecurity.Stub.getDefaultImpl() != null)
                        return PosSecurity.Stub.getDefaultImpl().installKey(execId, step, index, alg, data, extra, token);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setAccessCode(int execId, int step, int index, String extra, IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurity");
                    _data.writeInt(execId);
                    _data.writeInt(step);
                    _data.writeInt(index);
                    _data.writeString(extra);
                    _data.writeStrongBinder(token);
                    if (!this.mRemote.transact(3, _data, _reply, 0) && PosSecurity.Stub.getDefaultImpl() != null)
                        return PosSecurity.Stub.getDefaultImpl().setAccessCode(execId, step, index, extra, token);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setAccessPolicy(int execId, int step, int index, String extra, ByteArrayPair parcel, IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurity");
                    _data.writeInt(execId);
                    _data.writeInt(step);
                    _data.writeInt(index);
                    _data.writeString(extra);
                    // The presence int lets a null pair travel; it must come right before the
                    // pair's own fields, where onTransact expects it.
                    if (parcel != null) {
                        _data.writeInt(1);
                        parcel.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(token);
                    if (!this.mRemote.transact(4, _data, _reply, 0) && PosSecurity.Stub.getDefaultImpl() != null)
                        return PosSecurity.Stub.getDefaultImpl().setAccessPolicy(execId, step, index, extra, parcel, token);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int readKeyBlock(int request, PosByteArray data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurity");
                    _data.writeInt(request);
                    if (!this.mRemote.transact(5, _data, _reply, 0) && PosSecurity.Stub.getDefaultImpl() != null)
                        return PosSecurity.Stub.getDefaultImpl().readKeyBlock(request, data);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // A zero marker leaves data as the caller passed it; a nonzero one fills it
                    // from the reply, so data must be non-null whenever the service answers with
                    // the array, which this Stub always does.
                    if (_reply.readInt() != 0)
                        data.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int verifyPin(byte[] data, int key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.security.IPosSecurity");
                    _data.writeByteArray(data);
                    _data.writeInt(key);
                    if (!this.mRemote.transact(6, _data, _reply, 0) && PosSecurity.Stub.getDefaultImpl() != null)
                        return PosSecurity.Stub.getDefaultImpl().verifyPin(data, key);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
