package com.evretec.smartposapi.card;

/**
 * Result of CardReader's contactless (RF and M1) card search.
 */
public interface RfSearchCallback {
    /**
     * @param result   CardReader.SUCCESS (0) card found, CardReader.OVERTIME timeout,
     *                 CardReader.FAIL reader error
     * @param cardType card type byte the reader reports (0 unless a card was found)
     * @param snr      card serial number, null unless a card was found
     * @param atqa     answer to request, null when not found or not reported
     */
    void onSearchResult(int result, int cardType, byte[] snr, byte[] atqa);
}
