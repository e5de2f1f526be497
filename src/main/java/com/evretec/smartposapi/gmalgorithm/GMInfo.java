package com.evretec.smartposapi.gmalgorithm;

/**
 * Version and serial number of the K21's GM (SM2/SM3/SM4) algorithm module.
 */
public class GMInfo {
    private String gmVersion;
    private String gmSN;

    /**
     * Plain setter; version and serial number stay null until they are set.
     */
    public void setGmVersion(String gmVersion) {
        this.gmVersion = gmVersion;
    }

    public void setGmSN(String gmSN) {
        this.gmSN = gmSN;
    }
}
