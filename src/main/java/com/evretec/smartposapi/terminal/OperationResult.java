package com.evretec.smartposapi.terminal;

/**
 * Output of a private-key operation done inside the K21 (SafetyCertification.privateKeyOperation).
 */
public class OperationResult {

    private final byte[] data;

    public OperationResult(byte[] data) {
        // Kept as given, not copied, so the caller and this object share the array.
        this.data = data;
    }

    /** The operation's output block. */
    public byte[] getData() {
        return data;
    }
}
