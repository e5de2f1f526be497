package com.evretec.smartposapi.systemupdate;

/**
 * One application or driver the TMS has an update for, as reported to OnUpInfoCallback: the
 * version installed, the new one, and the bytes still to download.
 */
public class UpdateAppInfo {

    private String programid;
    private String oldVer;
    private String newVer;
    /**
     * Bytes still to download, kept as a double.
     */
    private double downloadSize;

    public String getProgramid() {
        return programid;
    }

    /**
     * Identifies the application or driver the update is for.
     */
    public void setProgramid(String programid) {
        this.programid = programid;
    }

    public void setOldVer(String oldVer) {
        this.oldVer = oldVer;
    }

    public String getNewVer() {
        return newVer;
    }

    /**
     * The version the update installs, as given by the TMS.
     */
    public void setNewVer(String newVer) {
        this.newVer = newVer;
    }

    public double getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(double downloadSize) {
        this.downloadSize = downloadSize;
    }
}
