/*
 * Binder interface for eight callbacks from the EMV core service. The Stub receives and unpacks
 * them; the Proxy packs and sends them. Every call is two-way: the Proxy writes the interface
 * token and the arguments in a fixed order, then waits for the reply, in which the Stub writes
 * that no exception occurred. A Bundle travels as an int flag, 1 followed by its contents or 0 for
 * null. Codes 1 to 8 tie each Proxy method to its Stub case.
 */
package com.d.a.data;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IPosEmvCoreListener extends IInterface {
    void onEvent(int event, Bundle data) throws RemoteException;

    void onCandidates(List<String> candidates, boolean flag) throws RemoteException;

    void onError2(int code, Bundle data) throws RemoteException;

    void onState(int state) throws RemoteException;

    void onFinish() throws RemoteException;

    void onRequest(Bundle data) throws RemoteException;

    void onResult(Bundle data) throws RemoteException;

    void onNotify(int type, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IPosEmvCoreListener {
        /**
         * Written first in every call and checked by enforceInterface on receipt, so sender and
         * receiver must use the same string. asInterface also finds local objects by it.
         */
        private static final String DESCRIPTOR = "com.pos.sdk.emvcore.IPosEmvCoreListener";
        /**
         * Declared out of numeric order, but each code is unique, from onEvent at 1 to onNotify at
         * 8. A changed value would route calls from processes built with the old numbering to the
         * wrong method.
         */
        static final int TRANSACTION_onCandidates = 2;
        static final int TRANSACTION_onError2 = 3;
        static final int TRANSACTION_onEvent = 1;
        static final int TRANSACTION_onFinish = 5;
        static final int TRANSACTION_onNotify = 8;
        static final int TRANSACTION_onRequest = 6;
        static final int TRANSACTION_onResult = 7;
        static final int TRANSACTION_onState = 4;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is an IPosEmvCoreListener is
         * returned without marshalling. Any other binder is wrapped in a Proxy that sends each
         * call as a transaction.
         */
        public static IPosEmvCoreListener asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPosEmvCoreListener) {
                return (IPosEmvCoreListener) iin;
            }
            return new Stub.Proxy(obj);
        }

        /**
         * Fallback that the Proxy uses when transact returns false; it returns whatever
         * Proxy.sDefaultImpl holds.
         */
        public static IPosEmvCoreListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments of each code in the order the matching Proxy method wrote them,
         * calls the abstract method, then writes the no-exception marker that the Proxy's
         * readException consumes.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle bundle;
            switch (code) {
                case TRANSACTION_onEvent:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // A nonzero flag means a Bundle follows; 0 means the sender passed null, so
                    // the callback can receive a null Bundle here.
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onEvent(_arg0, bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCandidates:
                    data.enforceInterface(DESCRIPTOR);
                    // A string list followed by the boolean, which was sent as an int with 1 for
                    // true.
                    List<String> candidates = data.createStringArrayList();
                    boolean flag = data.readInt() != 0;
                    this.onCandidates(candidates, flag);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError2:
                    data.enforceInterface(DESCRIPTOR);
                    // onError2 has the same layout as onEvent: an int code, then a flagged Bundle.
                    _arg0 = data.readInt();
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onError2(_arg0, bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onState:
                    data.enforceInterface(DESCRIPTOR);
                    // Only an int travels for onState; no flag or Bundle follows.
                    _arg0 = data.readInt();
                    this.onState(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFinish:
                    data.enforceInterface(DESCRIPTOR);
                    // onFinish carries nothing beyond the token.
                    this.onFinish();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onRequest:
                    data.enforceInterface(DESCRIPTOR);
                    // onRequest and onResult carry only a flagged Bundle, with no leading int.
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onRequest(bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onResult(bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onNotify:
                    data.enforceInterface(DESCRIPTOR);
                    // onNotify reads an int type, then a flagged Bundle, matching the Proxy's
                    // onNotify.
                    _arg0 = data.readInt();
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onNotify(_arg0, bundle);
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query by replying with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }

            // Codes not listed fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPosEmvCoreListener {
            /**
             * Static, so one fallback is shared by every Proxy. When set, it takes any call that
             * transact reports as not handled.
             */
            public static IPosEmvCoreListener sDefaultImpl;
            /**
             * The far-side binder; asBinder returns it so the proxy can be compared or passed on.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onEvent(int event, Bundle data) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block on every
                // path, including the early return and thrown exceptions.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(event);
                    // Same flag scheme the Stub reads: 1 and the Bundle contents, or a lone 0 for
                    // null.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags 0 makes this a blocking call. If it returns false and a default
                    // implementation is set, the call goes there instead. Otherwise readException
                    // rethrows any exception the far side reported.
                    boolean _status = this.remote.transact(TRANSACTION_onEvent, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onEvent(event, data);
                        return;
                    } else
                        _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onCandidates(List<String> candidates, boolean flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The string list goes first, then the boolean as 1 or 0, in the order the
                    // Stub's onCandidates case reads them.
                    _data.writeStringList(candidates);
                    _data.writeInt(flag ? 1 : 0);

                    boolean _status = this.remote.transact(TRANSACTION_onCandidates, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCandidates(candidates, flag);
                        return;
                    } else
                        _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onError2(int code, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The code precedes the flagged Bundle, as in onEvent.
                    _data.writeInt(code);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.remote.transact(TRANSACTION_onError2, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onError2(code, data);
                        return;
                    } else
                        _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onState(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A single int; the Stub's onState case reads exactly this.
                    _data.writeInt(state);

                    boolean _status = this.remote.transact(TRANSACTION_onState, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onState(state);
                        return;
                    } else
                        _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onFinish() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Only the token is written, since onFinish has no arguments.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);

                    boolean _status = this.remote.transact(TRANSACTION_onFinish, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFinish();
                        return;
                    } else
                        _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onRequest(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // No leading int here, unlike onEvent, because onRequest carries only the
                    // Bundle.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.remote.transact(TRANSACTION_onRequest, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRequest(data);
                        return;
                    } else
                        _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onResult(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same Bundle-only layout as onRequest, sent under code 7.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.remote.transact(TRANSACTION_onResult, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onResult(data);
                        return;
                    } else
                        _reply.readException();


                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onNotify(int type, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The type precedes the flagged Bundle, matching case 8 in the Stub.
                    _data.writeInt(type);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.remote.transact(TRANSACTION_onNotify, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onNotify(type, data);
                        return;
                    } else
                        _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
