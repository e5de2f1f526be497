package com.evretec.remote.aidl.card.idcard;

import android.os.IInterface;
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

    /**
     * Ends a search started by searchCard. With a timeout of 0 or less, this is the only way that
     * search ends.
     */
    void stopSearch() throws RemoteException;

    /**
     * Ends the operation with the card in the field.
     *
     * @return true when the reader confirmed it
     */
    boolean powerOff(int cardType) throws RemoteException;
}
