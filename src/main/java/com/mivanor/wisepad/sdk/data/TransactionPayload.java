/*
 * Holds the three decrypted payload strings of one offline transaction, as filled by
 * OfflineTransactionDao.getTransactionPayload.
 */
package com.mivanor.wisepad.sdk.data;

/**
 * @brief This class is model for TransactionPayload.
 *
 *
 */
public class TransactionPayload {
    private String ptData;
    private String pnData;
    private String tvData;

    private int trxId = 0;

    /**
     * Starting from empty strings means the getters return "" rather than null when
     * getTransactionPayload finds no row.
     */
    public TransactionPayload(){
        ptData = "";
        pnData = "";
        tvData = "";
    }

    public String getPtData() {
        return ptData;
    }

    public void setPtData(String ptData) {
        this.ptData = ptData;
    }

    public String getPnData() {
        return pnData;
    }

    public void setPnData(String pnData) {
        this.pnData = pnData;
    }

    public String getTvData() {
        return tvData;
    }

    public void setTvData(String tvData) {
        this.tvData = tvData;
    }
}
