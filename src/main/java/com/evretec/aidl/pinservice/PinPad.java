/*
 * Binder IPC contract for requesting online PIN entry and cancelling a pending request.
 * inputOnlinePin sends a channel type, an optional card-parameter Bundle and two callback objects
 * as live binders, which gives the service references it can call back on in the requesting
 * process. cancelPinRequest returns a boolean. The stub decodes the arguments in the order the
 * proxy writes them and rewraps each callback binder with that listener type's asInterface. A
 * static fallback shared by all proxies handles calls the remote side leaves unhandled.
 */
package com.evretec.aidl.pinservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PinPad extends android.os.IInterface {
    void inputOnlinePin(int channelType, Bundle cardParam, PinPadInputListener pinBlockListener, PinServiceListener pinServiceHandler) throws RemoteException;

    boolean cancelPinRequest() throws RemoteException;

    abstract class Stub extends android.os.Binder implements com.evretec.aidl.pinservice.PinPad {
        /**
         * Token written first by each proxy call and checked by enforceInterface in onTransact.
         */
        private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.PinPad";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order and must match on both
         * ends.
         */
        static final int TRANSACTION_inputOnlinePin = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_cancelPinRequest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);


        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder, the in-process PinPad registered by the Stub constructor
         * when there is one, and otherwise a proxy.
         */
        public static com.evretec.aidl.pinservice.PinPad asInterface(IBinder iBinder) {
            if ((iBinder == null)) {
                return null;
            }
            IInterface iIn = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof com.evretec.aidl.pinservice.PinPad))) {
                return ((com.evretec.aidl.pinservice.PinPad) iIn);
            }
            return new com.evretec.aidl.pinservice.PinPad.Stub.PinPadProxy(iBinder);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_inputOnlinePin: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    android.os.Bundle _arg1;
                    // A presence int precedes the Bundle: 0 means null was passed, and any other
                    // value means the Bundle's contents follow and must be read before the two
                    // binders.
                    if ((0 != data.readInt())) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    PinPadInputListener _arg2;
                    // The two binders are read in the order the proxy wrote them: the input
                    // listener first, the service handler second.
                    _arg2 = PinPadInputListener.Stub.asInterface(data.readStrongBinder());
                    PinServiceListener _arg3;
                    // PinServiceListener.Stub.asInterface returns null for a null binder, the
                    // local handler when it lives in this process, and a proxy otherwise.
                    _arg3 = PinServiceListener.Stub.asInterface(data.readStrongBinder());
                    this.inputOnlinePin(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelPinRequest: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.cancelPinRequest();
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0, and the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;

                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * One-time setter for the shared fallback: it throws if one is already set, and returns
         * false without change for null.
         */
        public static boolean setDefaultImpl(com.evretec.aidl.pinservice.PinPad impl) {
            if (PinPadProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                PinPadProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.evretec.aidl.pinservice.PinPad getDefaultImpl() {
            return PinPadProxy.defaultImpl;
        }

        private static class PinPadProxy implements com.evretec.aidl.pinservice.PinPad {
            private IBinder binder;
            public static com.evretec.aidl.pinservice.PinPad defaultImpl;

            PinPadProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }


            @Override
            public void inputOnlinePin(int channelType, Bundle cardParam, PinPadInputListener pinBlockListener, PinServiceListener pinServiceHandler) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channelType);
                    // The 1/0 flag tells the stub whether Bundle contents follow; for example, a
                    // null cardParam writes only 0, and the next item read is the first callback
                    // binder.
                    if (cardParam != null) {
                        data.writeInt(1);
                        cardParam.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Callbacks are sent as binders rather than copies, so the service holds
                    // references it can call back on; a null listener is sent as a null binder.
                    data.writeStrongBinder((((pinBlockListener != null)) ? (pinBlockListener.asBinder()) : (null)));
                    data.writeStrongBinder((((pinServiceHandler != null)) ? (pinServiceHandler.asBinder()) : (null)));
                    // The call is answered by the default implementation only when transact
                    // reports the code unhandled and a default is set.
                    if (!this.binder.transact(Stub.TRANSACTION_inputOnlinePin, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().inputOnlinePin(channelType, cardParam, pinBlockListener, pinServiceHandler);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean cancelPinRequest() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.binder.transact(Stub.TRANSACTION_cancelPinRequest, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().cancelPinRequest();
                    }
                    reply.readException();
                    // Decodes the stub's 1/0 int into a boolean, with any nonzero value meaning
                    // true.
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

        }

    }

    /**
     * Fallback that ignores PIN requests, reports false for cancellation and has no binder.
     */
    class Default implements com.evretec.aidl.pinservice.PinPad {
        @Override
        public void inputOnlinePin(int channelType, Bundle cardParam, PinPadInputListener pinBlockListener, PinServiceListener pinServiceHandler) throws RemoteException {

        }

        @Override
        public boolean cancelPinRequest() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
