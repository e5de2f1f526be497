package com.mivanor.sdk.network;

import android.content.Context;

import com.mivanor.wisepad.sdk.data.PreferenceStore;

/**
 * Base of the card sale controller: posts act-XML documents (&lt;d act="wmN"&gt;…) to the gateway
 * web service on a background thread and hands each answer to handleResponse there.
 */
public abstract class NetworkClient {

    public NetworkClient(Context context) {
    }

    /** Posts the document; the answer arrives in handleResponse on a background thread. */
    protected void sendRequest(String xml) {
        // The address is read when the request is sent, so a changed web service URL applies to
        // the next request and not to one already queued.
        final String address = PreferenceStore.getWebServiceUrl();
        final String body = xml;
        HttpTransport.runInBackground("NetworkClient", new Runnable() {
            @Override
            public void run() {
                HttpTransport.Reply reply = HttpTransport.exchange(address, true, body, HttpTransport.XML, null);
                // This runs on the background thread, so a subclass must post any UI work to the
                // main thread.
                handleResponse(reply.response, reply.error, reply.errorNo);
            }
        });
    }

    /**
     * Receives the answer: on success errorMessage and responseCode are "". On failure
     * responseCode is numeric: "803" connection failed or reset, "804" no answer in time after
     * the post, otherwise the HTTP status.
     */
    protected abstract void handleResponse(String response, String errorMessage, String responseCode);
}
