/*
 * Defines a Binder IPC contract for a serial port, together with both ends of it and a do-nothing
 * fallback. A client turns an IBinder into an ISerialPort through Stub.asInterface. That returns
 * the local object when the service runs in the same process, and otherwise a SerialPortProxy that
 * marshals each call into a Parcel and sends it under a numeric transaction code. On the service
 * side, Stub.onTransact unmarshals the call, invokes the method a subclass implements, and writes
 * the result back. Proxy and stub must agree on codes, descriptor and argument order. A
 * process-wide default implementation can answer calls whose transaction the remote side did not
 * handle.
 */
package com.evretec.smartposapi.apiservice.serialport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call made through the proxy crosses a process
 * boundary and can fail in transit.
 */
public interface ISerialPort extends IInterface {
    void clearBuffer() throws RemoteException;

    void close() throws RemoteException;

    int available() throws RemoteException;

    void flushOut() throws RemoteException;

    boolean isOpened() throws RemoteException;

    int readByte() throws RemoteException;

    int readBytes(byte[] bytes) throws RemoteException;

    int readBytesWithOffset(byte[] bytes, int len, int timeOut) throws RemoteException;

    boolean open(int baudRate) throws RemoteException;

    boolean write(byte[] bytes) throws RemoteException;

    /**
     * Service-side base class: a subclass supplies the serial port methods, and the Binder
     * plumbing here routes each incoming transaction to them.
     */
    public static abstract class Stub extends Binder implements ISerialPort {
        private static final String DESCRIPTOR = "com.evretec.smartposapi.apiservice.serialport.ISerialPort";
        /**
         * These codes identify each method on the wire. The proxy sends them and onTransact
         * switches on the same values, so renumbering only one side sends calls to the wrong
         * method.
         */
        static final int TRANSACTION_available = 4;
        static final int TRANSACTION_clearBuffer = 9;
        static final int TRANSACTION_close = 10;
        static final int TRANSACTION_flushOut = 5;
        static final int TRANSACTION_isOpened = 2;
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_readByte = 6;
        static final int TRANSACTION_readBytes = 7;
        static final int TRANSACTION_readBytesWithOffset = 8;
        static final int TRANSACTION_write = 3;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface on the same
            // binder return it, which is how asInterface skips the proxy within one process.
            this.attachInterface(this, "com.evretec.smartposapi.apiservice.serialport.ISerialPort");
        }

        /**
         * A null binder yields null. A binder whose local interface is an ISerialPort is returned
         * directly, so calls stay in-process with no parceling. Any other binder is wrapped in a
         * new SerialPortProxy.
         */
        public static ISerialPort asInterface(IBinder serialPort) {
            if (serialPort == null) {
                return null;
            } else {
                IInterface i = serialPort.queryLocalInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                return (i != null && i instanceof ISerialPort) ? (ISerialPort) i : new SerialPortProxy(serialPort);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            switch (code) {
                case TRANSACTION_open:
                    // enforceInterface checks the token the proxy wrote first and throws
                    // SecurityException on a mismatch, before any argument is read.
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    result = this.open(data.readInt());
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0, and the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_isOpened:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    result = this.isOpened();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_write:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    result = this.write(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_available:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    int i = this.available();
                    reply.writeNoException();
                    reply.writeInt(i);
                    return true;
                case TRANSACTION_flushOut:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    this.flushOut();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_readByte:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    int readed = this.readByte();
                    reply.writeNoException();
                    reply.writeInt(readed);
                    return true;
                case TRANSACTION_readBytes:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    // Only the caller's buffer length travels here, not its contents, and -1
                    // stands for a null buffer. For example, a 16-byte buffer arrives as 16, a
                    // fresh byte[16] is filled by the implementation, and the reply carries the
                    // count followed by all 16 bytes.
                    int bufferLength = data.readInt();
                    byte[] buffer = null;
                    if (bufferLength >= 0) {
                        buffer = new byte[bufferLength];
                    }

                    int _result = this.readBytes(buffer);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(buffer);
                    return true;
                case TRANSACTION_readBytesWithOffset:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    bufferLength = data.readInt();
                    buffer = null;
                    if (bufferLength >= 0) {
                        buffer = new byte[bufferLength];
                    }

                    // The offset and timeout follow the length in the same order the proxy writes
                    // them.
                    int offset = data.readInt();
                    int timeout = data.readInt();
                    _result = this.readBytesWithOffset(buffer, offset, timeout);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(buffer);
                    return true;
                case TRANSACTION_clearBuffer:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    this.clearBuffer();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    this.close();
                    reply.writeNoException();
                    return true;
                // This code is answered with the descriptor string alone, without an
                // interface-token check.
                case 1598968902:
                    reply.writeString("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Installs the process-wide fallback used by every proxy. A second call once one is set
         * throws IllegalStateException. Passing null returns false and leaves the fallback unset.
         */
        public static boolean setDefaultImpl(ISerialPort impl) {
            if (SerialPortProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                SerialPortProxy.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ISerialPort getDefaultImpl() {
            return SerialPortProxy.defaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class SerialPortProxy implements ISerialPort {
            /**
             * Static, so one fallback is shared by every proxy instance. It is consulted only when
             * transact reports the call as unhandled.
             */
            public static ISerialPort defaultImpl;
            private IBinder binder;

            SerialPortProxy(IBinder binder) {
                this.binder = binder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public boolean open(int baudRate) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean _result;
                boolean _status;
                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    data.writeInt(baudRate);
                    // Flag 0 makes this a two-way call that blocks until the service has written
                    // its reply.
                    _status = this.binder.transact(TRANSACTION_open, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().open(baudRate);
                        return _result;
                    }

                    // readException rethrows, on this side, an exception the service reported in
                    // place of writeNoException, so the result int is only read after a normal
                    // reply.
                    reply.readException();
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public boolean isOpened() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean _result;
                boolean _status;
                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    _status = this.binder.transact(TRANSACTION_isOpened, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isOpened();
                        return _result;
                    }

                    reply.readException();
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public boolean write(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                boolean _status;
                try {
                    _data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    // The whole array is marshalled, so the service receives its own copy of the
                    // bytes to write.
                    _data.writeByteArray(data);
                    _status = this.binder.transact(TRANSACTION_write, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().write(data);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int available() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int _result;
                boolean _status;
                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    _status = this.binder.transact(TRANSACTION_available, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().available();
                        return _result;
                    }

                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public void flushOut() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    // In the void methods this condition holds when the transaction was handled or
                    // no fallback exists. Only an unhandled call with a fallback set is delegated.
                    if (this.binder.transact(TRANSACTION_flushOut, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().flushOut();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public int readByte() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int _result;
                boolean _status;
                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    _status = this.binder.transact(TRANSACTION_readByte, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().readByte();
                        return _result;
                    }

                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public int readBytes(byte[] buffer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int _result;
                boolean _status;
                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    // Mirrors the stub: only the length, or -1 for null, is sent, since the
                    // service fills a buffer of its own.
                    if (buffer == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(buffer.length);
                    }

                    _status = this.binder.transact(TRANSACTION_readBytes, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().readBytes(buffer);
                        return _result;
                    }

                    reply.readException();
                    _result = reply.readInt();
                    // Copies the bytes from the reply into the caller's array, so the buffer is
                    // filled in place, just as a local call would fill it.
                    reply.readByteArray(buffer);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public int readBytesWithOffset(byte[] bytes, int len, int timeOut) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int _result;
                boolean _status;
                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    if (bytes == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(bytes.length);
                    }

                    // Sent after the buffer length, in the order onTransact reads its offset and
                    // timeout.
                    data.writeInt(len);
                    data.writeInt(timeOut);
                    _status = this.binder.transact(TRANSACTION_readBytesWithOffset, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().readBytesWithOffset(bytes, len, timeOut);
                        return _result;
                    }

                    reply.readException();
                    _result = reply.readInt();
                    reply.readByteArray(bytes);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public void clearBuffer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    if (this.binder.transact(TRANSACTION_clearBuffer, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().clearBuffer();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.evretec.smartposapi.apiservice.serialport.ISerialPort");
                    if (this.binder.transact(TRANSACTION_close, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().close();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    /**
     * Implementation whose methods do nothing and return 0, false or a null binder. It can serve
     * as a fallback via setDefaultImpl.
     */
    public static class Default implements ISerialPort {
        public Default() {
        }

        public IBinder asBinder() {
            return null;
        }

        public void clearBuffer() throws RemoteException {
        }

        public void close() throws RemoteException {
        }

        public int available() throws RemoteException {
            return 0;
        }

        public void flushOut() throws RemoteException {
        }

        public boolean isOpened() throws RemoteException {
            return false;
        }

        public int readByte() throws RemoteException {
            return 0;
        }

        public int readBytes(byte[] bytes) throws RemoteException {
            return 0;
        }

        public int readBytesWithOffset(byte[] bytes, int len, int timeOut) throws RemoteException {
            return 0;
        }

        public boolean open(int baudRate) throws RemoteException {
            return false;
        }

        public boolean write(byte[] data) throws RemoteException {
            return false;
        }
    }
}
