package com.evretec.smartposapi.authorization;

/**
 * {@link AuthListener} whose errors arrive as {@link #onFailure(String, String)}.
 */
public abstract class AuthorizeCallback implements AuthListener {

    @Override
    public abstract void onSuccess();

    public abstract void onFailure(String failedCode, String errorMsg);

    /**
     * Every error, whatever its code, goes on to onFailure unchanged.
     */
    @Override
    public void onError(String code, String msg) {
        onFailure(code, msg);
    }
}
