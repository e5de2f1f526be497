package com.evretec.smartposapi.license;

/**
 * Result of a licence check or of a licence-gated decode: 0 means passed, any other value is the
 * failure code (e.g. -9 licence file refused, -8 decoder missing, -7 write failed, -1 unknown type).
 */
public interface LicenseResultCallback {

    /**
     * Any int may arrive; treat every non-zero value as a failure, not only the listed codes.
     */
    void onResult(int result);
}
