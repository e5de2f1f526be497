package com.evretec.remote.aidl.card.idcard;

import com.evretec.idreader.remote.nfc.aidl.INfcSearchListener;

/**
 * Search listener of the ID-card service (AidlIdCard.searchCard): the NFC service's search
 * listener under the ID-card service's name, with the same callback and the same wire form.
 */
public interface IdCardSearchListener extends INfcSearchListener {

    /**
     * Local listener: a binder answering onSearchResult as INfcSearchListener.Stub does.
     */
    abstract class Stub extends INfcSearchListener.Stub implements IdCardSearchListener {
    }
}
