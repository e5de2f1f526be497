package com.evretec.smartposapi.card;

/**
 * Result of CardReader's contact IC card search.
 */
public interface IcCardSearchCallback {
    /**
     * @param result CardReader.SUCCESS (0) card inserted, 0x02 card not supported,
     *               CardReader.OVERTIME timeout, CardReader.FAIL reader error
     */
    void onSearchResult(int result);
}
