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
        /**
         * The caller's transaction code must equal this first call code.
         */
        static final int TRANSACTION_onSearchResult = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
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
                case TRANSACTION_onSearchResult: {
                    // This rejects a parcel not written under DESCRIPTOR's token.
                    data.enforceInterface(DESCRIPTOR);
                    // The reads must follow the caller's write order: two ints, then uid, atqa and
                    // info. A null array written by the caller arrives as null.
                    int retCode = data.readInt();
                    int cardType = data.readInt();
                    byte[] uid = data.createByteArray();
                    byte[] atqa = data.createByteArray();
                    byte[] info = data.createByteArray();
                    this.onSearchResult(retCode, cardType, uid, atqa, info);
                    // reply can be null, for example on a one-way call. In that case nothing is
                    // written back.
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
