package com.evretec.remote.aidl.card.idcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evretec.idreader.remote.nfc.aidl.INfcSearchListener;

/**
 * Binder contract of the ID-card service: searches the contactless field for a card, stops the
 * search, and powers the card off when reading is over. The NFC service (INfcService) offers it.
 */
public interface AidlIdCard extends IInterface {

    /**
     * Starts a search; the listener is told once (card found, timeout or reader failure).
     *
     * @param timeout seconds to search; 0 or less searches until stopSearch
     */
    void searchCard(int timeout, INfcSearchListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    /**
     * Ends the operation with the card in the field.
     *
     * @return true when the reader confirmed it
     */
    boolean powerOff(int cardType) throws RemoteException;

    abstract class Stub extends Binder implements AidlIdCard {
        private static final String DESCRIPTOR = "com.evretec.remote.aidl.card.idcard.AidlIdCard";
        static final int TRANSACTION_searchCard = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopSearch = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_powerOff = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static AidlIdCard asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AidlIdCard) {
                return (AidlIdCard) iin;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_searchCard: {
                    data.enforceInterface(DESCRIPTOR);
                    int timeout = data.readInt();
                    this.searchCard(timeout, INfcSearchListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopSearch:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopSearch();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_powerOff: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.powerOff(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side: writes the arguments in the order onTransact reads them.
         */
        private static class Proxy implements AidlIdCard {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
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
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopSearch, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean powerOff(int cardType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    remote.transact(TRANSACTION_powerOff, _data, _reply, 0);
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
