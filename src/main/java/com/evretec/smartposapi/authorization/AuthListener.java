package com.evretec.smartposapi.authorization;

/**
 * Outcome of {@link Authorizer#authorize}: success when a valid licence is in place, otherwise an
 * error code ("A1".."A5" or the licence server's code) with its message.
 */
public interface AuthListener {

    void onSuccess();

    /**
     * code is "A1".."A5" or the licence server's own code.
     */
    void onError(String code, String msg);
}
