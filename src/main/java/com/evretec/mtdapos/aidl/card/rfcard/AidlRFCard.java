package com.evretec.mtdapos.aidl.card.rfcard;

import android.os.IInterface;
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
}
