package com.evretec.remote.aidl.card.idcard;

import com.evretec.idreader.remote.nfc.aidl.INfcSearchListener;

/**
 * Search listener of the ID-card service (AidlIdCard.searchCard): the NFC service's search
 * listener under the ID-card service's name, with the same callback.
 */
public interface IdCardSearchListener extends INfcSearchListener {

    /**
     * Local listener, as INfcSearchListener.Stub.
     */
    abstract class Stub extends INfcSearchListener.Stub implements IdCardSearchListener {
    }
}
