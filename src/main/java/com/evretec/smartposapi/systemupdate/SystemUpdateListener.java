package com.evretec.smartposapi.systemupdate;

/**
 * Progress and outcome of updating the system from a local update package
 * (SystemUpdateManager.updateSystem).
 */
public interface SystemUpdateListener {

    /**
     * A step of the update, as text for the user.
     */
    void onProgressMessage(String message);

    /** The update needs a restart before its result is known (getUpdateSystemResult). */
    void onWaitResult(String message);

    /** @param reason why it failed, "" on success */
    void onEndUpdate(boolean result, String reason);
}
