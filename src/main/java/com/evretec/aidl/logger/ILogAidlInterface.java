/*
 * Defines the binder contract for controlling a log collector. A client hands it a CollectorConfig
 * and a list of LogConfig, starts and stops it with or without an int result, reads its running
 * status, clears it and reads the configs back. Stub.asInterface gives a client either the local
 * object or a LogAidlProxy, which packs each call into a Parcel and sends it with a numbered
 * transaction. On the service side, a Stub subclass's onTransact unpacks the arguments in the same
 * order, calls the implementation and writes the reply. A listener passed to setCallback crosses
 * as a binder and arrives as an OnLoggerRunningListenner, and Default is a do-nothing
 * implementation.
 */
package com.evretec.aidl.logger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because, through a proxy, each call is a cross-process
 * transaction that can fail in transport.
 */
public interface ILogAidlInterface extends IInterface {
    void setCallback(OnLoggerRunningListenner listener) throws RemoteException;

    void setup(CollectorConfig config, List<LogConfig> logConfigs) throws RemoteException;

    /**
     * Like startSync, start goes through a transaction with flags 0, so the proxy still blocks
     * until the service replies; the only difference is that startSync also carries back an int.
     */
    void start() throws RemoteException;

    int startSync() throws RemoteException;

    void stop() throws RemoteException;

    int stopSync() throws RemoteException;

    boolean getStatus() throws RemoteException;

    void clear() throws RemoteException;

    CollectorConfig getCollectorConfig() throws RemoteException;

    List<LogConfig> getLogConfigs() throws RemoteException;

    abstract class Stub extends Binder implements ILogAidlInterface {
        /**
         * Serves as the interface token the proxy writes at the front of each request and the stub
         * checks with enforceInterface. It is also the key that queryLocalInterface matches, so it
         * must be identical on both sides.
         */
        private static final String DESCRIPTOR = "com.evretec.aidl.logger.ILogAidlInterface";
        /**
         * The proxy writes these codes and the stub switches on them; the numbers must agree on
         * both ends, and renumbering one would send a call to a different method on a peer still
         * built with the old values.
         */
        static final int TRANSACTION_setCallback = 1;
        static final int TRANSACTION_setup = 2;
        static final int TRANSACTION_start = 3;
        static final int TRANSACTION_startSync = 4;
        static final int TRANSACTION_stop = 5;
        static final int TRANSACTION_stopSync = 6;
        static final int TRANSACTION_getStatus = 7;
        static final int TRANSACTION_clear = 8;
        static final int TRANSACTION_getCollectorConfig = 9;
        static final int TRANSACTION_getLogConfigs = 10;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it, which lets asInterface skip marshalling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into the interface: null gives null, a binder living in this process
         * gives its own Stub, and any other binder is wrapped in a proxy.
         */
        public static ILogAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
                // Besides an exact descriptor match, the local object must also implement this
                // interface before it is returned without a proxy.
                if (iin != null && iin instanceof ILogAidlInterface) {
                    return (ILogAidlInterface) iin;
                } else {
                    // A new proxy is created on each call; proxies keep no state besides the
                    // binder, so several of them for one binder behave the same.
                    return new LogAidlProxy(obj);
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the service process for each incoming request: it reads arguments in exactly the
         * order the matching proxy method wrote them, calls the implementation, then writes
         * writeNoException followed by any result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query; this case reads no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setCallback: {
                    // Consumes and checks the leading interface token, rejecting a parcel that was
                    // written for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    OnLoggerRunningListenner _arg0 =
                            OnLoggerRunningListenner.Stub.asInterface(data.readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setup: {
                    data.enforceInterface(DESCRIPTOR);
                    CollectorConfig _arg0;
                    // A leading int marks whether a parcelable follows: 0 means the caller passed
                    // null, anything else means the object's fields come next, as written by the
                    // proxy's setup.
                    if (0 != data.readInt()) {
                        _arg0 = CollectorConfig.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Reads the list written by writeTypedList; a null list on the sending side
                    // arrives as null here, not as an empty list.
                    List<LogConfig> _arg1 = data.createTypedArrayList(LogConfig.CREATOR);
                    this.setup(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startSync: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.startSync();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopSync: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.stopSync();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getStatus();
                    reply.writeNoException();
                    // Booleans travel as ints; the proxy's getStatus treats any nonzero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clear: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clear();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCollectorConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    CollectorConfig _result = this.getCollectorConfig();
                    reply.writeNoException();
                    // Uses the same 1/0 null marker as the setup arguments, so the proxy can hand
                    // back null when the service has no config.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getLogConfigs: {
                    data.enforceInterface(DESCRIPTOR);
                    List<LogConfig> _result = this.getLogConfigs();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                default:
                    // Codes not handled above go to Binder, whose result for an unknown code is
                    // false, and that false is what a proxy's transact returns.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Installs, once per process, the fallback that proxies call when transact returns false.
         * With none installed, a null argument returns false and changes nothing; once one is set,
         * any further call throws, even with null.
         */
        public static boolean setDefaultImpl(ILogAidlInterface impl) {
            if (LogAidlProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                LogAidlProxy.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ILogAidlInterface getDefaultImpl() {
            return LogAidlProxy.defaultImpl;
        }

        private static class LogAidlProxy implements ILogAidlInterface {
            private IBinder binder;
            /**
             * Static, so it is shared by every proxy of this interface in the process; it is set
             * only through Stub.setDefaultImpl.
             */
            public static ILogAidlInterface defaultImpl;

            LogAidlProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void setCallback(OnLoggerRunningListenner listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the stub turns back into a
                    // null argument.
                    _data.writeStrongBinder((listener != null) ? (listener.asBinder()) : null);
                    // transact returns false when the remote onTransact did not handle the code;
                    // only then, and only if a default implementation exists, is the call
                    // redirected to it instead of reading a reply.
                    boolean _status = this.binder.transact(TRANSACTION_setCallback, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().setCallback(listener);
                        return;
                    }
                    // Rethrows on this side an exception the service recorded in the reply; when
                    // the stub wrote writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setup(CollectorConfig config, List<LogConfig> logConfigs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Mirrors the stub's null marker: 1 followed by the config's fields, or 0
                    // alone for null.
                    if (null != config) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Sends the list element by element through each LogConfig's writeToParcel,
                    // with the element count first.
                    _data.writeTypedList(logConfigs);
                    boolean _status = this.binder.transact(TRANSACTION_setup, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().setup(config, logConfigs);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.binder.transact(TRANSACTION_start, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().start();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.binder.transact(TRANSACTION_startSync, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        return Stub.getDefaultImpl().startSync();
                    }
                    _reply.readException();
                    // The int result sits after the exception header, matching the stub writing
                    // writeNoException before writeInt.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.binder.transact(TRANSACTION_stop, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().stop();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.binder.transact(TRANSACTION_stopSync, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        return Stub.getDefaultImpl().stopSync();
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.binder.transact(TRANSACTION_getStatus, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        return Stub.getDefaultImpl().getStatus();
                    }
                    _reply.readException();
                    // Converts the stub's 1/0 back to a boolean; any nonzero value counts as true.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clear() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.binder.transact(TRANSACTION_clear, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        Stub.getDefaultImpl().clear();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public CollectorConfig getCollectorConfig() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.binder.transact(TRANSACTION_getCollectorConfig, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        return Stub.getDefaultImpl().getCollectorConfig();
                    }
                    _reply.readException();
                    CollectorConfig _result;
                    // Reads the null marker the stub wrote: 0 gives null, otherwise a
                    // CollectorConfig is rebuilt from the following bytes.
                    if (0 != _reply.readInt()) {
                        _result = CollectorConfig.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public List<LogConfig> getLogConfigs() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.binder.transact(TRANSACTION_getLogConfigs, _data, _reply, 0);
                    if (!_status && null != Stub.getDefaultImpl()) {
                        return Stub.getDefaultImpl().getLogConfigs();
                    }
                    _reply.readException();
                    // Rebuilds each element through LogConfig.CREATOR, so its field order must
                    // match LogConfig.writeToParcel.
                    return _reply.createTypedArrayList(LogConfig.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    /**
     * A do-nothing implementation: void methods ignore their input, the int methods return 0,
     * getStatus returns false, and getters and asBinder return null; it can be installed through
     * Stub.setDefaultImpl.
     */
    class Default implements ILogAidlInterface {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void setCallback(OnLoggerRunningListenner listener) throws RemoteException {

        }

        @Override
        public void setup(CollectorConfig config, List<LogConfig> logConfigs) throws RemoteException {

        }

        @Override
        public void start() throws RemoteException {

        }

        @Override
        public int startSync() throws RemoteException {
            return 0;
        }

        @Override
        public void stop() throws RemoteException {

        }

        @Override
        public int stopSync() throws RemoteException {
            return 0;
        }

        @Override
        public boolean getStatus() throws RemoteException {
            return false;
        }

        @Override
        public void clear() throws RemoteException {

        }

        @Override
        public CollectorConfig getCollectorConfig() throws RemoteException {
            return null;
        }

        @Override
        public List<LogConfig> getLogConfigs() throws RemoteException {
            return null;
        }
    }
}
