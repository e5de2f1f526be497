package com.evretec.idreader.remote.nfc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the NFC service's card search (INfcService.searchCard): told once, when a
 * card is found, the search times out or the reader fails.
 */
public interface INfcSearchListener extends IInterface {

    /**
     * @param retCode  0 a card was found, 1 the search timed out, -1 the reader failed
     * @param cardType type of the card found (0x14 ISO 14443 type A, 0x24 type B, 0x44 Mifare
     *                 Classic, 0x04 FeliCa), 0 when none was found
     * @param uid      the card's serial number
     * @param atqa     its ATQA
     * @param info     what the reader reported about the card (for type A cards its SAK)
     */
    void onSearchResult(int retCode, int cardType, byte[] uid, byte[] atqa, byte[] info) throws RemoteException;

    abstract class Stub extends Binder implements INfcSearchListener {
        private static final String DESCRIPTOR = "com.evretec.idreader.remote.nfc.aidl.INfcSearchListener";
        static final int TRANSACTION_onSearchResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static INfcSearchListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcSearchListener) {
                return (INfcSearchListener) iin;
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
                case TRANSACTION_onSearchResult:
                    data.enforceInterface(DESCRIPTOR);
                    this.onSearchResult(data.readInt(), data.readInt(), data.createByteArray(),
                            data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side: writes the arguments in the order onTransact reads them.
         */
        private static class Proxy implements INfcSearchListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSearchResult(int retCode, int cardType, byte[] uid, byte[] atqa, byte[] info)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(retCode);
                    _data.writeInt(cardType);
                    _data.writeByteArray(uid);
                    _data.writeByteArray(atqa);
                    _data.writeByteArray(info);
                    remote.transact(TRANSACTION_onSearchResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
