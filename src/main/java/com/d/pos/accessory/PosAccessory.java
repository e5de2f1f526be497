/*
 * Declares a binder interface for an accessory service, with a Stub and Proxy pair that carries
 * each call between processes. A client turns an IBinder into a PosAccessory with
 * Stub.asInterface. If the binder's queryLocalInterface yields a PosAccessory under the
 * descriptor, that object is used directly. Otherwise the client gets a Proxy, which writes the
 * interface token and arguments into a Parcel, calls transact with a fixed code from 1 to 35, and
 * reads the reply. On the service side, Stub.onTransact matches the code, enforces the token,
 * reads the arguments in the order the Proxy wrote them, calls the implementation and writes the
 * reply. Both sides must keep codes, argument order and reply layout identical, or calls decode
 * the wrong values.
 */
package com.d.pos.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.d.a.util.PosByteArray;

/**
 * Every method can throw RemoteException because a Proxy call can fail in transport. The wire code
 * of each method is fixed by the Stub and Proxy below, not by its position in this list; for
 * example, checkData is declared first but travels as code 21.
 */
public interface PosAccessory extends IInterface {
    /**
     * Sent as code 21: the array goes out whole, a null array arrives as null, and only an int
     * comes back after the exception header.
     */
    int checkData(byte[] input) throws RemoteException;

    /**
     * Code 12. response is output only: the service fills a fresh PosByteArray and the Proxy
     * copies it into the caller's object. Whatever response held before the call is never sent,
     * and the caller must pass a non-null object, because the Proxy calls readFromParcel on it.
     */
    int checkDataInto(byte[] input, PosByteArray response) throws RemoteException;

    /**
     * Code 27, with the same output-only response handling as checkDataInto.
     */
    int computeInto(byte[] input, PosByteArray response) throws RemoteException;

    /**
     * Code 25, with the same output-only response handling as checkDataInto.
     */
    int encryptInto(byte[] input, PosByteArray response) throws RemoteException;

    /**
     * Code 24. Only the token is sent, and response is filled entirely from the reply.
     */
    int fetchResult(PosByteArray response) throws RemoteException;

    /**
     * Code 29. No arguments are sent, and the int result is read straight after the exception
     * header.
     */
    int getCount() throws RemoteException;

    /**
     * Code 6. mode travels as a plain int, and the returned String is whatever the service wrote,
     * so it can be null.
     */
    String getDescription(int mode) throws RemoteException;

    /**
     * Code 34, taking one int and returning one int.
     */
    int getFlags(int id) throws RemoteException;

    /**
     * Code 20, taking one int and returning one int.
     */
    int getLimit(int id) throws RemoteException;

    /**
     * Code 30. Takes one int and returns a String that may be null.
     */
    String getLabel(int id) throws RemoteException;

    /**
     * Code 5, with no arguments and a String reply.
     */
    String getModel() throws RemoteException;

    /**
     * Code 4, with no arguments and a String reply.
     */
    String getSerialNumber() throws RemoteException;

    /**
     * Code 35, the highest code handled in onTransact.
     */
    int getState() throws RemoteException;

    /**
     * Code 19, taking one int and returning one int.
     */
    int getStatus(int id) throws RemoteException;

    /**
     * Code 18, taking one int and returning one int.
     */
    int getValue(int id) throws RemoteException;

    /**
     * Code 3, with no arguments and a String reply.
     */
    String getVersion() throws RemoteException;

    /**
     * Code 9. scaleMode is sent first as int 1 or 0, then baudrate, then mode. Nothing is
     * returned, but the reply still carries an exception header, so a service-side failure reaches
     * the caller.
     */
    void setMode(boolean scaleMode, int baudrate, int mode) throws RemoteException;

    /**
     * Code 7. id is written before state, and state travels as int 1 or 0.
     */
    void setOutput(int id, boolean state) throws RemoteException;

    /**
     * Code 17. Both ints cross as 32-bit values; setParamLong on code 33 carries a 64-bit param
     * instead.
     */
    int setParam(int id, int param) throws RemoteException;

    /**
     * Code 28. The boolean is sent as int 1 or 0, and an int result comes back.
     */
    int setEnabled(boolean state) throws RemoteException;

    /**
     * Code 8. The three ints are written and read in the order addr, offset, value, so swapping
     * arguments at a call site is not caught anywhere.
     */
    void setRegister(int addr, int offset, int value) throws RemoteException;

    /**
     * Code 10. The three ints travel in the order dataBits, stopBits, parity.
     */
    void setSpeed(int dataBits, int stopBits, int parity) throws RemoteException;

    /**
     * Code 11. The reply holds the int result, then a marker int, then the response payload.
     */
    int transceive(byte[] cmd, PosByteArray response) throws RemoteException;

    /**
     * Code 22, sending one array and returning one int.
     */
    int verifyData(byte[] input) throws RemoteException;

    /**
     * Code 13, with the same output-only response handling as checkDataInto.
     */
    int verifyDataInto(byte[] input, PosByteArray response) throws RemoteException;

    /**
     * Code 1, the only code that onTransact handles after its switch instead of inside it.
     */
    void sendData(byte[] input) throws RemoteException;

    /**
     * Code 2. The returned array may be null if the service returned null.
     */
    byte[] receiveData() throws RemoteException;

    /**
     * Code 23, with the same output-only response handling as checkDataInto.
     */
    int processInto(byte[] input, PosByteArray response) throws RemoteException;

    /**
     * Code 26. key is written before value, and each may be null.
     */
    int setProperty(String key, String value) throws RemoteException;

    /**
     * Code 15. The listener travels as its binder, and the service side rebuilds an
     * IPosAccessoryListener from it with IPosAccessoryListener.Stub.asInterface.
     */
    void registerListener(IPosAccessoryListener listener) throws RemoteException;

    /**
     * Code 16, using the same binder encoding as registerListener.
     */
    void unregisterListener(IPosAccessoryListener listener) throws RemoteException;

    /**
     * Code 31. id is written before the command array.
     */
    int transceiveIndexed(int id, byte[] cmd, PosByteArray response) throws RemoteException;

    /**
     * Code 14. The boolean is sent as int 1 or 0 ahead of the command array.
     */
    int transceiveEnabled(boolean state, byte[] cmd, PosByteArray response) throws RemoteException;

    /**
     * Code 32. The arguments are written as id, then state as 1 or 0, then the array, and
     * onTransact reads them back in the same order.
     */
    int transceiveWithFlag(int id, boolean state, byte[] cmd, PosByteArray response) throws RemoteException;

    /**
     * Code 33. param is written with writeLong and read with readLong, so all 64 bits survive;
     * reading it as an int would desynchronise the parcel.
     */
    int setParamLong(int id, long param) throws RemoteException;

    /**
     * Service implementations extend Stub, which is a Binder. Incoming transactions reach the
     * implementation's methods only through onTransact below.
     */
    public static abstract class Stub extends Binder implements PosAccessory {

        /**
         * Returns the fallback that every Proxy method calls when transact returns false. It is
         * null unless Proxy.sDefaultImpl has been assigned; when it is null, the Proxy goes on to
         * readException on the reply.
         */
        public static PosAccessory getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Gives callers one entry point whether the binder is local or remote. A null binder
         * yields null rather than a Proxy.
         */
        public static PosAccessory asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // This descriptor string must match the token the Proxy writes and the one onTransact
            // enforces; a mismatch makes every call fail the token check.
            IInterface iInterface = obj.queryLocalInterface("com.pos.sdk.accessory.IPosAccessory");
            // Uses the local object only when it really implements PosAccessory, so a different
            // interface registered under the same descriptor is not cast.
            if (iInterface != null && iInterface instanceof PosAccessory)
                return (PosAccessory) iInterface;
            // A new Proxy is built on every call for a remote binder; nothing is cached here.
            return new Proxy(obj);
        }

        /**
         * Dispatches one incoming transaction. Each case enforces the token, reads arguments,
         * calls the implementation, writes the no-exception header and then any result. It returns
         * true whenever a code is handled here.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These locals are shared by all cases. Each case assigns the ones it uses before
            // reading them, so no value leaks from one call into the next.
            int result;
            int first;
            int second;
            int third;
            boolean flag;
            long longValue;
            byte[] input;
            byte[] output;
            String text;
            String key;
            String value;
            PosByteArray response;
            IPosAccessoryListener listener;
            // 1598968902 is the interface transaction, answered with the descriptor
            if (code != 1598968902) {
                // The cases are listed from 35 down to 2; case 1 leaves the switch and is served
                // by the code after it.
                switch (code) {
                    default:
                        // Unknown codes go to Binder.onTransact, so the platform's own transaction
                        // codes keep working.
                        return super.onTransact(code, data, reply, flags);
                    case 35:
                        // enforceInterface throws when the parcel does not start with this
                        // descriptor, so a parcel written for another interface never reaches
                        // getState.
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        result = getState();
                        // The header must come before the result, because the Proxy calls
                        // readException before readInt and would otherwise misread the layout.
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 34:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        result = getFlags(first);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 33:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        // setParamLong reads an int followed by a long, matching the Proxy's
                        // writeInt then writeLong; reading in any other order would mix the bytes
                        // of the two values.
                        longValue = data.readLong();
                        result = setParamLong(first, longValue);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 32:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        // Any non-zero int decodes as true, so the Proxy's 1 or 0 encoding
                        // round-trips exactly.
                        flag = (data.readInt() != 0);
                        // createByteArray returns null when the Proxy wrote a null array, so the
                        // implementation must accept a null input.
                        input = data.createByteArray();
                        // A fresh object is created here, which is why the caller's response
                        // contents never reach the service.
                        response = new PosByteArray();
                        // Example: transceiveWithFlag(7, true, {0x01, 0x02}, r) arrives as token,
                        // 7, 1, then a two-byte array. The values read back are first=7, flag=true
                        // and a two-byte input.
                        result = transceiveWithFlag(first, flag, input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        // This marker tells the Proxy that a payload follows. It is always 1 here,
                        // so the Proxy always reads the payload into the caller's response.
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object
                        // as a return value being written into a reply.
                        response.writeToParcel(reply, 1);
                        return true;
                    case 31:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        input = data.createByteArray();
                        response = new PosByteArray();
                        // The id read just above is passed first, matching the Proxy's
                        // writeInt(id) before writeByteArray(cmd).
                        result = transceiveIndexed(first, input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 30:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        text = getLabel(first);
                        reply.writeNoException();
                        // A null label is written as a null string and reads back as null on the
                        // Proxy side.
                        reply.writeString(text);
                        return true;
                    case 29:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        result = getCount();
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 28:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        flag = (data.readInt() != 0);
                        // The decoded boolean is passed on, and only the int status goes back,
                        // with no payload marker.
                        result = setEnabled(flag);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 27:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        input = data.createByteArray();
                        response = new PosByteArray();
                        // Same reply layout as the other output cases: header, int result, marker
                        // 1, then the response payload.
                        result = computeInto(input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 26:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        // The key is read before the value, matching the Proxy's order; swapping
                        // the two reads would swap the strings.
                        key = data.readString();
                        value = data.readString();
                        result = setProperty(key, value);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 25:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        input = data.createByteArray();
                        response = new PosByteArray();
                        result = encryptInto(input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 24:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        // fetchResult sends no input, so only the output object is created before
                        // the call.
                        response = new PosByteArray();
                        result = fetchResult(response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 23:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        input = data.createByteArray();
                        response = new PosByteArray();
                        // processInto follows the same output-only pattern as computeInto,
                        // differing only by code.
                        result = processInto(input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 22:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        input = data.createByteArray();
                        // verifyData and checkData return only an int, so no marker or payload
                        // follows.
                        result = verifyData(input);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 21:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        input = data.createByteArray();
                        result = checkData(input);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 20:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        result = getLimit(first);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 19:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        result = getStatus(first);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 18:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        result = getValue(first);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 17:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        second = data.readInt();
                        // Two ints are read in the order id, param; the Proxy writes them in the
                        // same order.
                        result = setParam(first, second);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 16:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        // The listener arrives as a strong binder and is turned back into an
                        // IPosAccessoryListener before it is handed to the implementation.
                        listener = IPosAccessoryListener.Stub.asInterface(data.readStrongBinder());
                        unregisterListener(listener);
                        reply.writeNoException();
                        return true;
                    case 15:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        listener = IPosAccessoryListener.Stub.asInterface(data.readStrongBinder());
                        // Registration writes only the exception header, since the method returns
                        // nothing.
                        registerListener(listener);
                        reply.writeNoException();
                        return true;
                    case 14:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        flag = (data.readInt() != 0);
                        input = data.createByteArray();
                        response = new PosByteArray();
                        // The flag read before the array is passed first, mirroring the Proxy's
                        // writeInt then writeByteArray.
                        result = transceiveEnabled(flag, input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 13:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        input = data.createByteArray();
                        response = new PosByteArray();
                        result = verifyDataInto(input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 12:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        input = data.createByteArray();
                        response = new PosByteArray();
                        result = checkDataInto(input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 11:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        input = data.createByteArray();
                        response = new PosByteArray();
                        // transceive is the plain form: no id or flag precedes the command array.
                        result = transceive(input, response);
                        reply.writeNoException();
                        reply.writeInt(result);
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                        return true;
                    case 10:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        second = data.readInt();
                        third = data.readInt();
                        // The three ints are read in the order dataBits, stopBits, parity and
                        // passed on unchanged.
                        setSpeed(first, second, third);
                        reply.writeNoException();
                        return true;
                    case 9:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        flag = (data.readInt() != 0);
                        first = data.readInt();
                        second = data.readInt();
                        // Example: setMode(true, 9600, 2) is written as 1, 9600, 2, and read back
                        // as flag=true, first=9600, second=2.
                        setMode(flag, first, second);
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        second = data.readInt();
                        third = data.readInt();
                        // The ints are read in the order addr, offset, value, the same order the
                        // Proxy writes them.
                        setRegister(first, second, third);
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        flag = (data.readInt() != 0);
                        // The id is read first and then the state int, converted to a boolean.
                        setOutput(first, flag);
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        first = data.readInt();
                        // The int is passed to getDescription as mode, and the resulting String is
                        // written after the header.
                        text = getDescription(first);
                        reply.writeNoException();
                        reply.writeString(text);
                        return true;
                    case 5:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        text = getModel();
                        reply.writeNoException();
                        reply.writeString(text);
                        return true;
                    case 4:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        text = getSerialNumber();
                        reply.writeNoException();
                        reply.writeString(text);
                        return true;
                    case 3:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        text = getVersion();
                        reply.writeNoException();
                        reply.writeString(text);
                        return true;
                    case 2:
                        data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                        output = receiveData();
                        reply.writeNoException();
                        // A null array is written with a length marker that createByteArray on the
                        // Proxy side turns back into null.
                        reply.writeByteArray(output);
                        return true;
                    case 1:
                        // Breaking here lets code 1 fall through to the handler after the switch.
                        break;
                }
                // Only code 1 reaches this point, because every other case either returns or goes
                // to the default branch.
                data.enforceInterface("com.pos.sdk.accessory.IPosAccessory");
                input = data.createByteArray();
                sendData(input);
                reply.writeNoException();
                return true;
            }
            // The interface transaction is answered with the same descriptor string, without an
            // enforceInterface check.
            reply.writeString("com.pos.sdk.accessory.IPosAccessory");
            return true;
        }

        /**
         * Marshals every interface call into a transact on the wrapped binder. Each method obtains
         * two Parcels, writes the token and arguments, reads the reply, and recycles both Parcels
         * in a finally block, even when transact or readException throws.
         */
        private static class Proxy implements PosAccessory {
            /**
             * One static fallback shared by every Proxy. It is read only through
             * Stub.getDefaultImpl.
             */
            public static PosAccessory sDefaultImpl;

            /**
             * The remote binder that every transact goes through; it is set once in the
             * constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the wrapped binder, so the remote object can be passed on or compared.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public void sendData(byte[] input) throws RemoteException {
                // Parcels come from a pool, which is why both are recycled in finally and must not
                // be used after this method returns.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(input);
                    // Flag 0 makes a blocking two-way call. The default implementation is used
                    // only when transact returns false and a fallback has been set.
                    if (!this.mRemote.transact(1, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null) {
                        PosAccessory.Stub.getDefaultImpl().sendData(input);
                        return;
                    }
                    // Rethrows any exception that the service reported in the reply header;
                    // otherwise it consumes the header that writeNoException wrote.
                    _reply.readException();
                    return;
                } finally {
                    // The reply is recycled before the data; both are recycled on every path,
                    // including the early return after the fallback.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public byte[] receiveData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    if (!this.mRemote.transact(2, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().receiveData();
                    _reply.readException();
                    // The array is read only after the header, matching writeNoException followed
                    // by writeByteArray on the Stub side.
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    if (!this.mRemote.transact(3, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getVersion();
                    _reply.readException();
                    // readString returns null when the service wrote a null string.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getSerialNumber() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    if (!this.mRemote.transact(4, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getSerialNumber();
                    _reply.readException();
                    // Same path as getVersion; only the transaction code differs.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getModel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    if (!this.mRemote.transact(5, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getModel();
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getDescription(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // mode is the only argument, read on the service side as first.
                    _data.writeInt(mode);
                    if (!this.mRemote.transact(6, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getDescription(mode);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setOutput(int id, boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    // The boolean is encoded as 1 or 0, and the Stub decodes any non-zero value as
                    // true.
                    _data.writeInt(state ? 1 : 0);
                    if (!this.mRemote.transact(7, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null) {
                        PosAccessory.Stub.getDefaultImpl().setOutput(id, state);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setRegister(int addr, int offset, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(addr);
                    _data.writeInt(offset);
                    // The ints are written in the order addr, offset, value; changing this order
                    // requires the same change in onTransact case 8.
                    _data.writeInt(value);
                    if (!this.mRemote.transact(8, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null) {
                        PosAccessory.Stub.getDefaultImpl().setRegister(addr, offset, value);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setMode(boolean scaleMode, int baudrate, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // scaleMode leads the parcel, ahead of both ints, as case 9 expects.
                    _data.writeInt(scaleMode ? 1 : 0);
                    _data.writeInt(baudrate);
                    _data.writeInt(mode);
                    if (!this.mRemote.transact(9, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null) {
                        PosAccessory.Stub.getDefaultImpl().setMode(scaleMode, baudrate, mode);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setSpeed(int dataBits, int stopBits, int parity) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // The order must stay dataBits, stopBits, parity to match case 10.
                    _data.writeInt(dataBits);
                    _data.writeInt(stopBits);
                    _data.writeInt(parity);
                    if (!this.mRemote.transact(10, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null) {
                        PosAccessory.Stub.getDefaultImpl().setSpeed(dataBits, stopBits, parity);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int transceive(byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(cmd);
                    if (!this.mRemote.transact(11, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().transceive(cmd, response);
                    _reply.readException();
                    // The result int is read before the marker, mirroring the Stub writing result,
                    // then 1, then the payload.
                    int _result = _reply.readInt();
                    // A zero marker would leave response untouched. The Stub always writes 1, so
                    // in practice response is always overwritten.
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int checkDataInto(byte[] input, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(input);
                    if (!this.mRemote.transact(12, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().checkDataInto(input, response);
                    _reply.readException();
                    // Same reply parsing as transceive: result first, then marker, then payload.
                    int _result = _reply.readInt();
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int verifyDataInto(byte[] input, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(input);
                    if (!this.mRemote.transact(13, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().verifyDataInto(input, response);
                    _reply.readException();
                    int _result = _reply.readInt();
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int transceiveEnabled(boolean state, byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // The state int goes before the command array, matching case 14's read order.
                    _data.writeInt(state ? 1 : 0);
                    _data.writeByteArray(cmd);
                    if (!this.mRemote.transact(14, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().transceiveEnabled(state, cmd, response);
                    _reply.readException();
                    int _result = _reply.readInt();
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerListener(IPosAccessoryListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // A null listener is sent as a null binder instead of failing on asBinder.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    if (!this.mRemote.transact(15, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null) {
                        PosAccessory.Stub.getDefaultImpl().registerListener(listener);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterListener(IPosAccessoryListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // Uses the same binder encoding as registerListener, so the service sees the
                    // listener's binder on both calls.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    if (!this.mRemote.transact(16, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null) {
                        PosAccessory.Stub.getDefaultImpl().unregisterListener(listener);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setParam(int id, int param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    // id then param, matching case 17's two readInt calls.
                    _data.writeInt(param);
                    if (!this.mRemote.transact(17, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().setParam(id, param);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getValue(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    if (!this.mRemote.transact(18, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getValue(id);
                    _reply.readException();
                    // Reads the single int result after the header; there is no payload marker for
                    // this code.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getStatus(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    if (!this.mRemote.transact(19, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getStatus(id);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getLimit(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    if (!this.mRemote.transact(20, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getLimit(id);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int checkData(byte[] input) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(input);
                    if (!this.mRemote.transact(21, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().checkData(input);
                    _reply.readException();
                    // Only an int comes back for checkData, unlike checkDataInto on code 12.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int verifyData(byte[] input) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(input);
                    if (!this.mRemote.transact(22, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().verifyData(input);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int processInto(byte[] input, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(input);
                    if (!this.mRemote.transact(23, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().processInto(input, response);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // As in the other output methods, the payload is copied into the caller's
                    // response only after the marker is checked.
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int fetchResult(PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // Only the token is written; the whole result comes back in the reply.
                    if (!this.mRemote.transact(24, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().fetchResult(response);
                    _reply.readException();
                    int _result = _reply.readInt();
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int encryptInto(byte[] input, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(input);
                    if (!this.mRemote.transact(25, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().encryptInto(input, response);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // The response is filled from the reply the same way for encryptInto as for
                    // transceive.
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setProperty(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeString(key);
                    // value is written after key, matching case 26's two readString calls.
                    _data.writeString(value);
                    if (!this.mRemote.transact(26, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().setProperty(key, value);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int computeInto(byte[] input, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeByteArray(input);
                    if (!this.mRemote.transact(27, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().computeInto(input, response);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // computeInto follows the same result, marker and payload sequence.
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setEnabled(boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // The boolean is written as 1 or 0, which case 28 reads back with != 0.
                    _data.writeInt(state ? 1 : 0);
                    if (!this.mRemote.transact(28, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().setEnabled(state);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    if (!this.mRemote.transact(29, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getCount();
                    _reply.readException();
                    // getCount sends no arguments and reads a single int.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getLabel(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    if (!this.mRemote.transact(30, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getLabel(id);
                    _reply.readException();
                    // The label string may be null when the service returned null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int transceiveIndexed(int id, byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    // The command array follows the id, matching case 31.
                    _data.writeByteArray(cmd);
                    if (!this.mRemote.transact(31, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().transceiveIndexed(id, cmd, response);
                    _reply.readException();
                    int _result = _reply.readInt();
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int transceiveWithFlag(int id, boolean state, byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    _data.writeInt(state ? 1 : 0);
                    // The array is written last, after id and state, as case 32 reads it.
                    _data.writeByteArray(cmd);
                    if (!this.mRemote.transact(32, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().transceiveWithFlag(id, state, cmd, response);
                    _reply.readException();
                    int _result = _reply.readInt();
                    if (_reply.readInt() != 0)
                        response.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setParamLong(int id, long param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    // writeLong keeps the full 64-bit value; case 33 reads it with readLong after
                    // the id.
                    _data.writeLong(param);
                    if (!this.mRemote.transact(33, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().setParamLong(id, param);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getFlags(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    _data.writeInt(id);
                    // One int argument, read on the service side as first before getFlags is
                    // called.
                    if (!this.mRemote.transact(34, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getFlags(id);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // Code 35 has no arguments, so the parcel holds only the token.
                    if (!this.mRemote.transact(35, _data, _reply, 0) && PosAccessory.Stub.getDefaultImpl() != null)
                        return PosAccessory.Stub.getDefaultImpl().getState();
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
