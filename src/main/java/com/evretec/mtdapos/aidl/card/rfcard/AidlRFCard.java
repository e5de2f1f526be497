package com.evretec.mtdapos.aidl.card.rfcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of a contactless card channel: one exchange with the card in the field. The
 * NFC service (INfcService) offers it, and the ID-card reader library reads the card through it.
 */
public interface AidlRFCard extends IInterface {

    /**
     * Sends a command to the card and returns its answer.
     *
     * @param cardType exchange type of the K21 card command (1: a command for the card itself)
     * @param data     the command, e.g. an APDU
     * @return the card's answer (with SW1 SW2 for an APDU); empty when the card did not answer
     */
    byte[] transmit(int cardType, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements AidlRFCard {
        private static final String DESCRIPTOR = "com.evretec.mtdapos.aidl.card.rfcard.AidlRFCard";
        static final int TRANSACTION_transmit = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object for a binder of this process; a proxy otherwise.
         */
        public static AidlRFCard asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AidlRFCard) {
                return (AidlRFCard) iin;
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
                case TRANSACTION_transmit: {
                    data.enforceInterface(DESCRIPTOR);
                    int cardType = data.readInt();
                    byte[] result = this.transmit(cardType, data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side: writes the arguments in the order onTransact reads them.
         */
        private static class Proxy implements AidlRFCard {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public byte[] transmit(int cardType, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_transmit, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
