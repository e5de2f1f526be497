package com.mivanor.wisepad.sdk.listeners;

import com.mivanor.wisepad.sdk.data.MSDataStore;

/**
 * Callback of the SDK's requests: receives the response holder (a subclass of MSDataStore) on the
 * main thread once a request finishes, successfully or not.
 */
public interface MSWisepadControllerResponseListener {
    /**
     * The method is spelled onReponseData. An implementation must use exactly that name to
     * override it.
     */
    void onReponseData(MSDataStore msDataStore);
}
