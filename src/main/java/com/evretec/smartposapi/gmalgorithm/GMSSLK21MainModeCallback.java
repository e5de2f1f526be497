package com.evretec.smartposapi.gmalgorithm;

/**
 * Events of a GM SSL session run in the K21's main mode, delivered by
 * GmAlgorithmOperation.pollEvents().
 */
public interface GMSSLK21MainModeCallback {

    /** The session initialisation finished. */
    void onInitResultCallback(boolean result);

    /** The K21 has data the app must send to the peer. */
    void onSendCallback(byte[] data);

    /** Result of a send operation. */
    void onSendResultCallback(byte[] data);

    /**
     * The K21 asks for up to {@code length} bytes received from the peer; the app fills
     * {@code buffer}, which is then passed back to the K21.
     */
    void onReceiveCallback(int length, byte[] buffer);

    /** Result of a receive operation. */
    void onReceiveResultCallback(byte[] data);
}
