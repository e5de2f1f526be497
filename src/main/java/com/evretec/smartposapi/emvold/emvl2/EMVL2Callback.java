package com.evretec.smartposapi.emvold.emvl2;

import android.os.Bundle;

/**
 * Callback of the legacy EMV L2 flow: one step or result code plus its data (null on failure).
 */
public interface EMVL2Callback {
    /**
     * bundle is null when the step failed; check it before reading.
     */
    void callback(int code, Bundle bundle);
}
