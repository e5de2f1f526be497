package com.evretec.smartposapi.terminal;

/**
 * Progress of a K21 firmware or file update: percentage steps, an error, and the end with its
 * outcome.
 */
public interface OnUpdateCallback {

    /** @param progress percentage sent so far, 0..100 */
    void onProgress(int progress);

    /** The update stopped with this error code and description. */
    void onError(String errCode, String errDesc);

    /** The update ended; true when the K21 took the whole image. */
    void onEndUpdate(boolean success);
}
