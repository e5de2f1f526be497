package com.evretec.smartposapi.systemdriver;

/**
 * Listener of a driver update (SystemDriveUpdate.updatePackage).
 */
public interface DriveUpdateListener {

    /** A progress message of the update. */
    void onProgressMessage(String message);

    /**
     * The update is over.
     *
     * @param success true when the package was installed
     * @param message what the update service or SystemDriveUpdate reports
     */
    void onEndUpdate(boolean success, String message);
}
