/*
 * Defines the callback contract a log service uses to report back to its client: an int result
 * after setup, start and stop, and after clear the result together with the collector and log
 * configs. The client subclasses Stub and passes it through ILogAidlInterface.setCallback. In the
 * service process asInterface wraps the received binder in LoggerListenerProxy, whose methods
 * marshal each report and send it. Each transaction uses flags 0, so the reporting thread waits
 * until the client's callback has returned. Default supplies empty callbacks.
 */
package com.evretec.aidl.logger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface OnLoggerRunningListenner extends IInterface {
    void onSetup(int result) throws RemoteException;

    void onStarted(int result) throws RemoteException;

    void onStoped(int result) throws RemoteException;

    void onClear(int result, CollectorConfig config, List<LogConfig> logConfigs) throws RemoteException;

    public static abstract class Stub extends Binder implements OnLoggerRunningListenner {
        /**
         * Written as the token by the proxy and checked by enforceInterface in onTransact; it also
         * identifies the local object for queryLocalInterface, so both sides must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.evretec.aidl.logger.OnLoggerRunningListenner";
        static final int TRANSACTION_onSetup = 1;
        static final int TRANSACTION_onStarted = 2;
        static final int TRANSACTION_onStoped = 3;
        static final int TRANSACTION_onClear = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder owned by this process comes back as the listener itself, so callbacks are
         * direct calls; any other non-null binder is wrapped in a new proxy.
         */
        public static OnLoggerRunningListenner asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof OnLoggerRunningListenner) {
                    return (OnLoggerRunningListenner) iin;
                } else {
                    return new LoggerListenerProxy(obj);
                }
            }
        }


        /**
         * Runs in the client's process for each callback: it checks the token, reads the int
         * result and, for clear, the config and list, then invokes the listener method and writes
         * an empty exception header.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onSetup: {
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    this.onSetup(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStarted: {
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    this.onStarted(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStoped: {
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    this.onStoped(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onClear: {
                    data.enforceInterface(descriptor);
                    // The read order here is result, null marker, config and list, which must
                    // match the writes in the proxy's onClear.
                    int _arg0 = data.readInt();
                    CollectorConfig _arg1;
                    if (0 != data.readInt()) {
                        _arg1 = CollectorConfig.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    // A null list sent by the service arrives here as null rather than as an empty
                    // list.
                    List<LogConfig> _arg2 = data.createTypedArrayList(LogConfig.CREATOR);
                    this.onClear(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes outside 1 to 4 are left to Binder, which returns false for codes it
                    // does not know.
                    return super.onTransact(code, data, reply, flags);

            }
        }

        /**
         * Same one-time rule as ILogAidlInterface: once a fallback is set, any later call throws;
         * a null argument before that returns false and sets nothing.
         */
        public static boolean setDefaultImpl(OnLoggerRunningListenner impl) {
            if (LoggerListenerProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                LoggerListenerProxy.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static OnLoggerRunningListenner getDefaultImpl() {
            return LoggerListenerProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class LoggerListenerProxy implements OnLoggerRunningListenner {
            private IBinder binder;
            /**
             * Shared by all listener proxies in the process and used only when a transaction
             * reports that the code was not handled.
             */
            public static OnLoggerRunningListenner defaultImpl;

            LoggerListenerProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }


            @Override
            public void onSetup(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    // With flags 0 the call blocks the service's thread until the client returns,
                    // so a slow callback delays the service.
                    boolean _status = this.binder.transact(TRANSACTION_onSetup, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().onSetup(result);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStarted(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    boolean _status = this.binder.transact(TRANSACTION_onStarted, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().onStarted(result);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public void onStoped(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    boolean _status = this.binder.transact(TRANSACTION_onStoped, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().onStoped(result);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onClear(int result, CollectorConfig config, List<LogConfig> logConfigs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    // Null marker: 1 followed by the config's fields, or 0 alone, as the stub's
                    // onClear expects.
                    if (null != config) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeTypedList(logConfigs);
                    boolean _status = this.binder.transact(TRANSACTION_onClear, _data, _reply, 0);
                    // Falls back to the process-wide default listener only when transact returns
                    // false; otherwise any exception the client recorded is rethrown by
                    // readException.
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().onClear(result, config, logConfigs);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Empty callbacks that ignore every report; asBinder returns null, so this object cannot be
     * sent across a binder call.
     */
    class Default implements OnLoggerRunningListenner {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onSetup(int result) throws RemoteException {

        }

        @Override
        public void onStarted(int result) throws RemoteException {

        }

        @Override
        public void onStoped(int result) throws RemoteException {

        }

        @Override
        public void onClear(int result, CollectorConfig config, List<LogConfig> logConfigs) throws RemoteException {

        }
    }
}
