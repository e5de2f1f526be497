package com.evretec.idreader.remote.nfc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evretec.mtdapos.aidl.card.rfcard.AidlRFCard;
import com.evretec.remote.aidl.card.idcard.AidlIdCard;

/**
 * Binder contract of the NFC service the ID-card reader uses: the card search, power and
 * presence of the card in the contactless field and exchanges with it. It is both the ID-card
 * service (AidlIdCard: searchCard, stopSearch, powerOff) and the card channel (AidlRFCard:
 * transmit) the reader library reads through.
 */
public interface INfcService extends AidlIdCard, AidlRFCard {

    /** Reader configuration as a block of bytes; true when taken. */
    boolean setConfig(byte[] data) throws RemoteException;

    /** Data the reader has buffered from the card. */
    byte[] readData() throws RemoteException;

    void reset() throws RemoteException;

    /** Information about the reader. */
    byte[] getInfo() throws RemoteException;

    /** State of the service (0 idle). */
    int getState() throws RemoteException;

    /** Reader options; true when taken. */
    boolean setOptions(int[] options) throws RemoteException;

    /** Powers the card in the field up; true when a card answered. */
    boolean powerOn(int cardType) throws RemoteException;

    /** True when a card is in the field. */
    boolean cardExists(int cardType) throws RemoteException;

    /** Data item index of what the reader read. */
    byte[] getData(int index) throws RemoteException;

    abstract class Stub extends Binder implements INfcService {
        private static final String DESCRIPTOR = "com.evretec.idreader.remote.nfc.aidl.INfcService";
        static final int TRANSACTION_setConfig = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_readData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_searchCard = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_stopSearch = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setOptions = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_powerOn = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_powerOff = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_cardExists = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_transmit = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getData = IBinder.FIRST_CALL_TRANSACTION + 12;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static INfcService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcService) {
                return (INfcService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_setConfig || code > TRANSACTION_getData) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setConfig: {
                    boolean result = this.setConfig(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_readData: {
                    byte[] result = this.readData();
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_reset:
                    this.reset();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getInfo: {
                    byte[] result = this.getInfo();
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_getState: {
                    int result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_searchCard: {
                    int timeout = data.readInt();
                    this.searchCard(timeout, INfcSearchListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopSearch:
                    this.stopSearch();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setOptions: {
                    boolean result = this.setOptions(data.createIntArray());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_powerOn: {
                    boolean result = this.powerOn(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_powerOff: {
                    boolean result = this.powerOff(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cardExists: {
                    boolean result = this.cardExists(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_transmit: {
                    int cardType = data.readInt();
                    byte[] result = this.transmit(cardType, data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                default: { // TRANSACTION_getData
                    byte[] result = this.getData(data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
            }
        }

        /**
         * Client side: each call writes the token and arguments in the order onTransact reads them.
         */
        private static class Proxy implements INfcService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean setConfig(byte[] data) throws RemoteException {
                Parcel reply = call(TRANSACTION_setConfig, data, null, null);
                return readBoolean(reply);
            }

            @Override
            public byte[] readData() throws RemoteException {
                return readBytes(call(TRANSACTION_readData, null, null, null));
            }

            @Override
            public void reset() throws RemoteException {
                call(TRANSACTION_reset, null, null, null).recycle();
            }

            @Override
            public byte[] getInfo() throws RemoteException {
                return readBytes(call(TRANSACTION_getInfo, null, null, null));
            }

            @Override
            public int getState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getState, null, null, null);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void searchCard(int timeout, INfcSearchListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(timeout);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_searchCard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopSearch() throws RemoteException {
                call(TRANSACTION_stopSearch, null, null, null).recycle();
            }

            @Override
            public boolean setOptions(int[] options) throws RemoteException {
                return readBoolean(call(TRANSACTION_setOptions, null, null, options));
            }

            @Override
            public boolean powerOn(int cardType) throws RemoteException {
                return readBoolean(call(TRANSACTION_powerOn, null, cardType, null));
            }

            @Override
            public boolean powerOff(int cardType) throws RemoteException {
                return readBoolean(call(TRANSACTION_powerOff, null, cardType, null));
            }

            @Override
            public boolean cardExists(int cardType) throws RemoteException {
                return readBoolean(call(TRANSACTION_cardExists, null, cardType, null));
            }

            @Override
            public byte[] transmit(int cardType, byte[] data) throws RemoteException {
                return readBytes(call(TRANSACTION_transmit, data, cardType, null));
            }

            @Override
            public byte[] getData(int index) throws RemoteException {
                return readBytes(call(TRANSACTION_getData, null, index, null));
            }

            /**
             * One call: the int argument (when given) goes first, then the bytes or the int array
             * (when given). Returns the reply, past the exception header, for the caller to read
             * and recycle.
             */
            private Parcel call(int code, byte[] bytes, Integer number, int[] numbers) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (number != null) {
                        _data.writeInt(number);
                    }
                    if (code == TRANSACTION_setConfig || code == TRANSACTION_transmit) {
                        _data.writeByteArray(bytes);
                    }
                    if (code == TRANSACTION_setOptions) {
                        _data.writeIntArray(numbers);
                    }
                    remote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return _reply;
                } catch (RuntimeException | RemoteException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }

            private static boolean readBoolean(Parcel reply) {
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private static byte[] readBytes(Parcel reply) {
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
