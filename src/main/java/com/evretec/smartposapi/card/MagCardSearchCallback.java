package com.evretec.smartposapi.card;

/**
 * Result of CardReader's magnetic stripe search.
 */
public interface MagCardSearchCallback {
    /**
     * @param result CardReader.SUCCESS (0) a good swipe, 0x12 a swipe the reader reports as
     *               missing a stripe, CardReader.OVERTIME timeout, CardReader.FAIL reader error
     */
    void onSearchResult(int result);
}
