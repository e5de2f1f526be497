package com.evretec.smartposapi.systemupdate;

/**
 * Progress and outcome of downloading and applying the TMS updates
 * (SysUpdateManager / SysUpdateByProManager.downloadAndUpdate).
 */
public interface OnSysUpdateCallback {

    /** A step or the download progress, as text for the user. */
    void onProgressMessage(String message);

    /** A failure, with its TMS response code (see ResponseCodeConst) and text. */
    void onError(String code, String message);

    /**
     * Called when downloading and applying are over; result tells whether they succeeded.
     */
    void onEndUpdate(boolean result);
}
