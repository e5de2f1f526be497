package com.evretec.smartposapi.card.rf;

/**
 * Result of an NfcDriver card search; told once, on the search thread.
 */
public interface NfcSearchCallback {

    /**
     * @param retCode  0 a card was found, 1 the search timed out, -1 the reader failed
     * @param cardType type of the card found as the reader reports it (0x14 ISO 14443 type A,
     *                 0x24 type B, 0x44 Mifare Classic, 0x04 FeliCa), 0 when none was found
     * @param uid      the card's serial number
     * @param atqa     its ATQA
     * @param info     what the reader reported about the card (for type A cards its SAK)
     */
    void onSearchResult(int retCode, int cardType, byte[] uid, byte[] atqa, byte[] info);
}
