package com.evretec.smartposapi.systemupdate;

import java.util.List;

/**
 * Outcome of sending the terminal's information to the TMS (upTermInfos): which updates it has.
 */
public interface OnUpInfoCallback {

    /** A failure, with its TMS response code (see ResponseCodeConst) and text. */
    void onError(String code, String message);

    /**
     * @param needUpdate      whether there is anything to download or apply
     * @param apps            the updates, null when the exchange failed
     * @param mobileNetwork   whether the terminal is on a mobile network
     * @param estimatedTime   estimated seconds for downloading and applying them
     */
    void onUpEnd(boolean needUpdate, List<UpdateAppInfo> apps, boolean mobileNetwork, int estimatedTime);
}
