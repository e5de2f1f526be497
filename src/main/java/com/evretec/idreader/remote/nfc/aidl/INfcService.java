package com.evretec.idreader.remote.nfc.aidl;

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

    /**
     * Returns nothing, so a caller learns of a failed reset only through RemoteException.
     */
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
}
