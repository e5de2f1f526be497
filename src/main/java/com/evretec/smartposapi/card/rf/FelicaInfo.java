package com.evretec.smartposapi.card.rf;

/**
 * One FeliCa card found by a poll: its IDm, PMm and the two response bytes that follow them.
 */
public class FelicaInfo {
    /**
     * The setters keep the arrays as passed, so later changes to the poll buffer show through
     * here.
     */
    private byte[] idm;
    private byte[] pMm;
    /**
     * The two bytes that follow PMm in the poll answer.
     */
    private byte[] responseData;

    public void setIdm(byte[] idm) {
        this.idm = idm;
    }

    public byte[] getIdm() {
        return idm;
    }

    public void setpMm(byte[] pMm) {
        this.pMm = pMm;
    }

    public byte[] getpMm() {
        return pMm;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public byte[] getResponseData() {
        return responseData;
    }
}
